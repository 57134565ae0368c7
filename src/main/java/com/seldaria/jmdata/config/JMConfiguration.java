package com.seldaria.jmdata.config;

/**
 * The settings handed to JMData.init.
 */
public class JMConfiguration {

    String key;
    String secret;
    String analyticsUploadHost;
    String puid;
    // Nothing in the SDK's callers supplies these yet.
    String cpid;
    String gameid;

    public static JMConfiguration init(String key, String secret) {
        JMConfiguration c = new JMConfiguration();
        c.key = key;
        c.secret = secret;
        return c;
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
