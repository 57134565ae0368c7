package com.up.ads.adapter.model;

/**
 * A promo app of the config; the exit ads read it through its AdItem fields.
 */
public class PromoItem extends AdItem {
    public String versionName, channel, label, region, endTime;
    public long versionCode, interval;
    public int type;

    public PromoItem() {
        // Every promo item is an EXIT ad.
        super(AdType.EXIT);
    }
}
