package com.seldaria.jmdata.config;

/**
 * The settings handed to JMData.init.
 */
public class JMConfiguration {

    String analyticsUploadHost;
    String puid;
    // Nothing in the SDK's callers supplies these.
    String cpid;
    String gameid;

    /**
     * key and secret are not stored. Each field stays null until its setter runs.
     */
    public static JMConfiguration init(String key, String secret) {
        return new JMConfiguration();
    }

    /**
     * The URL that events are posted to.
     */
    public void setAnalyticsUploadHost(String host) {
        analyticsUploadHost = host;
    }

    public void setPUID(String puid) {
        this.puid = puid;
    }
}
