/*
 * Sends debug messages to Log.d and throwables to Log.e with their stack trace, under the caller's
 * tag or TAG, which is "LogHelper" unless reassigned.
 */
package com.privenex.taflib.helpers;

import android.util.Log;

/** Logging through android.util.Log with a shared default tag. */
public class LogHelper {
    public static String TAG = LogHelper.class.getSimpleName();

    public static void log(String msg) {
        log(TAG, msg);
    }

    public static void log(String tag, String msg) {
        // String.valueOf turns a null message into "null", because Log.d throws on a null message.
        Log.d(tag, String.valueOf(msg));
    }

    public static void logx(Throwable e) {
        logx(TAG, e);
    }

    public static void logx(String tag, Throwable e) {
        Log.e(tag, String.valueOf(e), e);
    }
}
