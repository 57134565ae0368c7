package com.up.ads;

import android.content.Context;

/**
 * State shared by the whole ad library: the application context, the build flavour and the
 * error-report switch that the online config sets.
 */
public class UpBaseSdk {
    /**
     * Set by UPAdsSdk.init and null before it.
     */
    protected static Context context;
    /**
     * On by default. While it is off, logError sends nothing.
     */
    static boolean openReporting = true;

    public static Context getContext() {
        return context;
    }

    /** This build is the domestic flavour: requests do not wait for the advertising id. */
    public static boolean baseFlavorIsForeign() {
        return false;
    }

    public static void setIsOpenReporting(boolean open) {
        openReporting = open;
    }

    public static boolean isOpenReporting() {
        return openReporting;
    }
}
