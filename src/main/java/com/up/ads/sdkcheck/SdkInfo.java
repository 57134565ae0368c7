/*
 * Reports which third-party ad network SDKs are bundled in the app and builds a display string for
 * each one's SDK version. Presence is decided by probing for marker classes through
 * ReflectUtils.hasClass. isSdkJar maps a jar file name onto one of these probes, and
 * isNetworkAvailable maps a network name onto one. getSdkVersion requires isNetworkAvailable to
 * pass before it calls a vendor version API or reads a static field by reflection. All methods are
 * static and the class keeps no fields, so calls can come in any order.
 */
package com.up.ads.sdkcheck;

import android.content.Context;
import android.text.TextUtils;

import com.adcolony.sdk.AdColony;
import com.amazon.device.ads.AdRegistration;
import com.chartboost.sdk.Chartboost;
import com.ironsource.mediationsdk.utils.IronSourceUtils;
import com.unity3d.ads.UnityAds;
import com.up.ads.UPAdsSdk;
import com.up.ads.adapter.model.AdNetwork;
import com.up.ads.strings.ConfigKeys;
import com.up.ads.common.util.ReflectUtils;

import java.lang.reflect.Field;

import jp.maio.sdk.android.MaioAds;

/**
 * SDKの状態を取得する為のクラス
 */
public class SdkInfo {

    /**
     * SDK組み込みjarかどうかを判定する
     */
    public static boolean isSdkJar(String name) {
        // Checks run in sequence and the first match returns true. Most use contains, so any name
        // holding the key as a substring matches, but the Facebook core, exo player and Vungle
        // core checks need an exact name. If a key matches but that SDK's classes are missing,
        // later checks still run, and the method returns false when none pass. A null name throws
        // NullPointerException here.
        if (name.contains(ConfigKeys.ADCOLONY_JAR) && isAdColonyAvailable()) {
            return true;
        }
        if (name.contains(ConfigKeys.APPLOVIN_JAR) && isAppLovinAvailable()) {
            return true;
        }
        if (name.equals(ConfigKeys.FACEBOOK_CORE_JAR) && isFacebookCoreAvailable()) {
            return true;
        }
        // This jar name is written as a literal rather than taken from ConfigKeys, and it must
        // match exactly.
        if (name.equals("dex_facebook_exo_player.jar") && isExoPlayerAvailable()) {
            return true;
        }
        if (name.equals(ConfigKeys.VUNGLE_CORE_JAR) && isVungleCoreAvailable()) {
            return true;
        }
        if (name.contains(ConfigKeys.UNITY_JAR) && isUnityAvailable()) {
            return true;
        }
        if (name.contains(ConfigKeys.VUNGLE_JAR) && isVungleAvailable()) {
            return true;
        }
        if (name.contains(ConfigKeys.CHARTBOOST_JAR) && isChartboostAvailable()) {
            return true;
        }
        if (name.contains(ConfigKeys.PLAYABLEADS_JAR) && isPlayableAdsAvailable()) {
            return true;
        }
        if (name.contains(ConfigKeys.IRONSOURCE_JAR) && isIronSourceAvailable()) {
            return true;
        }
        if (name.contains(ConfigKeys.VK_JAR) && isVkAvailable()) {
            return true;
        }
        if (name.contains(ConfigKeys.MAIO_JAR) && isMaioAvailable()) {
            return true;
        }
        if (name.contains(ConfigKeys.NEND_JAR) && isNendAvailable()) {
            return true;
        }
        if (name.contains(ConfigKeys.AMAZON_JAR) && isAmazonAvailable()) {
            return true;
        }
        if (name.contains(ConfigKeys.MINTEGRAL_JAR) && isMintegralAvailable()) {
            return true;
        }
        return false;
    }

    public static boolean isAdMobAvailable() {
        // All four probes run before the test because each is stored in a local first. The method
        // returns true only when every marker class is found.
        boolean sdk1 = ReflectUtils.hasClass(ConfigKeys.ADMOB_CLASS_1);
        boolean sdk2 = ReflectUtils.hasClass(ConfigKeys.ADMOB_CLASS_2);
        boolean sdk3 = ReflectUtils.hasClass(ConfigKeys.ADMOB_CLASS_3);
        boolean sdk4 = ReflectUtils.hasClass(ConfigKeys.ADMOB_CLASS_4);
        if (sdk1 && sdk2 && sdk3 && sdk4) {
            return true;
        }
        return false;
    }

