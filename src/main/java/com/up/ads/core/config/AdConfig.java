/*
 * Holds one placement's settings: its ad type, fixed at construction, an id, an enabled flag, a
 * count limit, a load strategy and the list of networks to load.
 */
package com.up.ads.core.config;

import com.up.ads.adapter.model.AdItem;
import com.up.ads.adapter.model.AdType;
import com.up.ads.core.strategy.LoadStrategy;

import java.util.ArrayList;

/**
 * One configured placement of an ad type, with its networks.
 */
public class AdConfig {
    private final AdType type;
    private String id;
    /**
     * Stays true unless the config turns it off; AdLoaderFactory's Loader skips preloading when
     * this is false.
     */
    private boolean enabled = true;
    private int countLimit;
    private LoadStrategy strategy;
    /**
     * Starts as an empty list, so a placement with no networks loads nothing instead of failing on
     * null.
     */
    private ArrayList<AdItem> networks = new ArrayList<>();

    public AdConfig(AdType type) {
        this.type = type;
    }

    public AdType getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    /**
     * Returns the same value as getId: the placement name is the id.
     */
    public String getPlacement() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setCountLimit(int countLimit) {
        this.countLimit = countLimit;
    }

    public void setStrategy(LoadStrategy strategy) {
        this.strategy = strategy;
    }

    /**
     * Returns the stored list itself, so a caller's changes show in this config.
     */
    public ArrayList<AdItem> getNetworks() {
        return networks;
    }

    public void setNetworks(ArrayList<AdItem> networks) {
        this.networks = networks;
    }
}
