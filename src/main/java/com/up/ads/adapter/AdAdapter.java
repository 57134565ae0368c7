/*
 * Holds per-ad state that subclasses and the loader share: prepare sets the config item and a
 * fresh random request id, and must run before getAdType, which reads that config.
 */
package com.up.ads.adapter;

import com.up.ads.adapter.model.AdItem;
import com.up.ads.adapter.model.AdType;
import com.up.ads.loader.AdLoadListener;

import java.util.UUID;

/**
 * One network's ad, created by an AdapterFactory and loaded through AdLoadManager.
 */
public abstract class AdAdapter {
    protected AdItem config;
    protected long loadTime;
    protected boolean used, cached;
    private String requestId;

    public abstract String getType();

    public abstract void load(AdLoadListener loadListener);

    public abstract boolean isReady();

    public abstract void show();

    public abstract void destroy();

    public abstract void recycleForPreload();

    public abstract void restoreForPreload();

    public AdType getAdType() {
        return config.adType;
    }

    public void prepare(AdItem config) {
        this.config = config;
        // Each call makes a new request id, so an adapter prepared again for another load gets a
        // distinct one.
        requestId = UUID.randomUUID().toString();
    }

    public String getRequestId() {
        return requestId;
    }

    public void markUsed() {
        used = true;
    }

    public void setLoadTime(long loadTime) {
        this.loadTime = loadTime;
    }

    public void setCached(boolean cached) {
        this.cached = cached;
    }
}