    public static boolean isAdMobNewAvailable() {
        // Needs one more class on top of the full four-class AdMob check, so it can be false while
        // isAdMobAvailable is true.
        return ReflectUtils.hasClass(ConfigKeys.ADMOB_NEW_CLASS) && isAdMobAvailable();
    }

    public static boolean isFacebookCoreAvailable() {
        boolean sdk1 = ReflectUtils.hasClass(ConfigKeys.FACEBOOK_CORE_CLASS_1);
        boolean sdk2 = ReflectUtils.hasClass(ConfigKeys.FACEBOOK_CORE_CLASS_2);
        boolean sdk3 = ReflectUtils.hasClass(ConfigKeys.FACEBOOK_CORE_CLASS_3);
        boolean sdk4 = ReflectUtils.hasClass(ConfigKeys.FACEBOOK_CORE_CLASS_4);
        if (sdk1 && sdk2 && sdk3 && sdk4) {
            return true;
        }
        return false;
    }

    public static boolean isFacebookAvailable() {
        // Needs its own class plus all four core classes. A build with only the core jar reports
        // core available but Facebook unavailable.
        return ReflectUtils.hasClass(ConfigKeys.FACEBOOK_CLASS) && isFacebookCoreAvailable();
    }

    public static boolean isVungleAvailable() {
        // Layered like Facebook: the core class must also be present, so Vungle implies Vungle
        // core but not the reverse.
        return ReflectUtils.hasClass(ConfigKeys.VUNGLE_CLASS) && isVungleCoreAvailable();
    }

    public static boolean isVungleCoreAvailable() {
        return ReflectUtils.hasClass(ConfigKeys.VUNGLE_CORE_CLASS);
    }

    public static boolean isAdColonyAvailable() {
        return ReflectUtils.hasClass(ConfigKeys.ADCOLONY_CLASS);
    }

    public static boolean isUnityAvailable() {
        return ReflectUtils.hasClass(ConfigKeys.UNITY_CLASS);
    }

    public static boolean isAppLovinAvailable() {
        return ReflectUtils.hasClass(ConfigKeys.APPLOVIN_CLASS);
    }

    public static boolean isExoPlayerAvailable() {
        return ReflectUtils.hasClass(ConfigKeys.EXO_PLAYER_CLASS);
    }

    public static boolean isPlayableAdsAvailable() {
        // Both classes are required, and && skips the second probe when the first is missing.
        return ReflectUtils.hasClass(ConfigKeys.PLAYABLEADS_CLASS_1)
                && ReflectUtils.hasClass(ConfigKeys.PLAYABLEADS_CLASS_2);
    }

    public static boolean isPlayableAdsInnerAvailable() {
        return ReflectUtils.hasClass(ConfigKeys.PLAYABLEADS_INNER_CLASS_1)
                && ReflectUtils.hasClass(ConfigKeys.PLAYABLEADS_INNER_CLASS_2);
    }

    public static boolean isChartboostAvailable() {
        return ReflectUtils.hasClass(ConfigKeys.CHARTBOOST_CLASS);
    }

    public static boolean isIronSourceAvailable() {
        return ReflectUtils.hasClass(ConfigKeys.IRONSOURCE_CLASS);
    }

    public static boolean isVkAvailable() {
        return ReflectUtils.hasClass(ConfigKeys.VK_CLASS);
    }

    public static boolean isMaioAvailable() {
        return ReflectUtils.hasClass(ConfigKeys.MAIO_CLASS);
    }

    public static boolean isNendAvailable() {
        return ReflectUtils.hasClass(ConfigKeys.NEND_CLASS);
    }

    public static boolean isAmazonAvailable() {
        return ReflectUtils.hasClass(ConfigKeys.AMAZON_CLASS);
    }

    public static boolean isMintegralAvailable() {
        return ReflectUtils.hasClass(ConfigKeys.MINTEGRAL_CLASS);
    }

