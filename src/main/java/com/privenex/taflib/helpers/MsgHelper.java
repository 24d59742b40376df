/*
 * Shows a short toast from a string resource or a long toast from text. Each call must run on a
 * thread with a Looper, normally the main thread.
 */
package com.privenex.taflib.helpers;

import android.content.Context;
import android.widget.Toast;

/** Short messages to the user. */
public class MsgHelper {
    public static String TAG = MsgHelper.class.getSimpleName();

    public static void toast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void toastLong(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }
}
