package com.unity3d.ads;

/**
 * Stand-in for the Unity Ads SDK class that SdkInfo reads the version of; the real SDK is not in this build.
 */
public class UnityAds {
    public static String getVersion() {
        return "3.4.0";
    }
}
