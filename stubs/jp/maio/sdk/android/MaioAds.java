package jp.maio.sdk.android;

/**
 * Stand-in for the maio SDK class that SdkInfo reads the version of; the real SDK is not in this build.
 */
public class MaioAds {
    public static String getSdkVersion() {
        return "1.1.9";
    }
}
