package com.zig;

import android.app.Activity;

/**
 * Stand-in for the outside com.zig library, which nothing here describes: does nothing.
 */
public class A {
    public static void f(Activity activity) {
    }
}
