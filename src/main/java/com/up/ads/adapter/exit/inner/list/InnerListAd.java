/*
 * Holds one list exit ad. load picks up to adCount ads from the SDK config by weight without
 * repeats, decodes each one's cached image, keeps only those that decode, and then reports success
 * or failure to the listener. show starts UPInnerListExitAdActivity with this ad's id and
 * settings, then reloads. The activity finds the ad again through a static map from random id to
 * weak reference, and reads the selected list, bitmaps and listener from it.
 */
package com.up.ads.adapter.exit.inner.list;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.up.ads.adapter.model.AdItem;
import com.up.ads.adapter.exit.inner.InnerExitListener;
import com.up.ads.common.util.AnalyticsTracker;
import com.up.ads.core.settings.SdkConfig;
import com.up.ads.resource.CacheDirs;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class InnerListAd {

    /**
     * Weak references let the activity look an ad up by id without this map keeping the ad alive.
     */
    private static HashMap<String, WeakReference<InnerListAd>> instances = new HashMap<>();

    /**
     * An unknown id makes get return null and the dereference throws; the catch logs it and null
     * is returned. A collected ad yields null straight from its weak reference.
     */
    public static InnerListAd findInstance(String instanceId) {
        try {
            return instances.get(instanceId).get();
        } catch (Throwable t) {
            AnalyticsTracker.getInstance().logError("InnerListExitAd newInstance: " + t.getMessage());
        }
        return null;
    }

    private String instanceId;
    private String placement;
    private boolean showMore;
    private String affJson;
    private InnerExitListener listener;
    /**
     * Held weakly so this object does not keep a Context alive.
     */
    private WeakReference<Context> contextRef;
    private boolean loaded;
    private int adCount;
    private ArrayList<AdItem> selectedAds = new ArrayList<>();
    private Map<String, Bitmap> bitmapCache = new HashMap<>();
    private ArrayList<AdItem> candidateAds = new ArrayList<>();

    /**
     * Each ad gets a random UUID and registers itself, so several instances can coexist in the
     * map.
     */
    public InnerListAd(Context context) {
        this.contextRef = new WeakReference<>(context);
        this.instanceId = UUID.randomUUID().toString();

        if (instances == null) {
            instances = new HashMap<>();
        }
        instances.put(instanceId, new WeakReference<>(this));
    }

    public void load() {
        // Cleared first, so isReady is false during a load. It stays false if the config has no
        // ads, and in that case no callback fires.
        loaded = false;
        ArrayList<AdItem> matchedAds = SdkConfig.getInstance().getAdItems();
        if (matchedAds != null && !matchedAds.isEmpty()) {
            try {
                candidateAds.clear();
                candidateAds.addAll(matchedAds);
                selectedAds = new ArrayList<>();
                // Each pick is removed from the candidates, so no ad repeats. For example, adCount
                // 5 with 3 candidates selects 3, since picks return null once the candidates run
                // out.
                for (int i = 0; i < adCount; i++) {
                    AdItem randomAdInfo = pickWeightedAd();
                    if (randomAdInfo != null) {
                        candidateAds.remove(randomAdInfo);
                        selectedAds.add(randomAdInfo);
                    }
                }

                if (selectedAds != null && !selectedAds.isEmpty()) {
                    Iterator<AdItem> selectedIterator = selectedAds.iterator();
                    while (selectedIterator.hasNext()) {
                        AdItem ai = selectedIterator.next();
                        // Ads whose extracted image file fails to decode are dropped, so every
                        // remaining ad has a bitmap under its key.
                        File bitmapFile = CacheDirs.getExtractedFile(ai.imageName);
                        Bitmap bitmap = BitmapFactory.decodeFile(bitmapFile.getAbsolutePath());
                        if (bitmap != null) {
                            bitmapCache.put(ai.key, bitmap);
                        } else {
                            selectedIterator.remove();
                        }
                    }
                }

                if (selectedAds != null && !selectedAds.isEmpty()) {
                    loaded = true;
                    if (listener != null) {
                        listener.onLoaded();
                    }
                } else {
                    // Failure reports code 0 when no picked ad had a decodable image or adCount
                    // was 0 or less.
                    if (listener != null) {
                        listener.onLoadFailed(0);
                    }
                }
            } catch (Throwable t) {
                // An exception is only logged, and the listener hears neither success nor failure.
                AnalyticsTracker.getInstance().logError("InnerListExitAd load: " + t.getMessage());
            }
        }
    }

    public boolean isReady() {
        return loaded;
    }

    public void show(String requestId) {
        try {
            Intent intent = new Intent(contextRef.get(), UPInnerListExitAdActivity.class);
            // The context may not be an Activity, and starting an activity from such a context
            // needs a new task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Only the id crosses the intent; the activity fetches the ad, its list and its
            // bitmaps through findInstance.
            intent.putExtra("name", instanceId);
            intent.putExtra("showMore", showMore);
            intent.putExtra("affJson", affJson);
            intent.putExtra("placement", placement);
            intent.putExtra("requestId", requestId);
            contextRef.get().startActivity(intent);
        } catch (Throwable t) {
            AnalyticsTracker.getInstance().logError("InnerListExitAd show: " + t.getMessage());
        }

        // Reloads right away into a new list, so the list an open activity holds stays as it is.
        load();
    }

    public void setListener(InnerExitListener exitListener) {
        this.listener = exitListener;
    }

    public InnerExitListener getListener() {
        return listener;
    }

    public ArrayList<AdItem> getSelectedAds() {
        return selectedAds;
    }

    public Map<String, Bitmap> getBitmapCache() {
        return bitmapCache;
    }

    public void setAdCount(int adCount) {
        this.adCount = adCount;
    }

    public void setShowMore(boolean showMore) {
        this.showMore = showMore;
    }

    public void setAffJson(String affJson) {
        this.affJson = affJson;
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    /**
     * Weighted pick, e.g. weights 2 and 3: sum 5, roll 0..4; a roll of 0..1 picks the first, 2..4
     * the second.
     */
    private AdItem pickWeightedAd() {
        if (candidateAds == null || candidateAds.isEmpty()) {
            return null;
        }

        try {
            int sumWeight = 0;
            for (AdItem ai : candidateAds) {
                sumWeight += ai.weight;
            }

            // With all weights 0 the roll is 0, no cumulative weight exceeds it, and the first
            // candidate is returned below.
            int rndWeight = sumWeight > 0 ? new Random().nextInt(sumWeight) : 0;
            int weight = 0;
            for (AdItem ai : candidateAds) {
                weight += ai.weight;
                if (rndWeight < weight) {
                    return ai;
                }
            }
        } catch (Throwable t) {
            AnalyticsTracker.getInstance().logError("InnerListExitAd getRandomAdInfo: " + t.getMessage());
        }
        return candidateAds.get(0);
    }
}
