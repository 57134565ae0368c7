package com.chartboost.sdk;

/**
 * Stand-in for the Chartboost SDK class that SdkInfo reads the version of; the real SDK is not in this build.
 */
public class Chartboost {
    public static String getSDKVersion() {
        return "7.5.0";
    }
}
