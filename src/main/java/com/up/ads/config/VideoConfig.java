/*
 * Rewarded video placement config: an AdConfig fixed to the REWARDVIDEO type, with a load count
 * and an all-split flag.
 */
package com.up.ads.config;

import com.up.ads.adapter.model.AdType;
import com.up.ads.core.config.AdConfig;

public class VideoConfig extends AdConfig {
    private int loadCount;
    private boolean allSplit;

    public VideoConfig() {
        super(AdType.REWARDVIDEO);
    }

    public void setLoadCount(int loadCount) {
        this.loadCount = loadCount;
    }

    public void setAllSplit(boolean allSplit) {
        this.allSplit = allSplit;
    }
}
