/*
 * Shares one configuration object through a singleton; inject stores it and each getter reads a
 * field of it directly.
 */
package com.seldaria.jmdata.config;

import android.content.Context;

/**
 * Holds the configuration given to JMData.init.
 */
public class GlobalSettingImpl {

    private static final GlobalSettingImpl instance = new GlobalSettingImpl();
    private JMConfiguration configuration;

    public static GlobalSettingImpl getInstance() {
        return instance;
    }

    /**
     * Each getter dereferences the configuration, so calling one before inject throws
     * NullPointerException.
     */
    public void inject(Context context, JMConfiguration configuration) {
        this.configuration = configuration;
    }

    public String getAnalyticsUploadHost() {
        return configuration.analyticsUploadHost;
    }

    public String getPuid() {
        return configuration.puid;
    }

    public String getCpid() {
        return configuration.cpid;
    }

    public String getGameid() {
        return configuration.gameid;
    }
}
