/*
 * Gathers app and device facts for requests: the version and first install time come from the
 * app's own PackageInfo, the country and language from the current configuration's locale.
 */
package com.up.ads.common.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import com.up.channel.Util;

/** Device and app facts sent with requests. */
public class DeviceInfo {

    /**
     * The three package getters declare Exception to cover the not-found case when looking up the
     * app's own package.
     */
    public static String getVersionName(Context context) throws Exception {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }

    public static String getVersionCode(Context context) throws Exception {
        // The empty-string prefix turns the number into a string, so 42 becomes "42".
        return "" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    }

    public static long getInstallTime(Context context) throws Exception {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
    }

    public static String getCountry(Context context) {
        // The country code may be empty when the locale has none.
        return context.getResources().getConfiguration().locale.getCountry();
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getLanguage(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    public static String getNetworkType(Context context) {
        return Util.getNetworkSubTypeName(context);
    }

    /** "l" in landscape, "p" otherwise. */
    public static String getOrientation(Context context) {
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE ? "l" : "p";
    }
}
