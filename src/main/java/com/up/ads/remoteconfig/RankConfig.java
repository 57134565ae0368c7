package com.up.ads.remoteconfig;

/** The rank config served by the rank endpoint. */
public class RankConfig {
    /**
     * Public fields, null until filled. RemoteConfig caches only ranks.
     */
    public String version;
    public String ranks;
}
