/*
 * Loads, caches and applies the SDK's online ad configuration, then drives ad preloading from it.
 * At start, init reads an encoded cache file, decodes it and passes its data object to
 * resolveConfig, then either requests the full config or first asks the server for the current
 * version, depending on how old the cache is. resolveConfig writes global settings into SdkConfig
 * and flags on this singleton, rebuilds the per-type config maps and the AdItem lists, and runs
 * one-shot callbacks. Failed requests retry with growing delays, and a connectivity receiver
 * replays requests that were deferred while offline. preloadAds and reloadAds hand the stored
 * interstitial, exit and video configs to AdLoaderFactory.
 */
package com.up.ads.config;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.text.TextUtils;

import com.sm.up.decode.UpDecode;
import com.up.ads.UPAdsSdk;
import com.up.ads.UpBaseSdk;
import com.up.ads.abtest.AbTestManager;
import com.up.ads.abtest.AdHttpRequests;
import com.up.ads.abtest.callback.RequestCallback;
import com.up.ads.adapter.model.AdItem;
import com.up.ads.adapter.model.AdNetwork;
import com.up.ads.adapter.model.AdType;
import com.up.ads.adapter.model.PromoItem;
import com.up.ads.core.constants.Constants;
import com.up.ads.common.util.AnalyticsTracker;
import com.up.ads.common.util.CacheStore;
import com.up.ads.common.util.ReflectUtils;
import com.up.ads.common.utils.SdkUtils;
import com.up.ads.core.factory.AdLoaderFactory;
import com.up.ads.loader.AdLoadManager;
import com.up.ads.core.settings.SdkConfig;
import com.up.ads.core.strategy.LoadStrategy;
import com.up.ads.debug.DebugFlags;
import com.up.ads.debug.Logger;
import com.up.ads.manager.config.IAdSdkEventListener;
import com.up.ads.manager.settings.aws;
import com.up.ads.remoteconfig.RemoteConfig;
import com.up.ads.resource.ResourceDownloader;
import com.up.ads.sdkcheck.SdkChecker;
import com.up.ads.sdkcheck.SdkInfo;
import com.up.ads.strings.ConfigKeys;
import com.up.ads.tool.AccessPrivacyInfoManager;
import com.up.ads.tool.ToolLog;
import com.up.ads.tool.utils.FileReadUtil;
import com.up.ads.tool.utils.ReflectionUtils;
import com.up.ads.tool.utils.StringUtils;
import com.up.ads.wrapper.icon.IconItem;
import com.up.channel.UpAnalysis;
import com.up.channel.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One process-wide holder reached through getInstance. Some flags are static and others are
 * instance fields, and they are read and written from async runnables, HTTP callbacks and the
 * broadcast receiver without a common lock, so a change to one of these paths must be checked
 * against the others.
 */
public class OnlineConfig {

    /**
     * Set only by resolveConfig from the auto-load key, and only when that key holds exactly 0 or
     * 1; 1 gives true, 0 gives false, and any other number leaves the previous value in place.
     */
    public boolean autoLoadEnabled;

    /**
     * Volatile so that the double-checked creation in getInstance publishes a fully constructed
     * object to other threads.
     */
    private static volatile OnlineConfig instance;

    /**
     * True while a version check is in flight, or while scheduleInitRetry waits out its delay, so
     * checkConfigUpdate returns at once instead of starting a second check.
     */
    private static boolean initRequesting;
    /**
     * Set when a version check was wanted but the device was offline; the connectivity receiver
     * calls checkConfigUpdate once the network returns.
     */
    private static boolean initPending;
    /**
     * Guards requestConfig against overlapping full config requests; both the success and the
     * failure callback clear it first.
     */
    private boolean configRequesting = false;
    /**
     * True once any config has been read from the cache file or from the server; while it stays
     * false, the first failed server request falls back to the bundled default config.
     */
    private static boolean configLoaded;
    /**
     * Set when a full config request was needed while offline; the receiver replays requestConfig
     * once connectivity is back.
     */
    private static boolean configRequestPending;
    /**
     * False while resolveConfig runs and set true in its finally block, even when parsing failed,
     * so the receiver preloads only after at least one resolve has finished.
     */
    public boolean configResolved;

    /**
     * Seconds to wait before the next version-check retry; multiplied by 4 after each retry and
     * reset to 1 on success, so retries run after 1, 4 and 16 seconds.
     */
    private int initRetryDelay = 1;
    /**
     * Seconds to wait before the next full config retry; scheduleConfigRetry multiplies it by 4
     * after each attempt and a successful response resets it to 1.
     */
    private int configRetryDelay = 1;
    /**
     * Number of version-check retries made so far; scheduleInitRetry stops at 3 and falls back to
     * the regular check interval.
     */
    private int initRetryCount;
    /**
     * Number of full config retries made so far; capped at 3 by scheduleConfigRetry, reported in
     * the analytics events, and reset to 0 after a success.
     */
    private int configRetryCount;
    /**
     * SystemClock.elapsedRealtime value of the last preload or reload, used by reloadAds to allow
     * at most one reload per five minutes; 0 means none has happened yet.
     */
    private long lastReloadTime;

    /**
     * True while the bundled default config is in use; the resolvers then store each ad config
     * under CACHED_CONFIG_ID instead of its server id.
     */
    public static boolean usingCachedConfig;

    /**
     * Mirrors the server's aff-name-disabled key; when true, notifyAffNames hands the listener
     * null instead of the collected names.
     */
    private boolean affNameDisabled;
    /**
     * Incremented on each delivery to affNameListener and passed along, so the listener can tell
     * the first delivery from later ones.
     */
    private int affNameCallCount;

    /**
     * Set once eventListener.onAdSdkLaunch has run; the bind, check and check-id calls further
     * down stay silent until then.
     */
    private boolean sdkLaunchNotified;

    /**
     * Created and registered on the first registerNetworkReceiver call only; later calls find it
     * non-null and do nothing.
     */
    private BroadcastReceiver networkReceiver = null;

    /**
     * Pending version-check retry; removed from the handler before each new check so at most one
     * is queued.
     */
    private Runnable initRetryRunnable;
    /**
     * Pending full config retry; cleared when it runs and removed before each new request.
     */
    private Runnable requestRetryRunnable;
    /**
     * Periodic version check posted by scheduleConfigRefresh; init removes it before choosing
     * between a fresh request and a version check.
     */
    Runnable configRefreshRunnable;

    // ===== 配置存储 =====
    private Map<String, BannerConfig> bannerConfigs = new ConcurrentHashMap<>();
    /**
     * Config maps are keyed by the ad type's string form, an underscore and the config id.
     * resolveConfig swaps each map for a new one whenever the config has an ad-configs object, so
     * a caller still holding the old map keeps seeing the old entries.
     */
    private Map<String, InterstitialConfig> interstitialConfigs = new ConcurrentHashMap<>();
    private Map<String, ExitConfig> exitConfigs = new ConcurrentHashMap<>();
    private Map<String, VideoConfig> videoConfigs = new ConcurrentHashMap<>();

    /**
     * Before each resolve, currentAds is copied into previousAds and emptied; the interstitial,
     * exit and video resolvers then refill currentAds, so callers can compare the ad items of the
     * last two configs.
     */
    private ArrayList<AdItem> previousAds = new ArrayList<>();
    private ArrayList<AdItem> currentAds = new ArrayList<>();

    // ===== 服务端标志 =====
    public boolean debugEnabled = false;
    /**
     * Turned on only when the server's log key equals 1.
     */
    public boolean logEnabled = false;
    /**
     * When true, the connectivity receiver calls RemoteConfig.init each time the network comes
     * back.
     */
    public boolean remoteConfigEnabled = false;
    /**
     * Starts true; the server's ads-disabled key turns it off with 1 and back on with 0. Together
     * with preloadEnabled it decides whether preloadIfEnabled and the receiver start preloads.
     */
    public boolean adsEnabled = true;
    /**
     * Also persisted in CacheStore under UPAdsSdk.KEY_ADS_ABTEST_DISENALBE, so the value outlives
     * the process.
     */
    public boolean abTestDisabled = false;
    /**
     * Set true by preloadAds itself, so after the first preload every later preloadIfEnabled call
     * preloads again regardless of adsEnabled.
     */
    public boolean preloadEnabled = false;
    public boolean preloadPending = false;  // 配置到达后需要预加载的标记

    /**
     * Server flags below are read as true only for the value 1, and each keeps its default here
     * when its key is missing.
     */
    public boolean interstitialAutoLoad = true;
    public boolean exitAutoLoad = false;
    public boolean sdkLaunchEnabled = false;
    /**
     * Either this flag or sdkLaunchEnabled is enough to open the launch, bind and check events.
     */
    public boolean sdkLaunchEnabledAlt = false;
    public boolean bannerPreloadEnabled = false;
    public boolean autoLoadBanner = false;
    public boolean interstitialPreloadEnabled = false;
    public boolean videoPreloadEnabled = false;
    public boolean extendedFeaturesEnabled = false;


    // ===== 监听器/回调列表 =====
    private ArrayList<NetworkListener> networkListeners = new ArrayList<>();
    /**
     * One-shot list: resolveBannerConfig copies it, clears it and calls each entry.
     */
    private List<BannerCallback> bannerCallbacks = new ArrayList<>();
    /**
     * One-shot list: resolveConfig calls each entry after its finally block and then clears it, so
     * a callback registered after that waits for the next resolve.
     */
    private List<ConfigCallback> callbacks = new ArrayList<>();

    /**
     * Host hook for the launch, aff-bind and ad-check events; every call to it goes through the
     * flag gates in notifySdkLaunch and the notify methods further down.
     */
    private IAdSdkEventListener eventListener;
    private AffNameListener affNameListener;

    /**
     * Receives the network names collected while resolving, or null when the server disabled them,
     * together with how many deliveries have happened so far.
     */
    public interface AffNameListener {
        void onAffNameReady(List<String> affNames, int callCount);
    }



    /**
     * Double-checked locking: the unsynchronized read avoids taking the class lock once the
     * instance exists.
     */
    public static OnlineConfig getInstance() {
        if (instance == null) {
            synchronized (OnlineConfig.class) {
                if (instance == null) instance = new OnlineConfig();
            }
        }
        return instance;
    }

