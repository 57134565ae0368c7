/*
 * Banner placement config: an AdConfig fixed to the BANNER type that also holds a refresh time.
 */
package com.up.ads.config;

import com.up.ads.adapter.model.AdType;
import com.up.ads.core.config.AdConfig;

public class BannerConfig extends AdConfig {
    private int refreshTime;

    public BannerConfig() {
        super(AdType.BANNER);
    }

    public void setRefreshTime(int refreshTime) {
        this.refreshTime = refreshTime;
    }
}
