/*
 * Looks up an installed package's PackageInfo, turning the not-found exception into null.
 */
package com.seldaria.jmdata.common.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PackageUtil {

    /**
     * Null when the package is not installed.
     */
    public static PackageInfo getPackageInfo(Context ctx, String packageName) {
        try {
            // Flags 0 ask for the basic fields only, such as the version, with no activities or
            // permissions.
            return ctx.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
