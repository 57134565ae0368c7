package com.up.ads.adapter.rewarded;

import com.up.ads.adapter.AdAdapter;

/**
 * Base of the rewarded video adapters.
 */
public abstract class RewardedAdapterBase extends AdAdapter {
    public void prepareReward() {
    }

    // How long the loaded ad has been cached, in ms.
    public long getCacheDuration() {
        // E.g. loaded at 1000 and read at 61000 gives 60000, one minute.
        return System.currentTimeMillis() - loadTime;
    }
}
