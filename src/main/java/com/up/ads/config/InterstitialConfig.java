/*
 * Interstitial placement config: an AdConfig fixed to INTERSTITIAL that adds show pacing values
 * (interval, first delay, max count, min gap), a child id and a preload flag.
 */
package com.up.ads.config;

import com.up.ads.adapter.model.AdType;
import com.up.ads.core.config.AdConfig;

public class InterstitialConfig extends AdConfig {
    private String childId;
    /**
     * The setters store values as given with no range check, so zero or negative values pass
     * through unchanged.
     */
    private int showInterval, firstShowDelay;
    private long maxShowCount, minShowGap;
    private boolean preloadNext;

    public InterstitialConfig() {
        super(AdType.INTERSTITIAL);
    }

    public void setChildId(String childId) {
        this.childId = childId;
    }

    public void setShowInterval(int showInterval) {
        this.showInterval = showInterval;
    }

    public void setFirstShowDelay(int firstShowDelay) {
        this.firstShowDelay = firstShowDelay;
    }

    public void setMaxShowCount(long maxShowCount) {
        this.maxShowCount = maxShowCount;
    }

    public void setMinShowGap(long minShowGap) {
        this.minShowGap = minShowGap;
    }

    public void setPreloadNext(boolean preloadNext) {
        this.preloadNext = preloadNext;
    }
}
