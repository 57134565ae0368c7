/*
 * Keeps one shared registry of ad adapters by key and answers load requests from it, creating and
 * loading an adapter only when no ready one exists. An adapter is stored in cachedAds when
 * created, sits in loadingAds while its load runs and is put in loadedAds once it reports success.
 * Listeners wait per key in listeners and are answered either at once when a ready adapter is
 * found, or by a delayed broadcast when the load succeeds, fails or hits a 60 second timeout.
 * Analytics events mark load start, success and the first failure since the last success. Other
 * public methods read, drop or demote entries in these maps.
 */
package com.up.ads.loader;

import android.content.Context;
import android.text.TextUtils;

import com.up.ads.UPAdsSdk;
import com.up.ads.adapter.AdAdapter;
import com.up.ads.adapter.model.AdItem;
import com.up.ads.adapter.model.AdType;
import com.up.ads.adapter.base.AdapterFactory;
import com.up.ads.adapter.rewarded.RewardedAdapterBase;
import com.up.ads.core.constants.Constants;
import com.up.ads.common.util.AnalyticsTracker;
import com.up.ads.common.util.ReflectUtils;
import com.up.ads.core.config.AdConfig;
import com.up.ads.config.OnlineConfig;
import com.up.ads.debug.DebugFlags;
import com.up.ads.debug.Logger;
import com.up.ads.remoteconfig.RemoteConfig;
import com.up.ads.tool.ToolLog;
import com.up.ads.strings.ConfigKeys;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdLoadManager {

    /**
     * Marked volatile so that the double-checked locking in getInstance publishes a fully built
     * manager to other threads.
     */
    private static volatile AdLoadManager instance;

    public static AdLoadManager getInstance() {
        // The unlocked check skips the lock once the instance exists; the second check inside the
        // lock stops two threads that both saw null from each creating a manager.
        if (instance == null) {
            synchronized (AdLoadManager.class) {
                if (instance == null) {
                    instance = new AdLoadManager();
                }
            }
        }
        return instance;
    }

    // 已缓存可用的ad适配器
    private Map<String, AdAdapter> loadedAds = new ConcurrentHashMap<>();
    // 正在加载的ad适配器
    private Map<String, AdAdapter> loadingAds = new ConcurrentHashMap<>();
    // 所有创建出来的 ad适配器
    private Map<String, AdAdapter> cachedAds = new ConcurrentHashMap<>();
    // 所有ad的 相关信息
    private Map<String, AdItem> adInfos = new ConcurrentHashMap<>();
    // 所有的 ad callback回调
    private Map<String, CopyOnWriteArrayList<AdLoadListener>> listeners = new ConcurrentHashMap<>();

    // 已上报过加载失败的ad
    private Map<String, String> loadFailures = new ConcurrentHashMap<>();
    // The token of the timeout armed by each key's latest load
    private Map<String, Object> loadTimeouts = new ConcurrentHashMap<>();

    /**
     * Resolves a load request in a fixed order: a ready adapter in loadedAds, then one in
     * loadingAds, then one in cachedAds, and only then starts a new load. Every path that finds a
     * ready adapter calls listener.onLoaded synchronously, drops the listener and returns. A
     * broadcast drops the listeners it answers. Any Throwable is swallowed and only logged when
     * debug is on.
     */
    public void putAdToLoad2(final Context context, final AdConfig adRequest, final AdItem adInfo, final AdLoadListener listener) {
        try {
            final String key = adInfo.getKey();

            // The listener is registered before any branch so that the in-progress path, which
            // returns without calling it, still gets answered by the running load's broadcast or
            // its timeout; every path that answers synchronously removes it again.
            addCallback(key, listener);
            // Only the latest AdItem per key is kept, and the delayed broadcasts read it when they
            // run, so a later call with the same key changes what earlier waiting listeners
            // receive.
            adInfos.put(key, adInfo);

            // 检查loadedAds是否已经加载了广告
            synchronized (loadedAds) {
                if (loadedAds.containsKey(key)) {
                    AdAdapter adapter = loadedAds.get(key);
                    if (adapter != null && adapter.isReady()) {
                        if (adapter instanceof RewardedAdapterBase) {
                            ((RewardedAdapterBase) adapter).prepareReward();
                        }
                        listener.onLoaded(adInfo);
                        removeCallback(key, listener);
                        if (DebugFlags.isEnabled()) {
                            Logger.log(adRequest.getType() == AdType.REWARDVIDEO, adRequest.getPlacement(), adInfo.adUnitId, key + " is exist in loaded adapter list, it is valid.", adapter.getType());
                        }
                        return;
                    } else {
                        // An entry that is null or no longer ready is dropped so the search falls
                        // through to loadingAds and cachedAds.
                        loadedAds.remove(key);
                    }
                }
            }

            // 检查loadingAds是否已经加载了广告
            synchronized (loadingAds) {
                if (loadingAds.containsKey(key)) {
                    AdAdapter adapter = loadingAds.get(key);
                    if (adapter != null && adapter.isReady()) {
                        // A load that already finished but was never collected is moved from
                        // loadingAds to loadedAds here, so the next request finds it in the first
                        // branch.
                        adapter.markUsed();
                        loadedAds.put(key, adapter);

                        loadingAds.remove(key);

                        if (adapter instanceof RewardedAdapterBase) {
                            ((RewardedAdapterBase) adapter).prepareReward();
                        }
                        listener.onLoaded(adInfo);
                        removeCallback(key, listener);
                        if (DebugFlags.isEnabled()) {
                            Logger.log(adRequest.getType() == AdType.REWARDVIDEO, adRequest.getPlacement(), adInfo.adUnitId, key + " is exist in loaded adapter list, it is valid.", adapter.getType());
                        }
                        return;
                    } else {
                        // A load for this key is still running, so no second load starts; this
                        // listener stays in listeners and waits for that load's broadcast or its
                        // timeout.
                        if (DebugFlags.isEnabled()) {
                            Logger.logInfo(adRequest.getType() == AdType.REWARDVIDEO, adRequest.getPlacement(), adInfo.adUnitId, key + " is exist in loading adapter list, don't load again. mLoadingAds size:" + loadingAds.size(), adapter.getType());
                        }
                        return;
                    }
                }
            }

            // 检查cachedAds是否已经加载了广告
            AdAdapter adapter = null;
            synchronized (cachedAds) {
                if (cachedAds.containsKey(key)) {
                    adapter = cachedAds.get(key);
                }

                // A cached adapter that is not ready is left in adapter, and the code below reuses
                // it for a new load instead of asking the factory for another one.
                if (adapter != null && adapter.isReady()) {
                    adapter.markUsed();
                    loadedAds.put(key, adapter);

                    loadingAds.remove(key);

                    if (adapter instanceof RewardedAdapterBase) {
                        ((RewardedAdapterBase) adapter).prepareReward();
                    }
                    listener.onLoaded(adInfo);
                    removeCallback(key, listener);
                    if (DebugFlags.isEnabled()) {
                        Logger.log(adRequest.getType() == AdType.REWARDVIDEO, adRequest.getPlacement(), adInfo.adUnitId, key + " is exist in cached adapter list, so got it soon.", adapter.getType());
                    }
                    return;
                }
            }

            if (adapter == null) {
                //create adapter
                try {
                    // The factory is chosen by the request's ad type and is given the SDK context,
                    // not the context passed to this method.
                    adapter = AdapterFactory.getFactory(adRequest.getType()).create(
                            com.up.ads.UPAdsSdk.getContext(), adInfo);
                } catch (Throwable e) {
                    // A type with no factory, or a factory that throws, is answered as a null adapter.
                }

                if (adapter == null) {
                    // The listener is told about a missing adapter directly, since no load will
                    // run to answer it through the broadcast.
                    listener.onError(adInfo, "adapter_factory_return_null");
                    removeCallback(key, listener);
                    if (DebugFlags.isEnabled()) {
                        Logger.logError(adRequest.getType() == AdType.REWARDVIDEO, adRequest.getPlacement(), adInfo.adUnitId, "adapter_factory_return_null, maybe context:" + com.up.ads.UPAdsSdk.getContext(), "");
                    }
                    return;
                }
                // Stored under the item's key so later requests reuse this adapter and the success
                // callback can look it up.
                cachedAds.put(adInfo.getKey(), adapter);
            }

            // The adapter is prepared with the item before load is called on it.
            adapter.prepare(adInfo);

            // The loadingAds entry must exist before the timeout is armed, because the timer only
            // acts while the key is still loading; it also makes later requests for this key wait
            // instead of loading again.
            loadingAds.put(key, adapter);

            this.scheduleLoadTimeout(key);
            ToolLog.info("LoadManager " + key + ": load开始");

            try{
                HashMap<String, String> params = new HashMap<>();
                // The ad unit id is URL-encoded for the event; any failure while building or
                // sending the event is swallowed so analytics never stops the load.
                params.put(ConfigKeys.AD_UNIT_ID, URLEncoder.encode(adInfo.adUnitId, Constants.CHARSET));
                params.put(ConfigKeys.PLACEMENT, adRequest.getPlacement());

                String configParams =  RemoteConfig.getInstance().getConfigParams(context.getApplicationContext());
                if (!TextUtils.isEmpty(configParams)) {
                    params.put(ConfigKeys.CONFIG_PARAMS, configParams);
                }

                AnalyticsTracker.getInstance().event(getLogKey(adRequest, ConfigKeys.EVENT_LOAD_START)).setParams(params).send();
            }catch (Throwable e){
            }

            if (DebugFlags.isEnabled()) {
                Logger.logInfo(adRequest.getType() == AdType.REWARDVIDEO, adRequest.getPlacement(), adInfo.adUnitId, "begin to load ad, the mLoadingAds size:" + loadingAds.size(), adapter.getType());
            }
            // Callbacks receive the key the adapter reports as adKey; the adapter and listener
            // maps are read with it, while loadFailures and the error log use this call's key.
            adapter.load(new AdLoadListener<String>() {

                @Override
                public void onLoaded(final String adKey) {

                    ToolLog.debug("LoadManager LoadCallback: " + adKey + " onLoaded，加载成功");
                    // Removing the key from loadingAds first also disarms the timeout, whose check
                    // needs the key still loading.
                    loadingAds.remove(adKey);

                    final AdAdapter adapter = cachedAds.get(adKey);
                    // If no adapter is cached under adKey, the callback returns before promoting
                    // it or answering any listener.
                    if (adapter == null) {
                        return;
                    }

                    adapter.markUsed();
                    adapter.setLoadTime(System.currentTimeMillis());
                    loadedAds.put(adKey, adapter);

                    // Clearing the failure mark lets the next failure for this key send a fail
                    // event again.
                    loadFailures.remove(key);

                    try{
                        HashMap<String, String> params = new HashMap<>();
                        params.put(ConfigKeys.AD_UNIT_ID, URLEncoder.encode(adInfo.adUnitId, Constants.CHARSET));
                        params.put(ConfigKeys.PLACEMENT, adRequest.getPlacement());
                        params.put(ConfigKeys.ADAPTER_NAME, adapter.getType());

                        // Only rewarded video loads add the adapter's cache duration to the
                        // success event.
                        if (adRequest.getType() == AdType.REWARDVIDEO && adapter instanceof RewardedAdapterBase) {
                            long cacheDuration = ((RewardedAdapterBase) adapter).getCacheDuration();
                            params.put(ConfigKeys.CACHE_DURATION, cacheDuration + "");
                        }

                        AnalyticsTracker.getInstance().event(getLogKey(adRequest, ConfigKeys.EVENT_LOAD_SUCCESS)).setParams(params).send();
                    }catch (Throwable e){
                    }

                    if (DebugFlags.isEnabled()) {
                        Logger.log(adRequest.getType() == AdType.REWARDVIDEO, adRequest.getPlacement(), adInfo.adUnitId, "load success, callback.onLoaded() will runOnWorkThread after 150 ms.", adapter.getType());
                    }

                    // Listeners are answered after a 150 ms delay. listeners.remove takes the
                    // whole list at once, so each waiting listener is answered a single time and
                    // later requests start a new list.
                    ReflectUtils.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                final CopyOnWriteArrayList<AdLoadListener> callbacks = listeners.remove(adKey);
                                if (callbacks != null && !callbacks.isEmpty()) {
                                    for (AdLoadListener callback : callbacks) {
                                        callback.onLoaded(adInfos.get(adKey));
                                    }
                                }

                            } catch (Throwable e) {
                                if (DebugFlags.isEnabled()) {
                                    Logger.logError(adRequest.getType() == AdType.REWARDVIDEO, adRequest.getPlacement(), adInfo.adUnitId, "after load success, callback.onLoaded() runOnWorkThread exception:" + e, null);
                                }
                                AnalyticsTracker.getInstance().logError("LoadManager loadAd onLoaded: " + e.getMessage());
                            }
                        }
                    }, 150);
                }

                @Override
                public void onError(final String adKey, final String message) {
                    ToolLog.logError("LoadManager LoadCallback: " + key + " onError，加载失败\n失败信息: "+ message);

                    loadingAds.remove(adKey);

                    try{
                        // Only the first failure since the last success is reported: three
                        // failures in a row send one fail event, and a success in between clears
                        // the mark so the next failure is sent.
                        if (!loadFailures.containsKey(key)) {
                            HashMap<String, String> params = new HashMap<>();
                            params.put(ConfigKeys.AD_UNIT_ID, URLEncoder.encode(adInfo.adUnitId, Constants.CHARSET));
                            params.put(ConfigKeys.PLACEMENT, adRequest.getPlacement());
                            AnalyticsTracker.getInstance().event(getLogKey(adRequest, ConfigKeys.EVENT_LOAD_FAIL)).setParams(params).send();
                        }

                        loadFailures.put(key, "");
                    }catch (Throwable e){
                    }

                    if (DebugFlags.isEnabled()) {
                        Logger.logError(adRequest.getType() == AdType.REWARDVIDEO, adRequest.getPlacement(), adInfo.adUnitId, "load fail, message: " + message + ", callback.onError() will runOnWorkThread after 150 ms.", null);
                    }

                    // Failures are broadcast after 250 ms, again taking the whole listener list so
                    // each listener gets one onError.
                    ReflectUtils.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                final CopyOnWriteArrayList<AdLoadListener> callbacks = listeners.remove(adKey);
                                if (callbacks != null && !callbacks.isEmpty()) {
                                    for (AdLoadListener callback : callbacks) {
                                        callback.onError(adInfos.get(adKey), message);
                                    }
                                }
                            } catch (Throwable e) {
                                if (DebugFlags.isEnabled()) {
                                    Logger.logError(adRequest.getType() == AdType.REWARDVIDEO, adRequest.getPlacement(), adInfo.adUnitId, "after load fail, callback.onError() runOnWorkThread exception:" + e, null);
                                }
                                AnalyticsTracker.getInstance().logError("LoadManager loadAd onError: " + e.getMessage());
                            }
                        }
                    }, 250);
                }

                @Override
                public void onProgress(final String key, final double ratio) {
                    // Progress is posted without delay and reads the list with get rather than
                    // remove, so listeners stay registered for the final result.
                    ReflectUtils.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                final CopyOnWriteArrayList<AdLoadListener> callbacks = listeners.get(key);
                                if (callbacks != null && !callbacks.isEmpty()) {
                                    for (AdLoadListener callback : callbacks) {
                                        callback.onProgress(adInfos.get(key), ratio);
                                    }
                                }
                            } catch (Throwable e) {
                            }
                        }
                    });
                }
            });

        } catch (Throwable e) {
            if (DebugFlags.isEnabled()) {
                Logger.logError(adRequest.getType() == AdType.REWARDVIDEO, adRequest.getPlacement(), adInfo.adUnitId, "putAdToLoad() has an exception:" + e, null);
            }
        }
    }

    /**
     * Synchronized on the manager so two callers adding to the same key cannot each build a list
     * and overwrite the other's.
     */
    private synchronized void addCallback(String key, AdLoadListener listener) {
        CopyOnWriteArrayList<AdLoadListener> callbacks = listeners.get(key);
        // removeCallback leaves emptied lists in the map, so an empty list is replaced here by a
        // fresh one.
        if (callbacks == null || callbacks.isEmpty()) {
            callbacks = new CopyOnWriteArrayList<>();
        }
        // contains compares with equals, so registering the same listener twice keeps it once and
        // it is answered once.
        if (!callbacks.contains(listener)) {
            callbacks.add(listener);
        }
        listeners.put(key, callbacks);
    }

    private synchronized void removeCallback(String key, AdLoadListener listener) {
        // The emptied list stays mapped under the key; addCallback replaces it on the next
        // request.
        CopyOnWriteArrayList<AdLoadListener> callbacks = listeners.get(key);
        if (callbacks != null) {
            callbacks.remove(listener);
        }
    }

    private void scheduleLoadTimeout(final String key) {
        // A fresh object per call serves as an identity token, so a timer can tell whether the
        // load it was armed for is still the latest one for its key.
        final Object token = new Object();
        loadTimeouts.put(key, token);
        // Example: a load arms token T1; updateCachedAd with false drops the key from loadingAds
        // and a new request arms T2. When T1's timer fires after 60 s it sees T2 in loadTimeouts
        // and does nothing, leaving T2's timer to decide.
        ReflectUtils.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The timeout only fires while the key is still marked as loading by the load that
                // armed it. A finished, failed, cleared or newer load leaves the timer nothing to do.
                if (loadingAds.containsKey(key) && loadTimeouts.get(key) == token) {
                    // The timed-out key is dropped from loadingAds and its waiting listeners are
                    // taken, so a later success callback finds no one to answer and later requests
                    // can start a new load.
                    loadingAds.remove(key);

                    CopyOnWriteArrayList<AdLoadListener> callbacks = listeners.remove(key);

                    if (callbacks != null && !callbacks.isEmpty()) {
                        // Listeners get onLoaded if loadedAds already holds an adapter for the
                        // key, and otherwise an error with the timeout message.
                        if (loadedAds.containsKey(key)) {
                            for (AdLoadListener listener : callbacks) {
                                listener.onLoaded(adInfos.get(key));
                            }
                        } else {
                            for (AdLoadListener listener : callbacks) {
                                listener.onError(adInfos.get(key), "adapter load time out");
                            }
                        }
                    }
                }
            }
        }, 60 * 1000);
    }

    // Ad接口方法

    public Map<String, AdAdapter> getLoadedAds() {
        // Returns the field itself, so changes a caller makes to this map change the manager's
        // state.
        return loadedAds;
    }

    public AdAdapter getLoadedAd(String key) {
        return loadedAds.get(key);
    }

    public void removeLoadedAd(String key) {
        // An entry that is missing or null is removed, and so is a ready adapter; an adapter that
        // is present but not ready stays in loadedAds.
        AdAdapter adapter = loadedAds.get(key);
        if (adapter == null || adapter.isReady()) {
            loadedAds.remove(key);
        }
    }

    public void updateCachedAd(String key, boolean status) {
        AdAdapter adapter = cachedAds.get(key);
        if (adapter != null) {
            // Sets the cached flag on the adapter created for the key, if any.
            adapter.setCached(status);
        }

        if (!status) {
            // Marking an ad as not cached also drops its loading entry, which disarms its timeout
            // and lets the next request start a new load instead of waiting.
            loadingAds.remove(key);
        }
    }

    /**
     * 删除非可用的adapter
     */
    public void removeUnavailableAdapters() {
        // The previous ad list minus the current one, matched with equals, gives the ads no longer
        // in the online config.
        ArrayList<AdItem> removeAds = OnlineConfig.getInstance().getPreviousAds();
        removeAds.removeAll(OnlineConfig.getInstance().getCurrentAds());

        // Only the loading and loaded entries are removed; cachedAds, adInfos and listeners keep
        // their entries for these keys.
        for (AdItem adInfo : removeAds) {
            if (loadingAds != null && !loadingAds.isEmpty()) {
                loadingAds.remove(adInfo.getKey());
            }

            if (loadedAds != null && !loadedAds.isEmpty()) {
                loadedAds.remove(adInfo.getKey());
            }
        }

    }

    /**
     * Builds the analytics event name from a prefix chosen by ad type plus the action, e.g. a
     * rewarded video with the load start action gives "_NEW_RDA_" followed by that action.
     */
    private String getLogKey(AdConfig adRequest, String action){
        String key = "";
        try{
            if (adRequest.getType() == AdType.INTERSTITIAL){
                key = "_NEW_IL_" + action;
            }else if (adRequest.getType() == AdType.REWARDVIDEO){
                key = "_NEW_RDA_" + action;
            }else if (adRequest.getType() == AdType.EXIT){
                key = "_NEW_ETA_" + action;
            }
            // Ad types other than interstitial, rewarded video and exit leave key empty.
            return key;
        }catch (Throwable e){
            // An exception from the request is logged to analytics and an empty name is returned,
            // so the event calls that use this method do not throw from it.
            AnalyticsTracker.getInstance().logError("LoadManager getLogKey: " + e.getMessage());
            return "";
        }
    }
}
