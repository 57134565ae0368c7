/*
 * Reads and writes single values in the private preferences file "up_ads_cache", always through
 * the application context; writes use apply, so they return before the value reaches disk.
 */
package com.up.ads.common.util;

import android.content.Context;
import android.content.SharedPreferences;

/** The ad library's persistent values, in one preferences file. */
public class CacheStore {
    private static final String FILE = "up_ads_cache";

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static long getLong(Context context, String key) {
        // A missing key reads as 0 here and as null in getString; getBoolean takes the caller's
        // default.
        return prefs(context).getLong(key, 0);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean def) {
        return prefs(context).getBoolean(key, def);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static String getString(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }
}