    /**
     * ネットワークが取り込まれているか
     */
    public static boolean isNetworkAvailable(String network) {
        // Names are compared exactly and in sequence. The _R variants reuse the probes of their
        // base networks, and an unknown name returns false. A null network throws
        // NullPointerException on the first equals.
        if (network.equals(AdNetwork.ADMOB.getName()) && isAdMobAvailable()) {
            return true;
        }
        if (network.equals(AdNetwork.ADMOB_NEW.getName()) && isAdMobNewAvailable()) {
            return true;
        }
        if (network.equals(AdNetwork.ADCOLONY.getName()) && isAdColonyAvailable()) {
            return true;
        }
        if (network.equals(AdNetwork.VUNGLE.getName()) && isVungleAvailable()) {
            return true;
        }
        if (network.equals(AdNetwork.UNITY.getName()) && isUnityAvailable()) {
            return true;
        }
        if (network.equals(AdNetwork.APPLOVIN.getName()) && isAppLovinAvailable()) {
            return true;
        }
        if (network.equals(AdNetwork.CHARTBOOST.getName()) && isChartboostAvailable()) {
            return true;
        }
        if (network.equals(AdNetwork.PLAYABLEADS.getName()) && isPlayableAdsAvailable()) {
            return true;
        }
        if (network.equals(AdNetwork.FACEBOOK.getName()) && isFacebookAvailable()) {
            return true;
        }
        if (network.equals(AdNetwork.IRONSOURCE.getName()) && isIronSourceAvailable()) {
            return true;
        }
        if (network.equals(AdNetwork.VK.getName()) && isVkAvailable()) {
            return true;
        }
        if (network.equals(AdNetwork.PLAYABLEADS_INNER.getName()) && isPlayableAdsInnerAvailable()) {
            return true;
        }
        if (network.equals(AdNetwork.MAIO.getName()) && isMaioAvailable()) {
            return true;
        }
        if (network.equals(AdNetwork.NEND.getName()) && isNendAvailable()) {
            return true;
        }
        // INNER has no class probe, so it is reported available for this name under every
        // condition.
        if (network.equals(AdNetwork.INNER.getName())) {
            return true;
        }
        if (network.equals(AdNetwork.ADMOB_R.getName()) && isAdMobAvailable()) {
            return true;
        }
        if (network.equals(AdNetwork.FACEBOOK_R.getName()) && isFacebookAvailable()) {
            return true;
        }
        if (network.equals(AdNetwork.IRONSOURCE_R.getName()) && isIronSourceAvailable()) {
            return true;
        }
        if (network.equals(AdNetwork.AMAZON.getName()) && isAmazonAvailable()) {
            return true;
        }
        // Mintegral is matched against a ConfigKeys constant, not an AdNetwork name.
        if (network.equals(ConfigKeys.MINTEGRAL) && isMintegralAvailable()) {
            return true;
        }
        return false;
    }

