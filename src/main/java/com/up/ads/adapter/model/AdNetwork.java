package com.up.ads.adapter.model;

/**
 * The ad networks a config can name; getName() is the name used in the config and in SdkInfo.
 */
public enum AdNetwork {
    INNER("inner"), EXIT_INNER_LIST("exit_inner_list"), EXIT_INNER_SINGLE("exit_inner_single"),
    ADMOB("admob"), ADMOB_NEW("admob_new"), ADMOB_R("admob_r"), ADCOLONY("adcolony"), VUNGLE("vungle"),
    UNITY("unity"), APPLOVIN("applovin"), CHARTBOOST("chartboost"), PLAYABLEADS("playableads"),
    PLAYABLEADS_INNER("playableads_inner"), FACEBOOK("facebook"), FACEBOOK_R("facebook_r"),
    IRONSOURCE("ironsource"), IRONSOURCE_R("ironsource_r"), VK("vk"), MAIO("maio"), NEND("nend"), AMAZON("amazon");

    /**
     * The config spelling. Configs have to name a network by exactly this string.
     */
    private final String name;

    AdNetwork(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
