package com.up.ads.tool;

import android.util.Log;

/** The ad library's logcat output; debug and info only while debug is on. */
public class ToolLog {
    public static final String TAG = "UpAds";
    /**
     * A separate switch from DebugFlags; each must be turned on by itself.
     */
    private static boolean debug = false;

    public static void setDebug(boolean enable) {
        debug = enable;
    }

    public static void debug(String msg) {
        if (debug) Log.d(TAG, msg);
    }

    public static void info(String msg) {
        if (debug) Log.i(TAG, msg);
    }

    public static void logError(String msg) {
        // String.valueOf turns a null message into "null" before it is logged.
        Log.e(TAG, String.valueOf(msg));
    }

    public static void logException(String msg, Throwable t) {
        Log.e(TAG, msg, t);
    }
}