    /**
     * ネットワークSDKのバージョン表記を返す（取得できない場合は "N/A"）
     */
    public static String getSdkVersion(Context context, String network) {
        // result stays "N/A" unless the network is available and version ends up non-empty.
        // version is reseeded with "N/A" inside the try, and that value stays only if no branch
        // below writes it.
        String version = "";
        String result = "N/A";
        if (isNetworkAvailable(network)) {
            try {
                version = "N/A";
                if (network.equals(AdNetwork.ADMOB.getName())
                        || network.equals(AdNetwork.ADMOB_NEW.getName())
                        || network.equals(AdNetwork.ADMOB_R.getName())) {
                    // The resource id is looked up by name against UPAdsSdk.getContext(), but the
                    // integer is read from the passed context's resources. If that id can't be
                    // resolved, getInteger throws and the catch turns the result into "N/A".
                    version = "" + context.getResources().getInteger(
                            ReflectUtils.getResourceId(UPAdsSdk.getContext(),
                                    "integer", "google_play_services_version"));
                }
                if (network.equals(AdNetwork.ADCOLONY.getName())) {
                    // Vendor APIs are called directly, but only after isNetworkAvailable confirmed
                    // the marker classes. Because the catch takes any Throwable, a missing class
                    // error also ends as "N/A".
                    version = AdColony.getSDKVersion();
                }
                if (network.equals(AdNetwork.UNITY.getName())) {
                    version = UnityAds.getVersion();
                }
                if (network.equals(AdNetwork.VUNGLE.getName())) {
                    // readStaticField returns "" on any failure, which the final empty check turns
                    // into "N/A".
                    version = readStaticField(ConfigKeys.VUNGLE_VERSION_CLASS, ConfigKeys.VERSION_FIELD);
                }
                if (network.equals(AdNetwork.APPLOVIN.getName())) {
                    version = readStaticField(ConfigKeys.APPLOVIN_VERSION_CLASS, ConfigKeys.APPLOVIN_VERSION_FIELD);
                }
                if (network.equals(AdNetwork.CHARTBOOST.getName())) {
                    version = Chartboost.getSDKVersion();
                }
                if (network.equals(AdNetwork.PLAYABLEADS.getName())) {
                    version = readStaticField(ConfigKeys.PLAYABLEADS_VERSION_CLASS, ConfigKeys.VERSION_FIELD);
                }
                if (network.equals(AdNetwork.FACEBOOK.getName())
                        || network.equals(AdNetwork.FACEBOOK_R.getName())) {
                    // The suffix is "-nobid" unless the bidding class is present. If the field
                    // read fails, version is "" and the suffix is still appended, giving a
                    // non-empty result such as "ver. -nobid".
                    String postfix = "-nobid";
                    version = readStaticField(ConfigKeys.FACEBOOK_VERSION_CLASS, ConfigKeys.VERSION_FIELD);
                    if (ReflectUtils.hasClass("com.facebook.bidding.FBAdBidRequest")) {
                        postfix = "-bid";
                    }
                    version += postfix;
                }
                if (network.equals(AdNetwork.IRONSOURCE.getName())
                        || network.equals(AdNetwork.IRONSOURCE_R.getName())) {
                    version = IronSourceUtils.getSDKVersion();
                }
                if (network.equals(AdNetwork.VK.getName())) {
                    // The field name here is passed as a literal instead of a ConfigKeys constant.
                    version = readStaticField(ConfigKeys.VK_VERSION_CLASS, "e");
                }
                if (network.equals(AdNetwork.PLAYABLEADS_INNER.getName())) {
                    version = readStaticField(ConfigKeys.PLAYABLEADS_VERSION_CLASS, ConfigKeys.VERSION_FIELD);
                }
                if (network.equals(AdNetwork.MAIO.getName())) {
                    version = MaioAds.getSdkVersion();
                }
                if (network.equals(AdNetwork.NEND.getName())) {
                    // An empty version makes the empty check fail, so Nend is shown as "N/A" even
                    // when it is available.
                    version = "";
                }
                if (network.equals(AdNetwork.INNER.getName())) {
                    // INNER is always available and this branch can't throw, so this network
                    // always yields "ver. 3.0.07".
                    version = "3.0.07";
                }
                // Repeats the APPLOVIN read above; both write the same value.
                if (network.equals(AdNetwork.APPLOVIN.getName())) {
                    version = readStaticField(ConfigKeys.APPLOVIN_VERSION_CLASS, ConfigKeys.APPLOVIN_VERSION_FIELD);
                }
                if (network.equals(AdNetwork.AMAZON.getName())) {
                    version = AdRegistration.getVersion();
                }
                if (network.equals(ConfigKeys.MINTEGRAL)) {
                    version = readStaticField(ConfigKeys.MINTEGRAL_VERSION_CLASS, ConfigKeys.MINTEGRAL_VERSION_FIELD);
                }
            } catch (Throwable t) {
                // 途中で失敗した場合はバージョン不明として扱う
                version = "";
            }
            // The "ver. " prefix is added only to a non-empty version. For example, an empty value
            // from Nend, a failed reflection read or the catch falls back to "N/A".
            if (!TextUtils.isEmpty(version)) {
                result = "ver. " + version;
            }
        }
        return result;
    }

    /**
     * Loads the class by name, which can run its static initializer, then reads a field declared
     * on that class itself, not an inherited one. setAccessible lets private fields be read. The
     * Class object passed to get is ignored for a static field. A missing class or field, or a
     * null value whose toString throws, is caught and gives "".
     */
    private static String readStaticField(String clazz, String fieldName) {
        String version = "";
        try {
            Class<?> c = Class.forName(clazz);
            Field f = c.getDeclaredField(fieldName);
            f.setAccessible(true);
            Object obj = f.get(c);
            version = obj.toString();
        } catch (Throwable t) {
            // NOP
        }
        return version;
    }

}
