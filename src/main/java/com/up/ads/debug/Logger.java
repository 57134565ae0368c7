/*
 * Writes the library's debug lines to logcat under one tag; debug and info lines go out only while
 * DebugFlags is enabled, errors always.
 */
package com.up.ads.debug;

import android.util.Log;

/** Debug log of config and ad loading, written while DebugFlags is on (errors always). */
public class Logger {
    private static final String TAG = "UpAdsDebug";

    public static void debug(String msg) {
        if (DebugFlags.isEnabled()) Log.d(TAG, msg);
    }

    public static void info(String msg) {
        if (DebugFlags.isEnabled()) Log.i(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    /**
     * The three log methods build the same line and differ only in level.
     */
    public static void log(boolean isRewardVideo, String placement, String adUnitId, String msg, String adapterName) {
        debug(line(isRewardVideo, placement, adUnitId, msg, adapterName));
    }

    public static void logInfo(boolean isRewardVideo, String placement, String adUnitId, String msg, String adapterName) {
        info(line(isRewardVideo, placement, adUnitId, msg, adapterName));
    }

    public static void logError(boolean isRewardVideo, String placement, String adUnitId, String msg, String adapterName) {
        error(line(isRewardVideo, placement, adUnitId, msg, adapterName));
    }

    /**
     * Example: (true, "main", "u1", "loaded", "") gives "[video] main u1: loaded"; a non-empty
     * adapter name goes between the unit id and the colon, and a null placement prints as "null".
     */
    private static String line(boolean isRewardVideo, String placement, String adUnitId, String msg, String adapterName) {
        return (isRewardVideo ? "[video] " : "[ad] ") + placement + " " + adUnitId
                + (adapterName == null || adapterName.isEmpty() ? "" : " " + adapterName) + ": " + msg;
    }
}