    /**
     * Registers one connectivity receiver on the application context, so it is tied to the process
     * rather than to an activity.
     */
    private void registerNetworkReceiver() {
        if (networkReceiver == null) {
            networkReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if ("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
                        // On reconnect, deferred work is replayed in order: a pending full request
                        // first, which clears initPending because a full request makes the version
                        // check redundant; then a pending version check; then a preload once a
                        // config has been resolved; then remote config.
                        if (Util.isNetworkAvailable(UPAdsSdk.getContext())) {
                            if (configRequestPending) { requestConfig(); initPending = false; }
                            if (initPending) { checkConfigUpdate(); }
                            // Preloading waits until resolveConfig has finished at least once,
                            // otherwise the config maps could still be empty.
                            if (configResolved && (adsEnabled || preloadEnabled)) {
                                preloadAds();
                            }
                            if (remoteConfigEnabled) {
                                RemoteConfig.init();
                            }
                        }
                        // Listeners are copied under the lock and called outside it, so a listener
                        // may add or remove itself during its callback without a
                        // ConcurrentModificationException and without user code running while the
                        // lock is held.
                        List<NetworkListener> networks = null;
                        synchronized (networkListeners) {
                            if (networkListeners.size() > 0) networks = new ArrayList<>(networkListeners);
                        }
                        if (networks != null && networks.size() > 0) {
                            // Listeners hear about every change, loss of connectivity included;
                            // the second flag is true when SdkUtils reports a network type equal
                            // to TARGET_NETWORK_TYPE.
                            boolean networkAvailable = Util.isNetworkAvailable(UPAdsSdk.getContext());
                            boolean isTargetNetType = ConfigKeys.TARGET_NETWORK_TYPE.equals(SdkUtils.getNetworkType(UPAdsSdk.getContext()));
                            for (NetworkListener listener : networks) {
                                listener.onNetworkChanged(networkAvailable, isTargetNetType);
                            }
                        }
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            UPAdsSdk.getContext().getApplicationContext().registerReceiver(networkReceiver, filter);
        }
    }
    /**
     * Only one listener is kept; a later call replaces the earlier one.
     */
    public void setAffNameListener(AffNameListener listener) { this.affNameListener = listener; }
    /**
     * Callbacks are not deduplicated, so adding the same one twice calls it twice on the next
     * banner resolve.
     */
    public void addBannerCallback(BannerCallback callback) { bannerCallbacks.add(callback); }
    public void addCallback(ConfigCallback callback) { callbacks.add(callback); }

    /**
     * Sends the channel-info event on a background task; any error there is swallowed.
     */
    public void reportChannelInfo() {
        ReflectUtils.runAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    if (UpBaseSdk.baseFlavorIsForeign()) {
                        // Waits up to two seconds for the device id to become available
                        long check_time = System.currentTimeMillis();
                        boolean check_id = TextUtils.isEmpty(AnalyticsTracker.baseParams.get(Constants.KEY_DEVICE_ID));
                        while (check_id) {
                            // Polls every 100 ms; after 2000 ms the loop exits and the event is
                            // sent even if the device id is still missing.
                            if (System.currentTimeMillis() - check_time < 2000) {
                                check_id = TextUtils.isEmpty(AnalyticsTracker.baseParams.get(Constants.KEY_DEVICE_ID));
                                try { Thread.sleep(100); } catch (InterruptedException e) {}
                            } else break;
                        }
                    }
                    // Sent in every flavor; only the foreign flavor waits for the device id first.
                    AnalyticsTracker.getInstance().event(ConfigKeys.EVENT_CHANNEL_INFO).send();
                } catch (Throwable e) {}
            }
        });
    }

    /**
     * Receiver registration and the reflective call run on the caller's thread; the file read,
     * decoding and network work move to a background task.
     */
    public void init() {
        registerNetworkReceiver();
        invokeSdkMethod();
        ReflectUtils.runAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    // SdkChecker and AbTestManager are set up before the cached config is read and
                    // resolved below.
                    SdkChecker.init(UPAdsSdk.getContext());
                    AbTestManager.init(UPAdsSdk.getContext());
                    String config = StringUtils.getStringFromFile(UPAdsSdk.getContext(), ConfigKeys.ONLINE_CONFIG_FILE);
                    savePackageList();
                    // Fires the launch event only if a launch flag is already true at this point;
                    // with the default false flags it waits until resolveConfig enables one.
                    notifySdkLaunch(UPAdsSdk.getContext().getApplicationContext());
                    // A non-empty cache file holds a config from an earlier run; it is decoded
                    // with no key and its data string resolved at once, so ads can start before
                    // the network answers.
                    if (!TextUtils.isEmpty(config)) {
                        try {
                            // Marked loaded before decoding, so even if decoding fails below, the
                            // first failed server request will not switch to the bundled config.
                            configLoaded = true;
                            usingCachedConfig = false;
                            String configStr = UpDecode.decodeTextForString(config, null);

                            String result = new JSONObject(configStr).optString(ConfigKeys.KEY_DATA);
                            // The stored dex flag is read before resolveConfig, which may rewrite
                            // it; the decision to deliver names here uses the value from before
                            // this resolve.
                            boolean canLoadDex = canLoadDexOpt();
                            List<String> names = resolveConfig(result);
                            if (canLoadDex) {
                                notifyAffNames(names);
                            }
                            preloadIfEnabled();
                        } catch (Throwable e) {
                            ToolLog.logError(e.getMessage());
                            AnalyticsTracker.getInstance().logError("OnlineConfig initConfig log1: " + e.getMessage());
                        }
                        // The refresh that resolveConfig just scheduled is cancelled, because the
                        // steps below choose between an immediate full request and a version check
                        // that schedules its own refresh.
                        if (configRefreshRunnable != null) { 
                            ReflectUtils.remove(configRefreshRunnable); 
                            configRefreshRunnable = null; 
                        }
                        // 86400000 ms is 24 hours. Example: config saved at time T, now T plus 25
                        // hours gives a difference above 86400000, so the full config is
                        // requested; at T plus 2 hours only the version is checked.
                        if (System.currentTimeMillis() - CacheStore.getLong(UPAdsSdk.getContext().getApplicationContext(), ConfigKeys.PREF_LAST_CONFIG_TIME) > 86400000) {
                            requestConfig();
                        } else {
                            checkConfigUpdate();
                        }
                    } else {
                        // No cache: request the full config; if that first request fails, the
                        // bundled config is used because configLoaded is false.
                        configLoaded = false;
                        requestConfig();
                    }
                } catch (Throwable e) {}
            }
        });
    }

    /**
     * Writes the user package list to a file under the app's files directory once; if the file
     * already exists nothing is rewritten, and a null or empty list writes nothing.
     */
    private void savePackageList() {
        try {
            Context context = UPAdsSdk.getContext().getApplicationContext();
            ArrayList<String> packages = RemoteConfig.listUserPackages(context);
            File filesDir = new File(context.getFilesDir(), ConfigKeys.PACKAGE_LIST_DIR);
            if (!filesDir.exists()) filesDir.mkdirs();
            File configFile = new File(filesDir, ConfigKeys.PACKAGE_LIST_FILE);
            if (configFile.exists()) return;
            if (packages != null && packages.size() > 0) {
                ArrayList<String> list = new ArrayList<>();
                for (String pkg : packages) {
                    // Each package name is written on its own line ending in CR LF.
                    list.add(pkg + "\r\n");
                }
                FileReadUtil.saveListStringAsText(list, configFile);
            }
        } catch (Throwable e) { e.printStackTrace(); }
    }


    /**
     * Persisted in CacheStore so the choice survives restarts; resolveConfig changes it from the
     * server's aff-name-disabled key.
     */
    private void setCanLoadDexOpt(boolean flag) {
        CacheStore.putBoolean(UPAdsSdk.getContext().getApplicationContext(), "can_load_dex_opt", flag);
    }

    /**
     * Defaults to true when nothing has been stored. When true, resolveConfig collects network
     * names for notifyAffNames; when false, the interstitial and video resolvers call
     * notifyAffBind for each config instead.
     */
    public boolean canLoadDexOpt() {
        return CacheStore.getBoolean(UPAdsSdk.getContext().getApplicationContext(), "can_load_dex_opt", true);
    }

    /**
     * Names are null whenever the dex flag was false as resolveConfig started, so nothing is
     * delivered in that case.
     */
    private void notifyAffNames(List<String> names) {
        if (names != null && affNameListener != null) {
            affNameCallCount++;
            // A disabled list still counts as a delivery: the counter rises and the listener
            // receives null.
            List<String> result = affNameDisabled ? null : names;
            affNameListener.onAffNameReady(result, affNameCallCount);
        }
    }

    /**
     * Asks the server for the current config version and compares it with the stored one; a
     * mismatch triggers a full requestConfig, a match schedules the next check after the stored
     * interval.
     */
    private void checkConfigUpdate() {
        if (!Util.isNetworkAvailable(UPAdsSdk.getContext())) {
            // Offline: remember the check so the connectivity receiver can run it later.
            initPending = true;
            return;
        }
        initPending = false;
        // A check already in flight, or a retry waiting in scheduleInitRetry, turns this call into
        // a no-op.
        if (initRequesting) {
            return;
        }
        initRequesting = true;
        // Any queued retry is dropped, since this call takes its place.
        if (initRetryRunnable != null) { ReflectUtils.remove(initRetryRunnable); initRetryRunnable = null; }
        AdHttpRequests.checkOnlineConfig(new RequestCallback() {
            @Override
            public void onSuccess(Object response) {
                handleResponse((String) response);
            }

            public void handleResponse(String response) {
                // Success resets the retry state, so a later failure starts again at a 1 second
                // delay.
                initRetryCount = 0;
                initRetryDelay = 1;
                initRequesting = false;
                String version = SdkConfig.getInstance().getConfigVersion();
                // The response is compared as a whole string with the version stored by the last
                // resolve; any difference fetches the full config.
                if (!response.equals(version)) {
                    requestConfig();
                } else {
                    // With an interval of 0 or less, scheduleConfigRefresh does nothing, so
                    // periodic checks stop until some other path calls this method again.
                    scheduleConfigRefresh(SdkConfig.getInstance().getCheckInterval());
                }
            }
            @Override
            public void onFailed(Exception e) { initRequesting = false; scheduleInitRetry(); }
        });
    }

    /**
     * Reuses one runnable and removes any queued copy first, so only one periodic check is pending
     * at a time; the delay is in milliseconds.
     */
    private void scheduleConfigRefresh(long delay) {
        if (delay <= 0) return;
        if (configRefreshRunnable == null) {
            configRefreshRunnable = new Runnable() { @Override public void run() { checkConfigUpdate(); } };
        } else { 
            ReflectUtils.remove(configRefreshRunnable); 
        }
        ReflectUtils.postDelayed(configRefreshRunnable, delay);
    }

    /**
     * Fetches the full config: deferred while offline, skipped while another request is in flight,
     * and tracked with an analytics event carrying the retry count.
     */
    private void requestConfig() {
        if (!Util.isNetworkAvailable(UPAdsSdk.getContext())) {
            configRequestPending = true;
            return;
        }
        configRequestPending = false;
        if (configRequesting) {
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        // The try-times parameter is the number of retries already made, 0 for the first attempt.
        params.put(ConfigKeys.PARAM_TRY_TIMES, "" + configRetryCount);
        AnalyticsTracker.getInstance().event(ConfigKeys.EVENT_CONFIG_REQUEST).setParams(params).send();
        if (DebugFlags.isEnabled()) Logger.debug("try times: " + configRetryCount);
        configRequesting = true;
        // A queued retry is removed because this request replaces it.
        if (requestRetryRunnable != null) { ReflectUtils.remove(requestRetryRunnable); requestRetryRunnable = null; }
        AdHttpRequests.getOnlineConfig(new RequestCallback() {

            @Override
            public void onSuccess(Object configdata) {
                handleResponse((String) configdata);
            }

            public void handleResponse(String configdata) {
                try {
                    // Flags are updated before parsing, so a parse error below still leaves the
                    // request marked finished and the config marked loaded.
                    configRequesting = false;
                    usingCachedConfig = false;
                    configLoaded = true;
                    // The saved time drives the 24 hour check in init on the next launch.
                    CacheStore.putLong(UPAdsSdk.getContext().getApplicationContext(), ConfigKeys.PREF_LAST_CONFIG_TIME, System.currentTimeMillis());

                    List<String> names = resolveConfig(configdata);
                    // The package list is written again after each server config; it still writes
                    // only when the file is missing.
                    savePackageList();
                    if (DebugFlags.isEnabled()) Logger.info("config is from server");
                    // canLoadDexOpt is read after resolveConfig here, so it reflects any change
                    // that resolve made. When the flag is now false and a preload already ran,
                    // names are skipped; otherwise names go to the listener and then preloading
                    // starts.
                    if (!canLoadDexOpt() && preloadEnabled) {
                        preloadIfEnabled();
                    } else {
                        notifyAffNames(names);
                        preloadIfEnabled();
                    }
                    HashMap hashMap = new HashMap();
                    hashMap.put(ConfigKeys.PARAM_TRY_TIMES, "" + configRetryCount);
                    AnalyticsTracker.getInstance().event(ConfigKeys.EVENT_CONFIG_SUCCESS).setParams(hashMap).send();
                    // Counters are reset after the success event, so that event still reports how
                    // many retries it took.
                    configRetryCount = 0;
                    configRetryDelay = 1;
                } catch (Throwable e) {
                    if (DebugFlags.isEnabled()) Logger.error("resolve config fail, maybe throwable: " + e);
                    ToolLog.logError(e.getMessage());
                    AnalyticsTracker.getInstance().logError("OnlineConfig initConfig log2: " + e.getMessage());
                }
            }
            @Override
            public void onFailed(Exception e) {
                try {
                    configRequesting = false;
                    // The failure event is sent only for the first attempt, not for each retry.
                    if (configRetryCount == 0) {
                        HashMap hashMap = new HashMap();
                        hashMap.put(ConfigKeys.PARAM_TRY_TIMES, "" + configRetryCount);
                        AnalyticsTracker.getInstance().event(ConfigKeys.EVENT_CONFIG_FAILED).setParams(hashMap).send();
                    }
                    if (DebugFlags.isEnabled()) Logger.error("reqest config failed, maybe exception: " + e);
                    // Falls back to the bundled config when nothing has been loaded yet
                    if (!configLoaded && configRetryCount == 0) {
                        AnalyticsTracker.getInstance().event(ConfigKeys.EVENT_CONFIG_LOCAL).send();
                        // Marks the bundled config as in use before resolving, so the resolvers
                        // store every ad config under CACHED_CONFIG_ID.
                        usingCachedConfig = true;
                        String localConfig = SdkUtils.getDefaultConfig();
                        // Unlike the cache file in init, the bundled config is decoded with a key
                        // obtained from ReflectUtils.getDecodeKey.
                        String key = ReflectUtils.getDecodeKey(UPAdsSdk.getContext());
                        String decoded = UpDecode.decodeTextForString(localConfig, key);
                        String result = new JSONObject(decoded).optString(ConfigKeys.KEY_DATA);
                        boolean canLoadDex = canLoadDexOpt();
                        List<String> names = resolveConfig(result);
                        if (!canLoadDex && preloadEnabled) {
                            preloadIfEnabled();
                        } else {
                            notifyAffNames(names);
                            preloadIfEnabled();
                        }
                    }
                    // Retries are scheduled whether or not the fallback ran, so a later server
                    // config can still replace the bundled one.
                    scheduleConfigRetry();
                } catch (Throwable e2) {
                    ToolLog.logError(e2.getMessage());
                    AnalyticsTracker.getInstance().logError("OnlineConfig initConfig log3: " + e2.getMessage());
                }
            }
        });
    }

    /**
     * Retries the version check up to three times; after that it hands over to the regular check
     * interval from SdkConfig.
     */
    private void scheduleInitRetry() {
        // Trace: first failure with count 0 posts a retry; the retries raise the count to 1, 2 and
        // 3; a failure after the third finds count 3 and schedules the periodic refresh instead.
        if (initRetryCount >= 3) { scheduleConfigRefresh(SdkConfig.getInstance().getCheckInterval()); return; }
        initRetryRunnable = new Runnable() {
            @Override
            public void run() {
                // initRequesting is held true during the wait, so checkConfigUpdate calls from the
                // receiver or the refresh timer do nothing meanwhile.
                initRequesting = true;
                ReflectUtils.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        initRequesting = false;
                        initRetryRunnable = null;
                        // If still offline when the delay ends, the retry is left to the receiver
                        // without being counted.
                        if (!Util.isNetworkAvailable(UPAdsSdk.getContext())) {
                            initPending = true; return;
                        }
                        initPending = false;
                        initRetryCount++;
                        if (initRetryCount > 3) {
                            scheduleConfigRefresh(SdkConfig.getInstance().getCheckInterval());
                            return;
                        }
                        // checkConfigUpdate sees initRequesting false again, since it was cleared
                        // at the start of this runnable.
                        checkConfigUpdate();
                        // The next wait grows fourfold: 1, 4, then 16 seconds.
                        initRetryDelay *= 4;
                    }
                }, initRetryDelay * 1000);
            }
        };
        ReflectUtils.post(initRetryRunnable);
    }

    /**
     * Schedules one delayed retry of the full request; at most three retries follow a first
     * failure.
     */
    private void scheduleConfigRetry() {
        if (configRetryCount >= 3) return;
        requestRetryRunnable = new Runnable() {
            @Override
            public void run() {
                requestRetryRunnable = null;
                if (!Util.isNetworkAvailable(UPAdsSdk.getContext())) {
                    // Offline when the delay ends: requestConfig is left for the receiver and the
                    // retry is not counted.
                    configRequestPending = true; return;
                }
                configRetryCount++;
                if (configRetryCount > 3) return;
                requestConfig();
                // Fourfold growth gives waits of 1, 4 and 16 seconds across the three retries.
                configRetryDelay *= 4;
            }
        };
        ReflectUtils.postDelayed(requestRetryRunnable, configRetryDelay * 1000);
    }

    /**
     * Any positive value turns on debug output in both ToolLog and UpAnalysis; 0 or a negative
     * value turns it off.
     */
    private void setDebugMode(long debugMode) {
        ToolLog.setDebug(debugMode > 0);
        UpAnalysis.enableDebugMode(debugMode > 0);
    }

    private void setOpenReporting(boolean isOpenReporting) {
        UpBaseSdk.setIsOpenReporting(isOpenReporting);
    }



    /**
     * Looks up two pairs of class names; if either name of the first pair cannot be loaded, the
     * second pair is tried. A hook is installed only while DebugFlags is enabled.
     */
    private void checkDebugClasses() {

        try {
            Class observerClass = Class.forName(ConfigKeys.CLASS_OBSERVER_HOOK);
            Class observerCheckClass = Class.forName(ConfigKeys.CLASS_OBSERVER_CHECK);
            if (observerCheckClass != null && observerClass != null) {
                if (DebugFlags.isEnabled()) {
                    ObserverDebugHook.install(observerClass);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                Class testClass = Class.forName(ConfigKeys.CLASS_TEST_HOOK);
                Class testCheckClass = Class.forName(ConfigKeys.CLASS_TEST_CHECK);
                if (testCheckClass != null && testClass != null) {
                    if (DebugFlags.isEnabled()) {
                        TestDebugHook.install(testClass);
                    }
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Parses the decoded config JSON and applies it. Returns the network names seen across all ad
     * configs when the stored dex flag was true at entry, or null when it was false. An exception
     * stops parsing at that point, but the finally block still marks the config resolved and
     * queued ConfigCallbacks still run.
     */
    private List<String> resolveConfig(String configJson) {
        ArrayList<String> affNames;
        // Cleared first, so the receiver holds back preloads until this resolve finishes.
        configResolved = false;
        boolean isCanLoadDexOpt = canLoadDexOpt();
        if (isCanLoadDexOpt) {
            affNames = new ArrayList<>();
        } else {
            affNames = null;
        }
        // Snapshot the previous items before the resolvers refill currentAds.
        previousAds.clear();
        previousAds.addAll(currentAds);
        currentAds.clear();
        try {
            SdkConfig sdkConfig = SdkConfig.getInstance();
            JSONObject root = new JSONObject(configJson);
            sdkConfig.setConfigVersion(root.optString(ConfigKeys.KEY_VERSION));
            // The interval arrives in seconds and is kept in milliseconds: 3600 becomes 3,600,000
            // ms, and a missing key gives 0, which scheduleConfigRefresh ignores.
            long configInterval = root.optLong(ConfigKeys.KEY_CHECK_INTERVAL) * 1000;
            sdkConfig.setCheckInterval(configInterval);
            // This schedule is cancelled by init right after resolving the cached file, but stays
            // in place after a server or bundled config.
            scheduleConfigRefresh(configInterval);
            long debugMode = root.optLong(ConfigKeys.KEY_DEBUG_MODE);
            sdkConfig.setDebugMode(debugMode);
            setDebugMode(debugMode);
            if (root.has(ConfigKeys.KEY_OPEN_REPORTING)) {
                setOpenReporting(root.optInt(ConfigKeys.KEY_OPEN_REPORTING) == 1);
            }
            String lang = root.optString(ConfigKeys.KEY_LANGUAGE);
            sdkConfig.setLanguage(lang);

            // Without accepted privacy info the language is still stored in SdkConfig but blanked
            // before it goes to analytics.
            if (!AccessPrivacyInfoManager.isPrivacyInfoAccepted(UPAdsSdk.getContext())) {
                lang = "";
            }
            AnalyticsTracker.putParam(ConfigKeys.TRACK_LANGUAGE, lang);
            String abTest = root.optString(ConfigKeys.KEY_AB_TEST);
            sdkConfig.setAbTest(abTest);
            AnalyticsTracker.putParam(ConfigKeys.TRACK_AB_TEST, abTest);

            // The analytics SDK is started only when both the app key and the channel are
            // non-empty; when privacy info is defined, access to it is disabled first.
            if (root.has(ConfigKeys.KEY_ANALYTICS)) {
                JSONObject umConfig;
                String appKey;
                String channel;
                umConfig = root.optJSONObject(ConfigKeys.KEY_ANALYTICS);
                if (umConfig != null) {
                    appKey = umConfig.optString(ConfigKeys.KEY_ANALYTICS_APP_KEY);
                    channel = umConfig.optString(ConfigKeys.KEY_ANALYTICS_CHANNEL);
                    if (!TextUtils.isEmpty(appKey) && !TextUtils.isEmpty(channel)) {
                        if (AccessPrivacyInfoManager.isPrivacyInfoDefined(UPAdsSdk.getContext())) {
                            UpAnalysis.disableAccessPrivacyInformation();
                        }
                        UpAnalysis.init(UPAdsSdk.getContext(), appKey, channel);
                    }
                }
            }
            if (root.has(ConfigKeys.KEY_EXTENDED_FEATURES)) {
                extendedFeaturesEnabled = root.optInt(ConfigKeys.KEY_EXTENDED_FEATURES) == 1;
            }
            // Expire time is given in seconds and stored in milliseconds.
            if (root.has(ConfigKeys.KEY_EXPIRE_TIME)) {
                sdkConfig.setExpireTime(root.optInt(ConfigKeys.KEY_EXPIRE_TIME) * 1000);
            }
            // Turning on either launch flag fires onAdSdkLaunch here if it has not fired yet,
            // which covers the init call that ran before the flags were known.
            if (root.has(ConfigKeys.KEY_SDK_LAUNCH)) {
                sdkLaunchEnabled = root.optInt(ConfigKeys.KEY_SDK_LAUNCH) == 1;
                if (sdkLaunchEnabled && !sdkLaunchNotified) {
                    notifySdkLaunch(UPAdsSdk.getContext().getApplicationContext());
                }
            }
            if (root.has(ConfigKeys.KEY_SDK_LAUNCH_ALT)) {
                sdkLaunchEnabledAlt = root.optInt(ConfigKeys.KEY_SDK_LAUNCH_ALT) == 1;
                if (sdkLaunchEnabledAlt && !sdkLaunchNotified) {
                    notifySdkLaunch(UPAdsSdk.getContext().getApplicationContext());
                }
            }
            if (root.has(ConfigKeys.KEY_BANNER_PRELOAD)) {
                bannerPreloadEnabled = root.optInt(ConfigKeys.KEY_BANNER_PRELOAD) == 1;
            }
            if (root.has(ConfigKeys.KEY_BANNER_AUTO_LOAD)) {
                autoLoadBanner = root.optInt(ConfigKeys.KEY_BANNER_AUTO_LOAD) == 1;
            }
            if (root.has(ConfigKeys.KEY_INTERSTITIAL_PRELOAD)) {
                interstitialPreloadEnabled = root.optInt(ConfigKeys.KEY_INTERSTITIAL_PRELOAD) == 1;
            }
            if (root.has(ConfigKeys.KEY_VIDEO_PRELOAD)) {
                videoPreloadEnabled = root.optInt(ConfigKeys.KEY_VIDEO_PRELOAD) == 1;
            }
            // Load timeout is given in seconds and stored in milliseconds.
            if (root.has(ConfigKeys.KEY_LOAD_TIMEOUT)) {
                sdkConfig.setLoadTimeout(root.optInt(ConfigKeys.KEY_LOAD_TIMEOUT) * 1000);
            }
            if (root.has(ConfigKeys.KEY_PARALLEL_LOAD)) {
                sdkConfig.setParallelLoad(root.optInt(ConfigKeys.KEY_PARALLEL_LOAD) == 1);
            }
            // The key is named for disabling: 1 turns ads off, 0 turns them on, and any other
            // value leaves adsEnabled unchanged.
            if (root.has(ConfigKeys.KEY_ADS_DISABLED)) {
                int adsEnabledValue = root.optInt(ConfigKeys.KEY_ADS_DISABLED);
                if (adsEnabledValue == 0 || adsEnabledValue == 1) {
                    adsEnabled = adsEnabledValue != 1;
                }
            }
            // Only 0 or 1 changes autoLoadEnabled; other numbers keep the previous value.
            if (root.has(ConfigKeys.KEY_AUTO_LOAD)) {
                int autoLoadValue = root.optInt(ConfigKeys.KEY_AUTO_LOAD);
                if (autoLoadValue == 0 || autoLoadValue == 1) {
                    autoLoadEnabled = autoLoadValue != 0;
                }
            }
            // When the stored dex flag equals the disabled flag, it disagrees with the new setting
            // and is flipped: stored true with disabled 1 gives true == true, so false is stored.
            // The new value takes effect on the next resolve, since affNames was already chosen at
            // entry.
            if (root.has(ConfigKeys.KEY_AFF_NAME_DISABLED)) {
                affNameDisabled = root.optInt(ConfigKeys.KEY_AFF_NAME_DISABLED) == 1;
                if (isCanLoadDexOpt == affNameDisabled) {
                    setCanLoadDexOpt(!affNameDisabled);
                }
            }
            if (root.has(ConfigKeys.KEY_AB_TEST_DISABLED)) {
                abTestDisabled = root.optInt(ConfigKeys.KEY_AB_TEST_DISABLED) == 1;
                CacheStore.putBoolean(UPAdsSdk.getContext().getApplicationContext(), UPAdsSdk.KEY_ADS_ABTEST_DISENALBE, abTestDisabled);
            }
            if (root.has(ConfigKeys.KEY_LOG_ENABLED)) {
                logEnabled = root.optInt(ConfigKeys.KEY_LOG_ENABLED) == 1;
            }
            if (root.has(ConfigKeys.KEY_INTERSTITIAL_AUTO_LOAD)) {
                interstitialAutoLoad = root.optInt(ConfigKeys.KEY_INTERSTITIAL_AUTO_LOAD) == 1;
            }
            if (root.has(ConfigKeys.KEY_EXIT_AUTO_LOAD)) {
                exitAutoLoad = root.optInt(ConfigKeys.KEY_EXIT_AUTO_LOAD) == 1;
            }
            if (root.has(ConfigKeys.KEY_REMOTE_CONFIG)) {
                remoteConfigEnabled = root.optInt(ConfigKeys.KEY_REMOTE_CONFIG) == 1;
            }
            // Reset before reading, so a config without this key turns debugEnabled off; the value
            // counts only when it reads as the text 1.
            debugEnabled = false;
            if (root.has(ConfigKeys.KEY_DEBUG_ENABLED)) {
                String debugEnabledStr = root.optString(ConfigKeys.KEY_DEBUG_ENABLED);
                if (debugEnabledStr != null) {
                    debugEnabled = debugEnabledStr.equals("1");
                } else {
                    int debugValue = root.optInt(ConfigKeys.KEY_DEBUG_ENABLED);
                    debugEnabled = debugValue == 1;
                }
            }
            // A number 0 or 1 sets the debug flag directly; any other value is read as text, and
            // only 1 enables it.
            if (root.has(ConfigKeys.KEY_LOG_SWITCH)) {
                int logEnabledInt = root.optInt(ConfigKeys.KEY_LOG_SWITCH);
                if (logEnabledInt == 1 || logEnabledInt == 0) {
                    DebugFlags.setDebug(logEnabledInt == 1);
                } else {
                    String logEnabledStr = root.optString(ConfigKeys.KEY_LOG_SWITCH);
                    boolean flag = logEnabledStr != null && logEnabledStr.equals("1");
                    DebugFlags.setDebug(flag);
                }
            }
            // Runs after the debug flag was set above, so the hooks follow this config's setting.
            if (DebugFlags.isEnabled()) {
                checkDebugClasses();
            }
            if (root.has(ConfigKeys.KEY_RESOURCE_URL)) {
                sdkConfig.setResourceUrl(root.optString(ConfigKeys.KEY_RESOURCE_URL));
            }
            if (root.has(ConfigKeys.KEY_RESOURCE_TIMESTAMP)) {
                sdkConfig.setResourceTimestamp(root.optLong(ConfigKeys.KEY_RESOURCE_TIMESTAMP));
            }
            if (root.has(ConfigKeys.KEY_RESOURCE_CHECKSUM)) {
                sdkConfig.setResourceChecksum(root.optString(ConfigKeys.KEY_RESOURCE_CHECKSUM));
            }

            // Each promo entry becomes a PromoItem; a missing or empty array leaves the SdkConfig
            // promo list untouched here.
            if (root.has(ConfigKeys.KEY_PROMO_ITEMS)) {
                JSONArray promoItems = root.optJSONArray(ConfigKeys.KEY_PROMO_ITEMS);
                if (promoItems != null && promoItems.length() > 0) {
                    ArrayList<PromoItem> promoList = new ArrayList<>(promoItems.length());
                    for (int i = 0; i < promoItems.length(); i++) {
                        // An element that is not a JSON object makes the cast throw, which ends
                        // resolution in the catch below.
                        JSONObject itemJson = (JSONObject) promoItems.get(i);
                        PromoItem item = new PromoItem();
                        item.key = itemJson.optString(ConfigKeys.ITEM_ID);
                        item.title = itemJson.optString(ConfigKeys.ITEM_NAME);
                        item.versionCode = itemJson.optLong(ConfigKeys.ITEM_VERSION_CODE);
                        item.versionName = itemJson.optString(ConfigKeys.ITEM_VERSION_NAME);
                        item.packageName = itemJson.optString(ConfigKeys.ITEM_APP_PACKAGE);
                        item.interval = itemJson.optLong(ConfigKeys.ITEM_INTERVAL);
                        item.channel = itemJson.optString(ConfigKeys.ITEM_CHANNEL);
                        item.imageName = itemJson.optString(ConfigKeys.ITEM_ICON_URL);
                        item.size1 = itemJson.optLong(ConfigKeys.ITEM_SIZE);
                        // The download url fills the portrait image, landscape image and url1
                        // fields alike.
                        item.portraitImage = item.landscapeImage = item.url1 = itemJson.optString(ConfigKeys.ITEM_DOWNLOAD_URL);
                        item.url = itemJson.optString(ConfigKeys.ITEM_LINK);
                        item.desc = itemJson.optString(ConfigKeys.ITEM_DESCRIPTION);
                        item.label = itemJson.optString(ConfigKeys.ITEM_LABEL);
                        item.callbackUrl = itemJson.optString(ConfigKeys.ITEM_CLICK_URL);
                        item.md51 = itemJson.optString(ConfigKeys.ITEM_CHECKSUM);
                        item.type = itemJson.optInt(ConfigKeys.ITEM_TYPE);
                        item.priority = itemJson.optInt(ConfigKeys.ITEM_PRIORITY);
                        item.region = itemJson.optString(ConfigKeys.ITEM_REGION);
                        item.weight = itemJson.optInt(ConfigKeys.ITEM_WEIGHT);
                        item.endTime = itemJson.optString(ConfigKeys.ITEM_END_TIME);
                        promoList.add(item);
                    }
                    sdkConfig.setPromoItems(promoList);
                }
            }

            // The retry limit is stored even when no delays array is present.
            if (root.has(ConfigKeys.KEY_RETRY)) {
                JSONObject retryConfig = root.optJSONObject(ConfigKeys.KEY_RETRY);
                if (retryConfig != null) {
                    int retryCount = retryConfig.optInt(ConfigKeys.KEY_RETRY_COUNT);
                    sdkConfig.setRetryLimit(retryCount);
                    if (retryConfig.has(ConfigKeys.KEY_RETRY_DELAYS)) {
                        JSONArray delaysArray = retryConfig.optJSONArray(ConfigKeys.KEY_RETRY_DELAYS);
                        if (delaysArray != null) {
                            long[] delays = new long[retryCount];
                            for (int i = 0; i < retryCount; i++) {
                                // Each delay is taken from the same index, or from the last
                                // element once the array runs out, in seconds times 1000. Example:
                                // count 3 with delays 5 and 10 gives 5000, 10000, 10000. An empty
                                // array makes getLong throw, which ends resolution in the catch
                                // below.
                                delays[i] = delaysArray.getLong(Math.min(i, delaysArray.length() - 1)) * 1000;
                            }
                            sdkConfig.setRetryDelays(delays);
                        }
                    }
                }
            }

            // Per-type request intervals are passed through as given, without unit conversion; a
            // missing entry yields 0.
            if (root.has(ConfigKeys.KEY_REQUEST_INTERVALS)) {
                JSONObject reqIntervalConfig = root.optJSONObject(ConfigKeys.KEY_REQUEST_INTERVALS);
                if (reqIntervalConfig != null) {
                    sdkConfig.setRequestInterval(AdType.BANNER, reqIntervalConfig.optLong(ConfigKeys.KEY_BANNER));
                    sdkConfig.setRequestInterval(AdType.RECTANGLE, reqIntervalConfig.optLong(ConfigKeys.KEY_RECTANGLE));
                    sdkConfig.setRequestInterval(AdType.INTERSTITIAL, reqIntervalConfig.optLong(ConfigKeys.KEY_INTERSTITIAL));
                    sdkConfig.setRequestInterval(AdType.REWARDVIDEO, reqIntervalConfig.optLong(ConfigKeys.KEY_REWARD_VIDEO));
                    sdkConfig.setRequestInterval(AdType.EXIT, reqIntervalConfig.optLong(ConfigKeys.KEY_EXIT));
                    sdkConfig.setRequestInterval(AdType.ICON, reqIntervalConfig.optLong(ConfigKeys.KEY_ICON));
                }
            }

            // The four maps are replaced only when this object is present, so a config without it
            // keeps the previous ad configs. Banner and rectangle share bannerConfigs and are told
            // apart by the type prefix of the key.
            if (root.has(ConfigKeys.KEY_AD_CONFIGS)) {
                JSONObject adItemsConfig = root.optJSONObject(ConfigKeys.KEY_AD_CONFIGS);
                if (adItemsConfig != null) {
                    bannerConfigs = new ConcurrentHashMap<>();
                    if (adItemsConfig.has(ConfigKeys.KEY_BANNER)) {
                        JSONObject bannerJson = adItemsConfig.optJSONObject(ConfigKeys.KEY_BANNER);
                        if (bannerJson != null) resolveBannerConfig(AdType.BANNER, bannerJson, affNames);
                    }
                    if (adItemsConfig.has(ConfigKeys.KEY_RECTANGLE)) {
                        JSONObject rectangleJson = adItemsConfig.optJSONObject(ConfigKeys.KEY_RECTANGLE);
                        if (rectangleJson != null) resolveBannerConfig(AdType.RECTANGLE, rectangleJson, affNames);
                    }

                    interstitialConfigs = new ConcurrentHashMap<>();
                    if (adItemsConfig.has(ConfigKeys.KEY_INTERSTITIAL)) {
                        JSONObject interstitialJson = adItemsConfig.optJSONObject(ConfigKeys.KEY_INTERSTITIAL);
                        if (interstitialJson != null) resolveInterstitialConfig(interstitialJson, affNames);
                    }

                    exitConfigs = new ConcurrentHashMap<>();
                    if (adItemsConfig.has(ConfigKeys.KEY_EXIT)) {
                        JSONObject exitJson = adItemsConfig.optJSONObject(ConfigKeys.KEY_EXIT);
                        if (exitJson != null) resolveExitConfig(exitJson, affNames);
                    }

                    videoConfigs = new ConcurrentHashMap<>();
                    if (adItemsConfig.has(ConfigKeys.KEY_REWARD_VIDEO)) {
                        JSONObject videoJson = adItemsConfig.optJSONObject(ConfigKeys.KEY_REWARD_VIDEO);
                        if (videoJson != null) resolveVideoConfig(videoJson, affNames);
                    }
                }
            }

            // Each icon entry becomes an IconItem; a missing or empty array leaves the SdkConfig
            // icon list untouched here.
            if (root.has(ConfigKeys.KEY_ICON_ITEMS)) {
                JSONArray iconItems = root.optJSONArray(ConfigKeys.KEY_ICON_ITEMS);
                if (iconItems != null && iconItems.length() > 0) {
                    ArrayList<IconItem> iconList = new ArrayList<>(iconItems.length());
                    for (int i = 0; i < iconItems.length(); i++) {
                        JSONObject itemJson = (JSONObject) iconItems.get(i);
                        IconItem icon = new IconItem();
                        icon.id = itemJson.optString(ConfigKeys.ITEM_ID);
                        icon.title = itemJson.optString(ConfigKeys.ITEM_TITLE);
                        icon.version = itemJson.optLong(ConfigKeys.ITEM_VERSION);
                        icon.packageName = itemJson.optString(ConfigKeys.ITEM_PACKAGE);
                        icon.iconUrl = itemJson.optString(ConfigKeys.ITEM_ICON_URL);
                        icon.imageUrl = itemJson.optString(ConfigKeys.ITEM_IMAGE_URL);
                        icon.size = itemJson.optLong(ConfigKeys.ITEM_SIZE);
                        icon.downloadUrl = itemJson.optString(ConfigKeys.ITEM_DOWNLOAD_URL);
                        icon.description = itemJson.optString(ConfigKeys.ITEM_DESCRIPTION);
                        icon.clickUrl = itemJson.optString(ConfigKeys.ITEM_CLICK_URL);
                        icon.checksum = itemJson.optString(ConfigKeys.ITEM_CHECKSUM);
                        icon.weight = itemJson.optInt(ConfigKeys.ITEM_WEIGHT);
                        icon.type = itemJson.optInt(ConfigKeys.ITEM_TYPE);
                        icon.maxShows = itemJson.optInt(ConfigKeys.ITEM_MAX_SHOWS);
                        icon.startTime = itemJson.optString(ConfigKeys.ITEM_START_TIME);
                        icon.endTime = itemJson.optString(ConfigKeys.ITEM_END_TIME);
                        icon.extra = itemJson.optString(ConfigKeys.ITEM_EXTRA);
                        iconList.add(icon);
                    }
                    sdkConfig.setIconItems(iconList);
                }
            }

            // Only the first element of the extra array is used.
            if (root.has(ConfigKeys.KEY_EXTRA)) {
                JSONArray extraItems = root.optJSONArray(ConfigKeys.KEY_EXTRA);
                if (extraItems != null && extraItems.length() > 0) {
                    JSONObject first = extraItems.getJSONObject(0);
                    sdkConfig.setExtraKey(first.optString(ConfigKeys.KEY_EXTRA_KEY));
                    sdkConfig.setExtraValue(first.optString(ConfigKeys.KEY_EXTRA_VALUE));
                }
            }

            // The five values are copied into static fields of aws.
            if (root.has(ConfigKeys.KEY_AWS)) {
                JSONObject awsConfig = root.optJSONObject(ConfigKeys.KEY_AWS);
                aws.bu = awsConfig.optString(ConfigKeys.KEY_AWS_BU);
                aws.pa = awsConfig.optString(ConfigKeys.KEY_AWS_PA);
                aws.k = awsConfig.optString(ConfigKeys.KEY_AWS_K);
                aws.po = awsConfig.optString(ConfigKeys.KEY_AWS_PO);
                aws.si = awsConfig.optString(ConfigKeys.KEY_AWS_SI);
            }

            // Downloads start only for a present, non-empty resource url, after the timestamp and
            // checksum above were stored.
            if (root.has(ConfigKeys.KEY_RESOURCE_URL) && !TextUtils.isEmpty(root.optString(ConfigKeys.KEY_RESOURCE_URL))) {
                ResourceDownloader.getInstance().startDownloads();
            }

        } catch (Throwable e) {
            AnalyticsTracker.getInstance().logError("OnlineConfig resolveConfig: " + e.getMessage());
        } finally {
            // Runs even after a parse error: the config is marked resolved and AdLoadManager drops
            // the adapters it considers unavailable.
            configResolved = true;
            AdLoadManager.getInstance().removeUnavailableAdapters();
        }

        // Callbacks are copied and the list cleared before calling them, so a callback that
        // registers again is kept for the next resolve instead of being called twice now.
        if (callbacks != null && !callbacks.isEmpty()) {
            ArrayList<ConfigCallback> copy = new ArrayList<>(callbacks);
            callbacks.clear();
            for (ConfigCallback cb : copy) {
                cb.onConfigReady();
            }
        }
        return affNames;
    }
    /**
     * Builds one BannerConfig per id key of the given object and stores it under the type prefix,
     * so banner and rectangle entries share one map. Banner items are not added to currentAds. Any
     * error is logged and the ids not yet reached are skipped.
     */
    private void resolveBannerConfig(AdType adType, JSONObject configMap, List<String> affNames) {
        try {
            Iterator<String> idKeys = configMap.keys();
            while (idKeys != null && idKeys.hasNext()) {
                BannerConfig bannerConfig = new BannerConfig();
                String id = idKeys.next();
                bannerConfig.setId(id);
                // With the bundled config every entry gets the same id, so entries overwrite one
                // another in the map and the last one iterated stays.
                if (usingCachedConfig) {
                    bannerConfig.setId(ConfigKeys.CACHED_CONFIG_ID);
                }
                JSONObject json = configMap.optJSONObject(id);
                // Enabled, count limit and refresh time are set only when present, keeping
                // BannerConfig's own defaults otherwise.
                if (json.has(ConfigKeys.KEY_ENABLED)) {
                    bannerConfig.setEnabled(json.optInt(ConfigKeys.KEY_ENABLED) == 1);
                }
                if (json.has(ConfigKeys.KEY_COUNT_LIMIT)) {
                    bannerConfig.setCountLimit(json.optInt(ConfigKeys.KEY_COUNT_LIMIT));
                }
                if (json.has(ConfigKeys.KEY_REFRESH_TIME)) {
                    bannerConfig.setRefreshTime(json.optInt(ConfigKeys.KEY_REFRESH_TIME));
                }
                LoadStrategy strategy = new LoadStrategy(bannerConfig.getId());
                // Strategy timeout is seconds times 1000; a missing key gives 0.
                strategy.setTimeout(json.optInt(ConfigKeys.KEY_STRATEGY_TIMEOUT) * 1000);
                bannerConfig.setStrategy(strategy);

                JSONArray networksArray = json.optJSONArray(ConfigKeys.KEY_NETWORKS);
                if (networksArray != null && networksArray.length() > 0) {
                    ArrayList<AdItem> networks = new ArrayList<>();
                    ArrayList<String> affNameList = new ArrayList<>();
                    for (int i = 0; i < networksArray.length(); i++) {
                        JSONObject networkObj = (JSONObject) networksArray.get(i);
                        String networkName = networkObj.optString(ConfigKeys.KEY_NETWORK_NAME);
                        String adId = networkObj.optString(ConfigKeys.KEY_AD_ID);
                        int timeout = networkObj.optInt(ConfigKeys.KEY_TIMEOUT);
                        String appId = networkObj.optString(ConfigKeys.KEY_APP_ID);
                        String appKey = networkObj.optString(ConfigKeys.KEY_APP_KEY);
                        String publisherId = networkObj.optString(ConfigKeys.KEY_PUBLISHER_ID);
                        String placementId = networkObj.optString(ConfigKeys.KEY_PLACEMENT_ID);
                        int requestTimeout = networkObj.optInt(ConfigKeys.KEY_REQUEST_TIMEOUT);
                        String unitId = networkObj.optString(ConfigKeys.KEY_UNIT_ID);
                        String accountId = networkObj.optString(ConfigKeys.KEY_ACCOUNT_ID);
                        String sdkVersion = networkObj.optString(ConfigKeys.KEY_SDK_VERSION);
                        String sourcePackage = networkObj.optString(ConfigKeys.KEY_SOURCE_PACKAGE);
                        String extInfo = networkObj.optString(ConfigKeys.KEY_EXT_INFO);
                        String appToken = networkObj.optString(ConfigKeys.KEY_APP_TOKEN);
                        String clientBiddingType = networkObj.optString(ConfigKeys.KEY_CLIENT_BIDDING_TYPE);

                        // affNames is shared across all resolvers and deduplicated, while
                        // affNameList covers this config only.
                        if (affNames != null && !affNames.contains(networkName)) {
                            affNames.add(networkName);
                        }
                        if (!affNameList.contains(networkName)) {
                            affNameList.add(networkName);
                        }

                        AdItem adItem = new AdItem(adType);
                        adItem.networkName = networkName;
                        adItem.adUnitId = adId;
                        // Per-network timeout in seconds becomes milliseconds, so 8 gives 8000;
                        // requestTimeout below is stored as given.
                        adItem.timeout = timeout * 1000;
                        adItem.rawConfig = networkObj.toString();
                        adItem.appKey = appKey;
                        adItem.appId = appId;
                        adItem.publisherId = publisherId;
                        adItem.placementId = placementId;
                        adItem.requestTimeout = requestTimeout;
                        adItem.unitId = unitId;
                        adItem.accountId = accountId;
                        adItem.sdkVersion = sdkVersion;
                        adItem.sourcePackage = sourcePackage;
                        adItem.extInfo = extInfo;
                        adItem.appToken = appToken;
                        adItem.clientBiddingType = clientBiddingType;
                        networks.add(adItem);
                    }
                    bannerConfig.setNetworks(networks);
                }
                // For example the string form of AdType.BANNER, an underscore and the id.
                bannerConfigs.put(adType + "_" + bannerConfig.getId(), bannerConfig);
            }
            // Banner callbacks fire after each call of this method, so they run once after the
            // banner entry and the rectangle call finds the list already empty.
            if (bannerCallbacks != null && !bannerCallbacks.isEmpty()) {
                ArrayList<BannerCallback> copy = new ArrayList<>(bannerCallbacks);
                bannerCallbacks.clear();
                for (BannerCallback cb : copy) {
                    cb.onBannerConfigReady();
                }
            }
        } catch (Throwable e) {
            AnalyticsTracker.getInstance().logError("OnlineConfig resolverBannerConfig: " + e.getMessage());
        }
    }


    /**
     * Builds one InterstitialConfig per id key with its strategy and network items, adds the items
     * to currentAds, and stores each config under the INTERSTITIAL prefix.
     */
    private void resolveInterstitialConfig(JSONObject configMap, List<String> affNames) {
        try {
            Iterator<String> idKeys = configMap.keys();
            while (idKeys != null && idKeys.hasNext()) {
                InterstitialConfig interstitialConfig = new InterstitialConfig();
                String id = idKeys.next();
                interstitialConfig.setId(id);
                if (usingCachedConfig) {
                    interstitialConfig.setId(ConfigKeys.CACHED_CONFIG_ID);
                }
                JSONObject json = configMap.optJSONObject(id);
                if (json.has(ConfigKeys.KEY_ENABLED)) {
                    interstitialConfig.setEnabled(json.optInt(ConfigKeys.KEY_ENABLED) == 1);
                }
                interstitialConfig.setChildId(json.optString(ConfigKeys.KEY_CHILD_ID));
                // Count limit defaults to -1 when missing, unlike banner, which keeps the class
                // default.
                interstitialConfig.setCountLimit(json.optInt(ConfigKeys.KEY_COUNT_LIMIT, -1));
                if (json.has(ConfigKeys.KEY_SHOW_INTERVAL)) {
                    // Show interval and first show delay are seconds times 1000; max show count
                    // and min gap below are stored as given.
                    interstitialConfig.setShowInterval(json.optInt(ConfigKeys.KEY_SHOW_INTERVAL) * 1000);
                }
                if (json.has(ConfigKeys.KEY_FIRST_SHOW_DELAY)) {
                    interstitialConfig.setFirstShowDelay(json.optInt(ConfigKeys.KEY_FIRST_SHOW_DELAY) * 1000);
                }
                if (json.has(ConfigKeys.KEY_MAX_SHOW_COUNT)) {
                    interstitialConfig.setMaxShowCount(json.optLong(ConfigKeys.KEY_MAX_SHOW_COUNT));
                }
                if (json.has(ConfigKeys.KEY_MIN_SHOW_GAP)) {
                    interstitialConfig.setMinShowGap(json.optLong(ConfigKeys.KEY_MIN_SHOW_GAP));
                }

                String displayTag = json.optString(ConfigKeys.KEY_DISPLAY_TAG);
                // Display tag and daily limit are read once per config and copied onto each of its
                // network items.
                long limitCountDaily = json.optInt(ConfigKeys.KEY_DAILY_LIMIT);

                if (json.has(ConfigKeys.KEY_PRELOAD_NEXT)) {
                    interstitialConfig.setPreloadNext(json.optInt(ConfigKeys.KEY_PRELOAD_NEXT) == 1);
                }
                LoadStrategy strategy = new LoadStrategy(interstitialConfig.getId());

                if (json.has(ConfigKeys.KEY_STRATEGY_TIMEOUT)) {
                    strategy.setTimeout(json.optInt(ConfigKeys.KEY_STRATEGY_TIMEOUT) * 1000);
                }

                // Each priority key maps to a comma-separated network list. Example: key 1 with
                // a,b and key 2 with c adds a and b at priority 1 and c at priority 2.
                if (json.has(ConfigKeys.KEY_PRIORITIES)) {
                    JSONObject channelPrioritiesJson = json.optJSONObject(ConfigKeys.KEY_PRIORITIES);
                    if (channelPrioritiesJson != null && channelPrioritiesJson.length() > 0) {
                        Iterator<String> priorityKeys = channelPrioritiesJson.keys();
                        while (priorityKeys != null && priorityKeys.hasNext()) {
                            String priorityKey = priorityKeys.next();
                            String channelsStr = channelPrioritiesJson.optString(priorityKey);
                            String[] channelArray = channelsStr.split(",");
                            for (String channel : channelArray) {
                                strategy.addNetworkPriority(channel, priorityKey);
                            }
                        }
                    }
                }
                // A missing strategy type gives 0.
                strategy.setStrategyType(json.optInt(ConfigKeys.KEY_STRATEGY_TYPE));
                interstitialConfig.setStrategy(strategy);

                JSONArray networksArray = json.optJSONArray(ConfigKeys.KEY_NETWORKS);
                if (networksArray != null && networksArray.length() > 0) {
                    ArrayList<AdItem> networks = new ArrayList<>();
                    ArrayList<String> affNameList = new ArrayList<>();

                    for (int i = 0; i < networksArray.length(); i++) {
                        JSONObject networkObj = (JSONObject) networksArray.get(i);
                        String networkName = networkObj.optString(ConfigKeys.KEY_NETWORK_NAME);
                        String adId = networkObj.optString(ConfigKeys.KEY_AD_ID);
                        String appId = networkObj.optString(ConfigKeys.KEY_APP_ID);
                        String appKey = networkObj.optString(ConfigKeys.KEY_APP_KEY);
                        int timeout = networkObj.optInt(ConfigKeys.KEY_TIMEOUT);
                        int priority = networkObj.optInt(ConfigKeys.KEY_PRIORITY);
                        String unitId = networkObj.optString(ConfigKeys.KEY_UNIT_ID);
                        String publisherId = networkObj.optString(ConfigKeys.KEY_PUBLISHER_ID);
                        String adFormat = networkObj.optString(ConfigKeys.KEY_AD_FORMAT);
                        String keywords = networkObj.optString(ConfigKeys.KEY_KEYWORDS);
                        String category = networkObj.optString(ConfigKeys.KEY_CATEGORY);
                        String placementId = networkObj.optString(ConfigKeys.KEY_PLACEMENT_ID);
                        int requestTimeout = networkObj.optInt(ConfigKeys.KEY_REQUEST_TIMEOUT);
                        String zoneId = networkObj.optString(ConfigKeys.KEY_ZONE_ID);
                        String slotId = networkObj.optString(ConfigKeys.KEY_SLOT_ID);
                        String mediationId = networkObj.optString(ConfigKeys.KEY_MEDIATION_ID);
                        String appToken = networkObj.optString(ConfigKeys.KEY_APP_TOKEN);
                        String sdkKey = networkObj.optString(ConfigKeys.KEY_SDK_KEY);
                        String accountId = networkObj.optString(ConfigKeys.KEY_ACCOUNT_ID);
                        String sdkVersion = networkObj.optString(ConfigKeys.KEY_SDK_VERSION);
                        String sourcePackage = networkObj.optString(ConfigKeys.KEY_SOURCE_PACKAGE);
                        String customData = networkObj.optString(ConfigKeys.KEY_CUSTOM_DATA);
                        String extInfo = networkObj.optString(ConfigKeys.KEY_EXT_INFO);
                        boolean isBidding = networkObj.optInt(ConfigKeys.KEY_BIDDING) == 1;
                        int sdkLogType = networkObj.optInt(ConfigKeys.KEY_SDK_LOG_TYPE);
                        int splitAdType = networkObj.optInt(ConfigKeys.KEY_SPLIT_AD_TYPE);

                        if (affNames != null && !affNames.contains(networkName)) {
                            affNames.add(networkName);
                        }
                        if (!affNameList.contains(networkName)) {
                            affNameList.add(networkName);
                        }

                        AdItem adItem = new AdItem(AdType.INTERSTITIAL);
                        adItem.networkName = networkName;
                        adItem.adUnitId = adId;
                        adItem.unitId = unitId;
                        adItem.timeout = timeout * 1000;
                        adItem.dailyLimit = limitCountDaily;
                        adItem.displayTag = displayTag;
                        adItem.rawConfig = networkObj.toString();
                        adItem.publisherId = publisherId;
                        adItem.appKey = appKey;
                        adItem.appId = appId;
                        adItem.adFormat = adFormat;
                        adItem.priority = priority;
                        adItem.keywords = keywords;
                        adItem.category = category;
                        adItem.placementId = placementId;
                        adItem.requestTimeout = requestTimeout;
                        adItem.zoneId = zoneId;
                        adItem.slotId = slotId;
                        adItem.mediationId = mediationId;
                        adItem.appToken = appToken;
                        adItem.sdkKey = sdkKey;
                        adItem.accountId = accountId;
                        // Links each item back to its config id, which is CACHED_CONFIG_ID while
                        // the bundled config is in use.
                        adItem.configId = interstitialConfig.getId();
                        adItem.sdkVersion = sdkVersion;
                        adItem.sourcePackage = sourcePackage;
                        adItem.customData = customData;
                        adItem.extInfo = extInfo;
                        adItem.isBidding = isBidding;
                        // sdkLogType is copied only when the key exists, so AdItem keeps its own
                        // default otherwise.
                        if (networkObj.has(ConfigKeys.KEY_SDK_LOG_TYPE)) {
                            adItem.sdkLogType = sdkLogType;
                        }
                        adItem.splitAdType = splitAdType;
                        networks.add(adItem);
                    }
                    interstitialConfig.setNetworks(networks);
                    currentAds.addAll(networks);
                    // With the dex flag off, this config's own network names go to notifyAffBind
                    // instead of the shared list.
                    if (!canLoadDexOpt()) {
                        notifyAffBind(affNameList);
                    }
                }
                interstitialConfigs.put(AdType.INTERSTITIAL + "_" + interstitialConfig.getId(), interstitialConfig);
            }
        } catch (Throwable e) {
            ToolLog.logException("插屏广告配置解析时发现异常", e);
            AnalyticsTracker.getInstance().logError("OnlineConfig resolveInterstitialConfig: " + e.getMessage());
        }
    }

    /**
     * Builds a single VideoConfig from the whole reward-video object, with strategy, load count,
     * limits and network items, and stores it under the REWARDVIDEO prefix.
     */
    private void resolveVideoConfig(JSONObject configJson, List<String> affNamesHolder) {
        try {
            VideoConfig videoConfig = new VideoConfig();
            // The id is the reward-video key constant itself, so the map key is the REWARDVIDEO
            // type, an underscore and that constant.
            videoConfig.setId(ConfigKeys.KEY_REWARD_VIDEO);
            if (usingCachedConfig) {
                videoConfig.setId(ConfigKeys.CACHED_CONFIG_ID);
            }
            if (configJson.has(ConfigKeys.KEY_ENABLED)) {
                videoConfig.setEnabled(configJson.optInt(ConfigKeys.KEY_ENABLED) == 1);
            }
            LoadStrategy strategy = new LoadStrategy(videoConfig.getId());
            if (configJson.has(ConfigKeys.KEY_STRATEGY_TIMEOUT)) {
                strategy.setTimeout(configJson.optInt(ConfigKeys.KEY_STRATEGY_TIMEOUT) * 1000);
            }
            // A missing parallel count gives 0.
            strategy.setParallelCount(configJson.optInt(ConfigKeys.KEY_PARALLEL_COUNT));
            if (configJson.has(ConfigKeys.KEY_PRIORITIES)) {
                JSONObject channelsObj = configJson.optJSONObject(ConfigKeys.KEY_PRIORITIES);
                if (channelsObj != null && channelsObj.length() > 0) {
                    Iterator<String> keys = channelsObj.keys();
                    while (keys != null && keys.hasNext()) {
                        String key = keys.next();
                        String channelStr = channelsObj.optString(key);
                        String[] parts = channelStr.split(",");
                        for (String part : parts) {
                            strategy.addNetworkPriority(part, key);
                        }
                    }
                }
            }
            videoConfig.setStrategy(strategy);
            videoConfig.setLoadCount(configJson.optInt(ConfigKeys.KEY_LOAD_COUNT));
            // Count limit defaults to -1 when missing.
            videoConfig.setCountLimit(configJson.optInt(ConfigKeys.KEY_COUNT_LIMIT, -1));
            // All-split defaults to true when the key is absent; otherwise only 1 enables it.
            if (configJson.has(ConfigKeys.KEY_ALL_SPLIT)) {
                videoConfig.setAllSplit(configJson.optInt(ConfigKeys.KEY_ALL_SPLIT) == 1);
            } else {
                videoConfig.setAllSplit(true);
            }
            JSONArray platformsArray = configJson.optJSONArray(ConfigKeys.KEY_NETWORKS);
            if (platformsArray != null && platformsArray.length() > 0) {
                ArrayList<AdItem> list = new ArrayList<>();
                ArrayList<String> affNames = new ArrayList<>();
                int i = 0;
                // Reads the array length on each pass and stops once the index reaches it, one
                // item per element.
                while (true) {
                    int len = platformsArray.length();
                    if (i < len) {
                        JSONObject platformObj = (JSONObject) platformsArray.get(i);
                        String networkName = platformObj.optString(ConfigKeys.KEY_NETWORK_NAME);
                        String adId = platformObj.optString(ConfigKeys.KEY_AD_ID);
                        String appId = platformObj.optString(ConfigKeys.KEY_APP_ID);
                        String keywords = platformObj.optString(ConfigKeys.KEY_KEYWORDS);
                        String unitId = platformObj.optString(ConfigKeys.KEY_UNIT_ID);
                        String zoneId = platformObj.optString(ConfigKeys.KEY_ZONE_ID);
                        String category = platformObj.optString(ConfigKeys.KEY_CATEGORY);
                        String appKey = platformObj.optString(ConfigKeys.KEY_APP_KEY);
                        String adFormat = platformObj.optString(ConfigKeys.KEY_AD_FORMAT);
                        String slotId = platformObj.optString(ConfigKeys.KEY_SLOT_ID);
                        int timeout = platformObj.optInt(ConfigKeys.KEY_TIMEOUT);
                        String placementId = platformObj.optString(ConfigKeys.KEY_PLACEMENT_ID);
                        int requestTimeout = platformObj.optInt(ConfigKeys.KEY_REQUEST_TIMEOUT);
                        String mediationId = platformObj.optString(ConfigKeys.KEY_MEDIATION_ID);
                        String appToken = platformObj.optString(ConfigKeys.KEY_APP_TOKEN);
                        String sdkKey = platformObj.optString(ConfigKeys.KEY_SDK_KEY);
                        String accountId = platformObj.optString(ConfigKeys.KEY_ACCOUNT_ID);
                        String sdkVersion = platformObj.optString(ConfigKeys.KEY_SDK_VERSION);
                        String sourcePackage = platformObj.optString(ConfigKeys.KEY_SOURCE_PACKAGE);
                        String customData = platformObj.optString(ConfigKeys.KEY_CUSTOM_DATA);
                        String extInfo = platformObj.optString(ConfigKeys.KEY_EXT_INFO);
                        String clientBiddingType = platformObj.optString(ConfigKeys.KEY_CLIENT_BIDDING_TYPE);
                        boolean isBidding = platformObj.optInt(ConfigKeys.KEY_BIDDING) == 1;
                        int sdkLogType = platformObj.optInt(ConfigKeys.KEY_SDK_LOG_TYPE);
                        int splitAdType = platformObj.optInt(ConfigKeys.KEY_SPLIT_AD_TYPE);

                        if (affNamesHolder != null && !affNamesHolder.contains(networkName)) {
                            affNamesHolder.add(networkName);
                        }
                        if (!affNames.contains(networkName)) {
                            affNames.add(networkName);
                        }

                        AdItem adItem = new AdItem(AdType.REWARDVIDEO);
                        adItem.networkName = networkName;
                        adItem.adUnitId = adId;
                        adItem.appId = appId;
                        adItem.keywords = keywords;
                        adItem.unitId = unitId;
                        adItem.zoneId = zoneId;
                        adItem.category = category;
                        adItem.appKey = appKey;
                        adItem.adFormat = adFormat;
                        adItem.slotId = slotId;
                        // Timeout in seconds becomes milliseconds.
                        adItem.timeout = timeout * 1000;
                        adItem.rawConfig = platformObj.toString();
                        adItem.mediationId = mediationId;
                        adItem.placementId = placementId;
                        adItem.requestTimeout = requestTimeout;
                        adItem.appToken = appToken;
                        adItem.sdkKey = sdkKey;
                        adItem.accountId = accountId;
                        adItem.sdkVersion = sdkVersion;
                        adItem.sourcePackage = sourcePackage;
                        adItem.customData = customData;
                        adItem.extInfo = extInfo;
                        adItem.isBidding = isBidding;
                        adItem.clientBiddingType = clientBiddingType;
                        // sdkLogType is copied only when present, keeping AdItem's default
                        // otherwise.
                        if (platformObj.has(ConfigKeys.KEY_SDK_LOG_TYPE)) {
                            adItem.sdkLogType = sdkLogType;
                        }
                        adItem.splitAdType = splitAdType;
                        list.add(adItem);
                        i++;
                    } else {
                        break;
                    }
                }
                videoConfig.setNetworks(list);
                // Video items join currentAds for comparison with previousAds.
                currentAds.addAll(list);
                // With the dex flag off, the video network names go to notifyAffBind.
                if (!canLoadDexOpt()) {
                    notifyAffBind(affNames);
                }
            }
            videoConfigs.put(AdType.REWARDVIDEO + "_" + videoConfig.getId(), videoConfig);
        } catch (Throwable e) {
            ToolLog.logException("视频广告配置解析时发现异常", e);
            AnalyticsTracker.getInstance().logError("OnlineConfig resolverVideoConfig: " + e.getMessage());
        }
    }

    /**
     * Builds a single ExitConfig; its strategy and the shared display tag, custom strategy,
     * request limit and higher-count flag are copied onto every network item.
     */
    private void resolveExitConfig(JSONObject configJson, List<String> affNamesHolder) {
        try {
            ExitConfig exitConfig = new ExitConfig();
            exitConfig.setId(ConfigKeys.KEY_EXIT);
            if (usingCachedConfig) {
                exitConfig.setId(ConfigKeys.CACHED_CONFIG_ID);
            }
            if (configJson.has(ConfigKeys.KEY_ENABLED)) {
                exitConfig.setEnabled(configJson.optInt(ConfigKeys.KEY_ENABLED) == 1);
            }
            LoadStrategy strategy = new LoadStrategy(exitConfig.getId());
            strategy.setTimeout(configJson.optInt(ConfigKeys.KEY_STRATEGY_TIMEOUT) * 1000);
            strategy.setStrategyType(configJson.optInt(ConfigKeys.KEY_STRATEGY_TYPE));
            exitConfig.setStrategy(strategy);
            String displayTag = configJson.optString(ConfigKeys.KEY_DISPLAY_TAG);
            String customStrategyStr = configJson.optString(ConfigKeys.KEY_CUSTOM_STRATEGY);
            int singleRequestLimit = configJson.optInt(ConfigKeys.KEY_SINGLE_REQUEST_LIMIT);
            // Higher-count is true only when the key is present and equals 1.
            boolean isHigherCount = configJson.has(ConfigKeys.KEY_HIGHER_COUNT) && configJson.optInt(ConfigKeys.KEY_HIGHER_COUNT) == 1;

            JSONArray platformsArray = configJson.optJSONArray(ConfigKeys.KEY_NETWORKS);
            if (platformsArray != null && platformsArray.length() > 0) {
                ArrayList<AdItem> list = new ArrayList<>();
                ArrayList<String> affNames = new ArrayList<>();
                for (int i = 0; i < platformsArray.length(); i++) {
                    JSONObject platformObj = (JSONObject) platformsArray.get(i);
                    String networkName = platformObj.optString(ConfigKeys.KEY_NETWORK_NAME);
                    // The inner network is renamed by the custom strategy: the list strategy
                    // selects the inner list network, any other value the inner single network.
                    if (networkName.equals(AdNetwork.INNER.getName())) {
                        if (customStrategyStr.equals(ConfigKeys.STRATEGY_LIST)) {
                            networkName = AdNetwork.EXIT_INNER_LIST.getName();
                        } else {
                            networkName = AdNetwork.EXIT_INNER_SINGLE.getName();
                        }
                    }
                    // The renamed network name, not the inner one, is what gets collected.
                    if (affNamesHolder != null && !affNamesHolder.contains(networkName)) {
                        affNamesHolder.add(networkName);
                    }
                    if (!affNames.contains(networkName)) {
                        affNames.add(networkName);
                    }
                    int timeout = platformObj.optInt(ConfigKeys.KEY_TIMEOUT);
                    AdItem adItem = new AdItem(AdType.EXIT);
                    adItem.networkName = networkName;
                    adItem.customStrategy = customStrategyStr;
                    adItem.timeout = timeout * 1000;
                    adItem.singleRequestLimit = singleRequestLimit;
                    adItem.higherCount = isHigherCount;
                    adItem.displayTag = displayTag;
                    adItem.rawConfig = platformObj.toString();
                    adItem.configId = exitConfig.getId();
                    list.add(adItem);
                }
                exitConfig.setNetworks(list);
                // Exit items join currentAds; unlike interstitial and video, no notifyAffBind call
                // follows.
                currentAds.addAll(list);
            }
            exitConfigs.put(AdType.EXIT + "_" + exitConfig.getId(), exitConfig);
        } catch (Throwable t) {
            ToolLog.logException("退出广告配置解析时发现异常", t);
            AnalyticsTracker.getInstance().logError("OnlineConfig resolverExitConfig: " + t.getMessage());
        }
    }


    /**
     * Lookups need the full map key, type prefix included; an unknown key returns null.
     */
    public BannerConfig getBannerConfig(String id) {
        return bannerConfigs.get(id);
    }

    public InterstitialConfig getInterstitialConfig(String id) {
        return interstitialConfigs.get(id);
    }

    public ExitConfig getExitConfig(String id) {
        return exitConfigs.get(id);
    }

    public VideoConfig getVideoConfig(String id) {
        return videoConfigs.get(id);
    }

    /**
     * Return the live lists, which the next resolve clears and refills.
     */
    public ArrayList<AdItem> getPreviousAds() { return previousAds; }
    public ArrayList<AdItem> getCurrentAds() { return currentAds; }

    /**
     * True when at least one of the four config maps has an entry.
     */
    private boolean hasAnyConfig() {
        return (bannerConfigs != null && bannerConfigs.size() > 0)
                || (interstitialConfigs != null && interstitialConfigs.size() > 0)
                || (exitConfigs != null && exitConfigs.size() > 0)
                || (videoConfigs != null && videoConfigs.size() > 0);
    }

    /**
     * Acts only when neither adsEnabled nor preloadEnabled is set: with configs present it
     * preloads now, otherwise it sets preloadPending so that preloadIfEnabled preloads once a
     * config has been resolved.
     */
    public void preloadAdsIfReady() {
        if (!adsEnabled && !preloadEnabled) {
            if (hasAnyConfig()) {
                preloadAds();
            } else {
                preloadPending = true;
            }
        }
    }


    /**
     * Reloads interstitial and video configs at most once per 300000 ms, five minutes. Example: a
     * preload at elapsed 1000 s; a resume at 1200 s is 200 s later and does nothing; a resume at
     * 1400 s is 400 s later, reloads and restarts the window.
     */
    private void reloadAds() {
        if (interstitialConfigs.size() == 0 && videoConfigs.size() == 0) return;
        if (adsEnabled || preloadEnabled) {
            // A first call with no earlier preload only starts the window, so the first reload
            // comes at least five minutes later.
            if (lastReloadTime == 0) {
                lastReloadTime = SystemClock.elapsedRealtime();
            }
            if (SystemClock.elapsedRealtime() - lastReloadTime > 300000) {
                lastReloadTime = SystemClock.elapsedRealtime();
                ReflectUtils.runAsync(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (interstitialConfigs != null && interstitialConfigs.size() > 0) {
                                for (InterstitialConfig interstitialConfig : interstitialConfigs.values()) {
                                    AdLoaderFactory.get(interstitialConfig).reload(UPAdsSdk.getContext());
                                }
                            }
                            if (videoConfigs != null && videoConfigs.size() > 0) {
                                for (VideoConfig videoConfig : videoConfigs.values()) {
                                    AdLoaderFactory.get(videoConfig).reload(UPAdsSdk.getContext());
                                }
                            }
                        } catch (Throwable e) {
                            ToolLog.logError(e.getMessage());
                            AnalyticsTracker.getInstance().logError("OnlineConfig reloadRunnable: " + e.getMessage());
                        }
                    }
                });
            }
        }
    }

    /**
     * preloadPending lets a preload asked for before any config existed go ahead once one is
     * resolved.
     */
    private void preloadIfEnabled() {
        if (adsEnabled || preloadEnabled || preloadPending) {
            preloadAds();
        }
    }


    /**
     * Preloads every interstitial, exit and video config on a background task; banner configs are
     * not preloaded here.
     */
    public void preloadAds() {
        ReflectUtils.runAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    // Setting preloadEnabled makes later preloadIfEnabled calls and the receiver
                    // preload again, and the timestamp restarts reloadAds' five-minute window.
                    preloadEnabled = true;
                    preloadPending = false;
                    lastReloadTime = SystemClock.elapsedRealtime();
                    if (interstitialConfigs != null && interstitialConfigs.size() > 0) {
                        for (InterstitialConfig interstitialConfig : interstitialConfigs.values()) {
                            AdLoaderFactory.get(interstitialConfig).preload(UPAdsSdk.getContext());
                        }
                    }
                    if (exitConfigs != null && exitConfigs.size() > 0) {
                        for (ExitConfig exitConfig : exitConfigs.values()) {
                            AdLoaderFactory.get(exitConfig).preload(UPAdsSdk.getContext());
                        }
                    }
                    if (videoConfigs != null && videoConfigs.size() > 0) {
                        for (VideoConfig videoConfig : videoConfigs.values()) {
                            AdLoaderFactory.get(videoConfig).preload(UPAdsSdk.getContext());
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    AnalyticsTracker.getInstance().logError("OnlineConfig preLoadAds: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Returns the live map, which a later resolve may replace with a new one.
     */
    public Map<String, InterstitialConfig> getInterstitialConfigs() {
        return interstitialConfigs;
    }

    /**
     * Adds the listener only if it is not already present, under the same lock the receiver uses.
     */
    public void addNetworkListener(NetworkListener listener) {
        synchronized (networkListeners) {
            if (!networkListeners.contains(listener)) {
                networkListeners.add(listener);
            }
        }
    }

    /**
     * Removing a listener that is not registered does nothing.
     */
    public void removeNetworkListener(NetworkListener listener) {
        synchronized (networkListeners) {
            if (networkListeners.contains(listener)) {
                networkListeners.remove(listener);
            }
        }
    }

    public void setEventListener(IAdSdkEventListener listener) {
        eventListener = listener;
    }

    /**
     * Fires only when a launch flag is set and a listener exists; otherwise sdkLaunchNotified
     * stays false and resolveConfig tries again when a flag turns on.
     */
    private void notifySdkLaunch(Context context) {
        if ((sdkLaunchEnabled || sdkLaunchEnabledAlt) && eventListener != null) {
            eventListener.onAdSdkLaunch(context);
            sdkLaunchNotified = true;
        }
    }

    /**
     * Each resume may reload ads, subject to the five-minute limit in reloadAds.
     */
    public void onResume() {
        reloadAds();
    }

    /**
     * Reports each name for which SdkInfo says the network is available; names reach the listener
     * only after the launch event has fired.
     */
    public void notifyAffBind(List<String> affNames) {
        if ((sdkLaunchEnabled || sdkLaunchEnabledAlt) && affNames != null && affNames.size() > 0) {
            for (String affName : affNames) {
                if (SdkInfo.isNetworkAvailable(affName)) {
                    notifyAffBindOne(affName);
                }
            }
        }
    }

    /**
     * Needs a launch flag, a fired launch event and a listener.
     */
    private void notifyAffBindOne(String affName) {
        if ((sdkLaunchEnabled || sdkLaunchEnabledAlt) && sdkLaunchNotified && eventListener != null) {
            eventListener.onAdSdkBindAff(affName);
        }
    }

    /**
     * Forwards the check only under the same gate as the bind event.
     */
    public void notifyAdCheck(Map<String, Object> params, Object result) {
        if ((sdkLaunchEnabled || sdkLaunchEnabledAlt) && sdkLaunchNotified && eventListener != null) {
            eventListener.onAdSdkCheck(params, result);
        }
    }

    /**
     * Returns null whenever the launch gate is closed.
     */
    public String getAdCheckId(String basicSign) {
        if ((sdkLaunchEnabled || sdkLaunchEnabledAlt) && sdkLaunchNotified && eventListener != null) {
            return eventListener.getAdSdkCheckId(basicSign);
        }
        return null;
    }


    // Calls the static method "c" of the class named by SDK_INIT_CLASS via reflection
    private void invokeSdkMethod() {
        // Errors are printed and swallowed, so init continues.
        try {
            ReflectionUtils.invokeMethod(null, ConfigKeys.SDK_INIT_CLASS, "c");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

}
