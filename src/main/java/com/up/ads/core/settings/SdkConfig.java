/*
 * Holds, in one process-wide instance, the online config values that other code reads: the check
 * interval, resource download details, retry settings, load options, config version and id, the
 * promo items and the per-type request intervals. Fields keep their defaults until a setter is
 * called: a check interval of 3600000, three retries, no retry delays, and empty version and id.
 * No locking is used, so a reader sees whichever value was last set.
 */
package com.up.ads.core.settings;

import com.up.ads.abtest.ServerUrls;
import com.up.ads.adapter.model.AdItem;
import com.up.ads.adapter.model.AdType;
import com.up.ads.adapter.model.PromoItem;
import com.up.ads.common.util.AnalyticsTracker;
import com.up.ads.core.constants.Constants;
import com.up.ads.wrapper.icon.IconItem;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

/**
 * Values of the online config that the rest of the library reads. OnlineConfig is the writer.
 */
public class SdkConfig {
    /**
     * Created eagerly at class load, so getInstance never returns null.
     */
    private static final SdkConfig instance = new SdkConfig();

    private long checkInterval = 3600000;
    private String resourceUrl;
    private String resourceChecksum;
    private long resourceTimestamp;
    private int retryLimit = 3;
    /**
     * Empty rather than null, so code that walks the delays before any set sees zero entries.
     */
    private long[] retryDelays = new long[0];
    private long debugMode;
    private String language;
    private String abTest;
    private int expireTime;
    private int loadTimeout;
    private boolean parallelLoad;
    private String extraKey;
    private String extraValue;
    /**
     * Empty strings rather than null, so callers can compare or append them before the first
     * config arrives.
     */
    private String configVersion = "";
    private String configId = "";
    private long resSize;

    public static SdkConfig getInstance() {
        return instance;
    }

    public long getCheckInterval() { return checkInterval; }
    public void setCheckInterval(long checkInterval) { this.checkInterval = checkInterval; }
    public String getResourceUrl() { return resourceUrl; }
    public void setResourceUrl(String resourceUrl) { this.resourceUrl = resourceUrl; }
    public String getResourceChecksum() { return resourceChecksum; }
    public void setResourceChecksum(String resourceChecksum) { this.resourceChecksum = resourceChecksum; }
    public void setResourceTimestamp(long resourceTimestamp) { this.resourceTimestamp = resourceTimestamp; }
    public long getResSize() { return resSize; }
    public int getRetryLimit() { return retryLimit; }
    public void setRetryLimit(int retryLimit) { this.retryLimit = retryLimit; }
    public void setRetryDelays(long[] retryDelays) { this.retryDelays = retryDelays; }

    public void setDebugMode(long debugMode) { this.debugMode = debugMode; }
    public void setLanguage(String language) { this.language = language; }
    public void setAbTest(String abTest) { this.abTest = abTest; }
    public void setExpireTime(int expireTime) { this.expireTime = expireTime; }
    public void setLoadTimeout(int loadTimeout) { this.loadTimeout = loadTimeout; }
    public void setParallelLoad(boolean parallelLoad) { this.parallelLoad = parallelLoad; }
    public void setExtraKey(String extraKey) { this.extraKey = extraKey; }
    public void setExtraValue(String extraValue) { this.extraValue = extraValue; }
    public String getConfigVersion() { return configVersion; }
    public String getConfigId() { return configId; }

    // The apps catalogue screen: this app's id, no title of its own (the screen's default), the page.
    public String getAppKey() { return AnalyticsTracker.baseParams.get(Constants.KEY_APP_ID); }
    public String getAppTitle() { return ""; }
    /**
     * Built on each call, so a change to ServerUrls.baseUrl shows at once.
     */
    public String getBaseUrl() { return ServerUrls.baseUrl + "/apps"; }

    // The promo apps are the exit ads' and the downloader's items.
    private ArrayList<AdItem> adItems = new ArrayList<>();
    private ArrayList<IconItem> iconItems;
    /**
     * EnumMap keyed by AdType: one interval per type, a later set replacing the earlier one, and a
     * null type is rejected.
     */
    private final Map<AdType, Long> requestIntervals = new EnumMap<>(AdType.class);

    public void setConfigVersion(String configVersion) { this.configVersion = configVersion; }
    /**
     * Copies the promo items into a fresh list of AdItem, so later changes to the given list do
     * not reach adItems; a null argument throws.
     */
    public void setPromoItems(ArrayList<PromoItem> items) { adItems = new ArrayList<AdItem>(items); }
    /**
     * Returns the stored list itself; a caller's change alters the items the library sees.
     */
    public ArrayList<AdItem> getAdItems() { return adItems; }
    public void setIconItems(ArrayList<IconItem> iconItems) { this.iconItems = iconItems; }
    public void setRequestInterval(AdType type, long interval) { requestIntervals.put(type, interval); }
}
