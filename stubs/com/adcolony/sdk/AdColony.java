package com.adcolony.sdk;

/**
 * Stand-in for the AdColony SDK class that SdkInfo reads the version of; the real SDK is not in this build.
 */
public class AdColony {
    public static String getSDKVersion() {
        return "4.1.0";
    }
}
