package com.ironsource.mediationsdk.utils;

/**
 * Stand-in for the IronSource SDK class that SdkInfo reads the version of; the real SDK is not in this build.
 */
public class IronSourceUtils {
    public static String getSDKVersion() {
        return "6.10.0";
    }
}
