package com.up.ads.adapter.model;

/**
 * One entry of the config: a network placement (OnlineConfig's ad configs, loaded through
 * AdLoadManager) or an inner promo app (the exit ads, ResourceDownloader).
 */
public class AdItem {
    public final AdType adType;

    // Network placement
    public String networkName, adUnitId, rawConfig, appKey, appId, publisherId, placementId, unitId, accountId,
            sdkVersion, sourcePackage, extInfo, appToken, clientBiddingType, displayTag, adFormat, keywords,
            category, zoneId, slotId, mediationId, sdkKey, configId, customData, customStrategy;
    public int timeout, requestTimeout, priority, sdkLogType, splitAdType, singleRequestLimit;
    public long dailyLimit;
    public boolean isBidding, higherCount;

    // Promo app; an unused url slot stays empty, which the downloader skips.
    public String packageName, url, callbackUrl, title, desc, imageName, key, landscapeImage, portraitImage,
            url1, url2 = "", url3 = "", md51, md52, md53;
    public long size1, size2, size3;
    public int weight;

    public AdItem(AdType adType) {
        this.adType = adType;
    }

    public String getKey() {
        // E.g. "admob_unit1". A null part shows as "null".
        return networkName + "_" + adUnitId;
    }

    // Placements are the same entry when their keys match, so a parse that rebuilds them still
    // matches the previous one; promo items keep identity.
    @Override
    public boolean equals(Object o) {
        // Items with no network name equal only themselves. hashCode splits the same way, so
        // hashed sets agree with equals.
        return o == this || networkName != null && o instanceof AdItem && getKey().equals(((AdItem) o).getKey());
    }

    @Override
    public int hashCode() {
        return networkName == null ? super.hashCode() : getKey().hashCode();
    }
}
