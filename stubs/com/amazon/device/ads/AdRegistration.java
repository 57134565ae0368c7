package com.amazon.device.ads;

/**
 * Stand-in for the Amazon SDK class that SdkInfo reads the version of; the real SDK is not in this build.
 */
public class AdRegistration {
    public static String getVersion() {
        return "5.9.0";
    }
}
