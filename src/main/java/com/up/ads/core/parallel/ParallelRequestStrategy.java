/*
 * Loads ads for one ad configuration by requesting several ad sources in parallel, then hands back
 * one loaded adapter when asked. setConfig splits the config's affs into ready groups (capped by
 * maxCount), held-back pending groups and a default group of non-positive-priority affs. A
 * FillupTask, posted by load, preload or a rewarded pollAdapter, requests the first aff of each
 * ready group plus every default aff on a background thread. The shared load listener reacts to
 * results: an error promotes a pending group, moves to the next aff of the same group and
 * schedules retries; a price is reported to a server whose reply fills serverOrder; a
 * bidding-capable load joins an auction whose winning request ids land in auctionWinners.
 * pollAdapter picks from the loaded adapters by server order, then auction winner, then aff name,
 * then config order.
 */
package com.up.ads.core.parallel;

import android.content.Context;
import android.text.TextUtils;

import com.up.ads.UPAdsSdk;
import com.up.ads.abtest.AdHttpRequests;
import com.up.ads.abtest.callback.RequestCallback;
import com.up.ads.adapter.AdAdapter;
import com.up.ads.adapter.AuctionCallback;
import com.up.ads.adapter.model.AdType;
import com.up.ads.adapter.model.AffInfo;
import com.up.ads.common.utils.AnalyticsTracker;
import com.up.ads.common.utils.NetworkUtils;
import com.up.ads.common.utils.ReflectUtils;
import com.up.ads.core.config.AdConfig;
import com.up.ads.core.config.BootConfig;
import com.up.ads.config.OnlineConfig;
import com.up.ads.loader.AdLoadListener;
import com.up.ads.loader.AdLoadManager;
import com.up.ads.core.settings.SdkConfig;
import com.up.ads.strings.ConfigKeys;
import com.up.ads.tool.ToolLog;
import com.up.channel.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParallelRequestStrategy implements RequestStrategy {
    /**
     * Static, so every instance shares one load manager; several methods re-fetch it if it is
     * found null.
     */
    private static AdLoadManager adLoadManager = AdLoadManager.getInstance();
    /**
     * Static counter of outstanding requests, shared across all instances. fillup and retries
     * raise it and load results lower it; above 10 it lengthens the pause between paced requests.
     */
    private static int pendingCount = 0;
    /**
     * Key: AffInfo
     */
    private Map<AffInfo, AffGroup> groupByAff = new HashMap<>();
    /**
     * Key: aff key
     */
    private Map<String, Integer> retryCounts = new ConcurrentHashMap<>();
    /**
     * The config's affs in config order, replaced on each setConfig; used for the waterfall stage,
     * the name stage, hasAff and the loaded count.
     */
    private ArrayList<AffInfo> affList = new ArrayList<>();
    /**
     * Groups whose first aff is requested on every fillup. This list also serves as the lock that
     * guards all group lists.
     */
    private ArrayList<AffGroup> readyGroups = new ArrayList<>();
    /**
     * Negative makes every group ready, zero makes none ready so only default affs load, and
     * positive caps the ready groups.
     */
    private int maxCount;
    /**
     * Collects the affs whose priority is not positive; all of them are requested on every fillup,
     * not just the first.
     */
    private AffGroup defaultGroup;
    /**
     * Groups beyond maxCount, held back until a first error promotes the head of the list into
     * readyGroups.
     */
    private ArrayList<AffGroup> pendingGroups = new ArrayList<>();
    private FillupTask fillupTask;
    /**
     * Aff keys in the order returned by the bidding server; this is the first stage pollAdapter
     * tries when reporting is enabled.
     */
    private ArrayList<String> serverOrder = new ArrayList<>();
    private AdLoadListener loadListener;
    private AdConfig config;
    /**
     * Written on the background thread in fillup and read on the calling thread, which is why it
     * is volatile; it drives the one-minute limit for rewarded requests.
     */
    private volatile long lastRewardRequest;
    private AuctionCallback auctionCallback;
    /**
     * Request ids already handled by collectWinner, so each id enters the auction only once.
     */
    private ArrayList<String> requestedIds = new ArrayList<>();
    /**
     * Request ids the server (or a lone bidder) chose as winners, in server order; pollAdapter's
     * auction stage matches adapters against them.
     */
    private ArrayList<String> auctionWinners = new ArrayList<>();

    /**
     * Builds the listener and task up front. The listener takes the application context from
     * UPAdsSdk, so the SDK context must be set before construction, or getApplicationContext is
     * called on null.
     */
    public ParallelRequestStrategy() {
        super();
        if (loadListener == null) {
            initLoadListener(UPAdsSdk.getContext().getApplicationContext());
        }

        if (fillupTask == null) {
            initFillupTask();
        }
    }

    /**
     * Wraps fillup in a FillupTask so its state flag reports whether a fill is in progress.
     */
    private void initFillupTask() {
        if (fillupTask == null) {
            fillupTask = new FillupTask(new Runnable() {
                @Override
                public void run() {
                    fillup(UPAdsSdk.getContext());
                }
            });
        }
    }

    @Override
    public void setConfig(AdConfig config) {
        // Acts only when a different config object arrives; passing the same object again keeps
        // all groups, retry counts and the task as they are.
        if (this.config != config) {
            this.config = config;
            // Clears under the readyGroups lock so collectReadyAffs or collectPendingAffs on
            // another thread never see lists half emptied.
            synchronized (readyGroups) {
                if (affList != null) affList.clear();
                readyGroups.clear();
                pendingGroups.clear();
                if (groupByAff != null) groupByAff.clear();
                retryCounts.clear();
            }
            defaultGroup = null;
            // A null config drops the task from the post queue and discards it; later load or
            // preload calls recreate it.
            if (this.config == null) {
                maxCount = 0;
                if (fillupTask != null) {
                    ReflectUtils.remove(fillupTask);
                    fillupTask = null;
                }
                return;
            }
            this.affList = config.getAffList();
            maxCount = config.getMaxCount();
            // Group
            HashMap<Integer, AffGroup> cached = new HashMap<>();
            ArrayList<AffGroup> list = new ArrayList<>();
            for (AffInfo aff : affList) {
                AffGroup group = groupFor(aff, cached);
                // Example: A (priority 1, group 5), B (priority 1, group 5), C (priority 0) gives
                // list [group 5 holding A then B], while C goes to defaultGroup.
                if (aff.priority > 0)
                {
                    if (!list.contains(group))
                    {
                        list.add(group);
                    }
                }
                else
                {
                    if (defaultGroup == null)
                    {
                        defaultGroup = new AffGroup();
                    }
                    defaultGroup.addAff(aff);
                    // The aff is pulled out of the group groupFor just put it in. If others still
                    // share that group, its map entry keeps pointing there, but nextAff no longer
                    // finds it.
                    group.affs.remove(aff);
                    if (group.affs.size() == 0)
                    {
                        groupByAff.remove(aff);
                    }
                }
            }
            synchronized (readyGroups) {
                if (list.size() > 0)
                {
                    // Example: maxCount 2 with five groups puts the first two in readyGroups and
                    // the other three in pendingGroups. maxCount 0 leaves both lists empty.
                    if (maxCount < 0) readyGroups.addAll(list);
                    else if (maxCount > 0 && list.size() > 0)
                    {
                        int limit = Math.min(maxCount, list.size());
                        readyGroups.addAll(list.subList(0, limit));
                        if (limit < list.size())
                        {
                            pendingGroups = new ArrayList<>(list.subList(maxCount, list.size()));
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds the aff to a new or cached group and records the mapping in groupByAff, which
     * requestAff, onError and release use later.
     */
    private AffGroup groupFor(AffInfo affInfo, Map<Integer, AffGroup> cached) {
        AffGroup group;
        if (affInfo.groupId > 0)
        {
            group = cached.get(affInfo.groupId);
            if (group == null)
            {
                group = new AffGroup();
                cached.put(affInfo.groupId, group);
            }
        }
        else group = new AffGroup();
        group.addAff(affInfo);
        groupByAff.put(affInfo, group);
        return group;
    }

    /**
     * 判断是否是探测联盟配置
     * @return boolean
     */
    private boolean isBootConfig()
    {
        // True only for a BootConfig whose type string is "boot"; such configs skip the jittered
        // preload delay and the paced requests in fillup.
        return this.config != null &&
                this.config instanceof BootConfig &&
                ((BootConfig) this.config).getType().equals("boot");
    }

    /**
     * Returns aff names, not keys, for affs with a loaded adapter, so two keys sharing one name
     * count once. It reads the config directly and needs a non-null config.
     */
    @Override
    public HashSet getLoadedAffNames() {
        ArrayList<AffInfo> affInfoList = config.getAffList();
        HashSet<String> names = new HashSet<>();
        for (AffInfo affInfo : affInfoList) {
            AdAdapter result = adLoadManager.getLoadedAd(affInfo.getKey());
            if (result != null && result.isLoaded()) {
                names.add(affInfo.affName);
            }
        }
        return names;
    }

    @Override
    public void load(Context context) {

        // Posts the fill at once. Removing first keeps a second copy from queuing; while a fill is
        // running nothing new is queued.
        ToolLog.info("ParallelRequestStrategy load is called: " + config.getName());
        // run directly
        if (fillupTask == null) initFillupTask();
        if (!fillupTask.isRunning()) {
            ReflectUtils.remove(fillupTask);
            ReflectUtils.post(fillupTask);
        }
    }

    @Override
    public void preload(Context context) {
        ToolLog.info("ParallelRequestStrategy preload is called: " + config.getName());
        // post task for delay if has
        long elapsed = System.currentTimeMillis() - UPAdsSdk.getInitTimestamp();
        long delay = Math.max(
                SdkConfig.getInstance().getTimeout(config.getAdType()) - elapsed, 0)
                + config.getLoadDelay();
        if (fillupTask == null) initFillupTask();
        if (OnlineConfig.getInstance().logEnabled && !isBootConfig()) {
            if (!fillupTask.isRunning()) {
                ReflectUtils.remove(fillupTask);
                Random random = new Random();
                // nextInt(bound) already returns 0 to bound minus 1, so the jitter is 0 to 599 ms
                // when the delay is zero and 0 to 299 ms otherwise.
                long jitter = Math.abs(random.nextInt(delay < 1 ? 600 : 300));
                // cancel sets state 2, which isRunning treats as idle; run sets 1 and then 0
                // again.
                fillupTask.cancel();
                ReflectUtils.postDelayed(fillupTask, delay + jitter);
            }
        } else {
            if (!fillupTask.isRunning()) {
                ReflectUtils.remove(fillupTask);
                fillupTask.cancel();
                ReflectUtils.postDelayed(fillupTask, delay);
            }
        }
    }

    /**
     * Tries four stages in turn and tags the pick with markSource: 4 for server order, 1 for
     * auction winner, 2 for aff name, 3 for config order. Unloaded adapters met along the way are
     * removed from the manager's map. An exception in any stage leaves that stage's pick null, so
     * later stages still run.
     */
    @Override
    public AdAdapter pollAdapter(Context context, String affType, boolean isRewarded) {
        if (adLoadManager == null) {
            adLoadManager = AdLoadManager.getInstance();
        }
        Map<String, AdAdapter> loaded = adLoadManager.getAdapters();
        AdAdapter result = null;
        try {
            if (loaded != null) {
                boolean empty;
                try {
                    // A failing isEmpty is logged and returns null; the finally block still kicks
                    // a fill for rewarded requests.
                    empty = loaded.isEmpty();
                } catch (Throwable e) {
                    AnalyticsTracker.getTracker().error(config.getName() + ": " + "ParallelRequestStrategy peek: " + e.getMessage());
                    return null;
                }
                if (!empty) {
                    AdAdapter picked = null;
                    // stage 1: reported order
                    try {
                        if (OnlineConfig.getInstance().reportEnabled) {
                            // Works on a copy because parseOrder clears and refills serverOrder
                            // from the bidding callback.
                            ArrayList<String> order = new ArrayList<>(serverOrder);
                            if (!order.isEmpty()) {
                                for (String name : order) {
                                    AdAdapter candidate = loaded.get(name);
                                    if (candidate != null) {
                                        if (!candidate.isLoaded()) loaded.remove(name);
                                        else {
                                            candidate.restoreForPreload();
                                            picked = candidate;
                                            break;
                                        }
                                    }
                                }
                            }
                            if (picked != null) picked.markSource(4);
                        }
                    } catch (Throwable e) {
                        picked = null;
                    }
                    // stage 2: auction winner
                    try {
                        // Runs under the same ad type and online flags that let onLoaded start an
                        // auction, so winners exist only when these hold.
                        if (picked == null &&
                                ((config.getAdType().equals(AdType.REWARDVIDEO) &&
                                        OnlineConfig.getInstance().sdkLaunchEnabled &&
                                        OnlineConfig.getInstance().autoLoadReward) ||
                                 (config.getAdType().equals(AdType.INTERSTITIAL) &&
                                        OnlineConfig.getInstance().sdkLaunchEnabledAlt &&
                                        OnlineConfig.getInstance().autoLoadBanner)) &&
                                !auctionWinners.isEmpty() &&
                                auctionWinners.size() > 0) {
                            ArrayList<String> winners = new ArrayList<>(auctionWinners);
                            for (String reqId : winners) {
                                // The first winner id with a loaded adapter is picked; once
                                // something is picked, the remaining ids are left alone.
                                if (picked == null) {
                                    for (String key : loaded.keySet()) {
                                        AdAdapter candidate = loaded.get(key);
                                        if (candidate != null && candidate.getRequestId().equals(reqId)) {
                                            if (candidate.isLoaded()) {
                                                candidate.restoreForPreload();
                                                picked = candidate;
                                            } else {
                                                // The break right after this removal keeps the
                                                // key-set loop from going on over the changed map.
                                                loaded.remove(key);
                                            }
                                            break;
                                        }
                                    }
                                }
                                // A winner id with no loaded adapter is dropped from both id lists
                                // so it is not matched again on later polls.
                                if (picked == null) {
                                    if (!requestedIds.isEmpty()) {
                                        requestedIds.remove(reqId);
                                    }
                                    if (!auctionWinners.isEmpty()) {
                                        auctionWinners.remove(reqId);
                                    }
                                }
                            }
                            if (picked != null) picked.markSource(1);
                        }
                    } catch (Throwable e) {
                        picked = null;
                    }
                    // stage 3: by affName
                    if (picked == null && affType != null) {
                        try {
                            ArrayList<AffInfo> pickedAffs = new ArrayList<>();
                            if (affList != null) {
                                ArrayList<AffInfo> cachedAffs = new ArrayList<>(affList);
                                if (!cachedAffs.isEmpty()) {
                                    for (AffInfo a : cachedAffs) {
                                        if (a.affName.equals(affType)) {
                                            pickedAffs.add(a);
                                        }
                                    }
                                }
                            }
                            if (!pickedAffs.isEmpty()) {
                                for (AffInfo a : pickedAffs) {
                                    String key = a.getKey();
                                    AdAdapter candidate = loaded.get(key);
                                    if (candidate != null && candidate.isLoaded()) {
                                        candidate.restoreForPreload();
                                        picked = candidate;
                                        break;
                                    } else {
                                        // A missing or unloaded candidate is removed and the next
                                        // aff with the same name is tried.
                                        loaded.remove(key);
                                    }
                                }
                            }
                            if (picked != null) picked.markSource(2);
                        } catch (Throwable e) {
                            picked = null;
                        }
                    }
                    // stage 4: waterfall
                    try {
                        // Falls back to the first loaded adapter in config order.
                        if (picked == null) {
                            if (affList != null) {
                                ArrayList<AffInfo> all = new ArrayList<>(affList);
                                if (!all.isEmpty()) {
                                    for (AffInfo aff : all) {
                                        String key = aff.getKey();
                                        AdAdapter candidate = loaded.get(key);
                                        if (candidate != null) {
                                            if (!candidate.isLoaded()) loaded.remove(key);
                                            else {
                                                candidate.restoreForPreload();
                                                picked = candidate;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            if (picked != null) picked.markSource(3);
                        }
                        // result is set only here, so an exception in this stage makes pollAdapter
                        // return null even if an earlier stage picked something.
                        result = picked;
                    } catch (Throwable e) {
                    }
                }
            }
        } finally {
            // After a rewarded poll, a fill is posted at once so a replacement starts loading;
            // fillup still limits rewarded requests to one per minute.
            if (isRewarded) {
                if (fillupTask == null) initFillupTask();
                if (!fillupTask.isRunning()) {
                    ReflectUtils.remove(fillupTask);
                    ReflectUtils.post(fillupTask);
                }
            }
        }
        return result;
    }

    /**
     * Matches by key against the current affList, so the listener ignores results for affs no
     * longer in the config.
     */
    private boolean hasAff(String key) {
        if (affList != null) {
            for (AffInfo affInfo : affList) {
                if (affInfo.getKey().equals(key)) return true;
            }
        }
        return false;
    }

    /**
     * Collect all first ready aff from groups
     * @return ArrayList<AffInfo>
     */
    private ArrayList<AffInfo> collectReadyAffs() {
        // Example: ready groups [A, B] and [C] with default affs [D, E] give [A, C, D, E]. Later
        // affs of a group, such as B, are only requested through the error fallback. An aff
        // already collected from another group is not added twice.
        synchronized (readyGroups) {
            ArrayList<AffInfo> list = new ArrayList<>();
            for (AffGroup group : readyGroups) {
                AffInfo aff = group.nextAff(null);
                if (aff != null && !list.contains(aff)) {
                    list.add(aff);
                }
            }
            if (defaultGroup != null) list.addAll(defaultGroup.affs);
            return list;
        }
    }

    /**
     * Gathers the requested-and-not-released affs of the ready groups only; the default group's
     * pending list is not read. onPrice reports these affs to the server.
     */
    private ArrayList<AffInfo> collectPendingAffs() {
        synchronized (readyGroups) {
            ArrayList<AffInfo> list = new ArrayList<>();
            for (AffGroup group : readyGroups) {
                if (group.pending.size() > 0) {
                    list.addAll(group.pending);
                }
            }
            return list;
        }
    }

    /**
     * Network and wifi checks run on the calling thread; the requests themselves run on a
     * background executor.
     */
    private void fillup(Context context) {
        if (context == null) return;
        try {
            if (!Util.isNetworkAvailable(context)) return;
            String net = NetworkUtils.getNetworkType(UPAdsSdk.getContext());
            if (config.isWifiOnly() && !net.equals(ConfigKeys.WIFI)) return;
            boolean isRewarded = config.getAdType().equals(AdType.REWARDVIDEO);
            // 激励视频一分钟内只请求一次
            if (isRewarded && (System.currentTimeMillis() - lastRewardRequest <= 60 * 1000)) return;
            ReflectUtils.execute(new Runnable() {
                @Override
                public void run() {
                    ArrayList<AffInfo> availAffs = collectReadyAffs();
                    if (availAffs != null && !availAffs.isEmpty()) {
                        ToolLog.info(config.getName() + ": " + "开始请求联盟广告，位于加载队列中的联盟数: " + availAffs.size());
                        // The timestamp is set only when at least one aff was collected, so an
                        // empty fill does not start the one-minute wait.
                        lastRewardRequest = System.currentTimeMillis();
                        int index = 0;
                        for (AffInfo aff : availAffs) {
                            requestAff(context, aff);
                            // Paced path: after each request the executor thread sleeps 600 ms
                            // plus 100 ms per earlier request in this fill, plus more once the
                            // shared count passes 10. Example: third request (index 2) with
                            // pendingCount 15 adds 0.2 + 5 / 5.0 = 1.2 s, so it sleeps 800 + 1200
                            // = 2000 ms.
                            if (OnlineConfig.getInstance().logEnabled && !isBootConfig()) {
                                try {
                                    // 增加延迟
                                    pendingCount++;
                                    int step = 100;
                                    int base = 600;
                                    long sleepMs = base + index * step;
                                    float totalTime = 0;
                                    if (pendingCount > 10) {
                                        totalTime += 0.2f;
                                        int i = pendingCount - 10;
                                        totalTime += i / 5.0f;
                                        sleepMs += (long) (totalTime * 1000);
                                    }
                                    index++;
                                    Thread.sleep(sleepMs);
                                } catch (Throwable e) {
                                }
                            }
                        }
                    }
                }
            });
        } catch (Throwable e) {
            AnalyticsTracker.getTracker().error("ParallelRequestStrategy fillup: " + e.getMessage());
        }
    }

    /**
     * Marks the aff pending in its group before handing it to the load manager with the shared
     * listener. A missing network or any exception silently skips the request.
     */
    private void requestAff(Context context, AffInfo aff) {
        if (aff == null) return;
        try {
            if (!Util.isNetworkAvailable(context)) return;
            if (adLoadManager == null) adLoadManager = AdLoadManager.getInstance();
            AffGroup group = groupByAff.get(aff);
            if (group != null) group.addPending(aff);
            ToolLog.debug(config.getName() + ": " + "AffInfo is: " + aff);
            adLoadManager.putAdToLoad2(context, config, aff, loadListener);
        } catch (Throwable e) {
        }
    }

    /**
     * One listener serves every request this strategy makes; it captures the given context for the
     * fallback and retry requests it starts.
     */
    private void initLoadListener(Context context) {
        loadListener = new AdLoadListener<AffInfo>() {
            @Override
            public void onLoaded(AffInfo affInfo) {
                try {
                    String aff = affInfo.getKey();
                    // Results for affs dropped by a later setConfig are ignored.
                    if (!hasAff(aff)) return;
                    AdAdapter adAdapter = AdLoadManager.getInstance().getLoadedAd(aff);
                    // A success with no adapter in the manager is sent down the error path, so
                    // fallback and retry still happen.
                    if (adAdapter == null) {
                        onError(affInfo, aff + " from loaded map is null");
                        return;
                    }
                    pendingCount--;
                    ToolLog.debug(config.getName() + ": " + "LoadCallback: " + aff + " onLoaded，加载成功");
                    // Dropping the retry entry makes this aff's next failure count as a first
                    // error again.
                    retryCounts.remove(aff);
                    // auction
                    boolean canAuction = (config.getAdType().equals(AdType.REWARDVIDEO) &&
                                            OnlineConfig.getInstance().sdkLaunchEnabled &&
                                            OnlineConfig.getInstance().autoLoadReward) ||
                                         (config.getAdType().equals(AdType.INTERSTITIAL) &&
                                            OnlineConfig.getInstance().sdkLaunchEnabledAlt &&
                                            OnlineConfig.getInstance().autoLoadBanner);
                    // Only attaches the auction callback here; the auction itself goes on when the
                    // adapter reports back through it.
                    if (canAuction && adAdapter.isBiddingSupported()) {
                        startAuction(context, adAdapter);
                    }
                    // set ad key
                    adAdapter.setAdKey(adAdapter.getAdKey());
                } catch (Throwable e) {
                    AnalyticsTracker.getTracker().error("ParallelRequestStrategy loadAd onLoaded: " + e.getMessage());
                }
            }

            @Override
            public void onError(final AffInfo affInfo, final String msg) {
                // Error handling is posted rather than run inline, so it runs in order with other
                // posted work such as release.
                ReflectUtils.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String aff = affInfo.getKey();
                            if (!hasAff(aff)) return;
                            // The guarded decrement keeps the shared counter from going below zero
                            // on errors.
                            if (pendingCount > 0) pendingCount--;
                            // True when the aff has no retry entry or an entry of 0. Retries and
                            // in-group fallbacks store 1 or more, so only a first failure can
                            // promote a pending group.
                            boolean isFirstError = retryCounts.containsKey(aff) ?
                                    retryCounts.get(aff) == 0 : true;
                            // 将等待中的分组补入加载队列
                            if (maxCount > 0 && isFirstError && pendingGroups != null && !pendingGroups.isEmpty()) {
                                int count = 0;
                                // get loaded count
                                if (affList != null) {
                                    ArrayList<AffInfo> affInfoList = new ArrayList<>(affList);
                                    if (!affInfoList.isEmpty()) {
                                        Map<String, AdAdapter> loadedAds = adLoadManager.getAdapters();
                                        for (AffInfo l : affInfoList) {
                                            AdAdapter loadedAd = loadedAds.get(l.getKey());
                                            if (loadedAd != null) {
                                                if (loadedAd.isLoaded()) count++;
                                            }
                                        }
                                    }
                                }
                                AffGroup pendingGroup = pendingGroups.get(0);
                                if (count < maxCount && pendingGroup != null) {
                                    AffInfo nextAff = pendingGroup.nextAff(null);
                                    // Added under the readyGroups lock that the collect methods use.
                                    synchronized (readyGroups) { readyGroups.add(pendingGroup); }
                                    pendingGroups.remove(0);
                                    if (nextAff != null) {
                                        ReflectUtils.execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                requestAff(context, nextAff);
                                            }
                                        });
                                    }
                                }
                            }
                            // 同组内换下一个联盟加载
                            AffGroup group = groupByAff.get(affInfo);
                            // Tries the aff after the failed one in the same group, unless some
                            // aff of the group has already loaded. Storing 1 for that next key
                            // means it is requested this way only once, and its later errors do
                            // not count as first errors.
                            if (group != null && group.affs.size() > 0) {
                                boolean hasLoaded = false;
                                Map<String, AdAdapter> loaded = adLoadManager.getAdapters();
                                for (AffInfo a : group.affs) {
                                    AdAdapter adAdapter = loaded.get(a.getKey());
                                    if (adAdapter != null && adAdapter.isLoaded()) {
                                        hasLoaded = true;
                                        break;
                                    }
                                }
                                AffInfo nextAff = group.nextAff(affInfo);
                                if (!hasLoaded && nextAff != null) {
                                    String nextKey = nextAff.getKey();
                                    if (!retryCounts.containsKey(nextKey)) {
                                        retryCounts.put(nextKey, 1);
                                        ReflectUtils.execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                requestAff(context, nextAff);
                                            }
                                        });
                                    }
                                }
                            }
                            // An error with the message adapter_factory_return_null skips
                            // retrying; every other error goes through scheduleRetry's limit
                            // check.
                            if (!msg.equals("adapter_factory_return_null")) scheduleRetry(context, affInfo);
                        } catch (Throwable e) {
                            AnalyticsTracker.getTracker().error("ParallelRequestStrategy loadAd onError: " + e.getMessage());
                        }
                    }
                });
            }

            // Only with reporting enabled: after the preload delay, sends the ready groups'
            // pending affs, each with weight, loaded flag and price, to the bidding server. The
            // server's reply becomes serverOrder.
            @Override
            public void onPrice(final AffInfo affInfo, final double price) {
                if (OnlineConfig.getInstance().reportEnabled) {
                    long delay = SdkConfig.getInstance().getPreloadDelay();
                    ReflectUtils.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (adLoadManager == null) {
                                    adLoadManager = AdLoadManager.getInstance();
                                }
                                String format = "";
                                if (config.getAdType().equals(AdType.REWARDVIDEO)) format = "rewarded";
                                if (config.getAdType().equals(AdType.INTERSTITIAL)) format = ConfigKeys.FORMAT_INTERSTITIAL;
                                Map<String, AdAdapter> loadeds = adLoadManager.getAdapters();
                                ArrayList<AffInfo> contents = collectPendingAffs();
                                JSONArray item = new JSONArray();
                                for (AffInfo content : contents) {
                                    boolean hasLoaded = false;
                                    AdAdapter adapter = loadeds.get(content.getKey());
                                    if (adapter != null && adapter.isLoaded()) hasLoaded = true;
                                    // -1 marks affs without a known price; only the aff that
                                    // reported gets the price just received.
                                    double startPrice = -1;
                                    if (content.getKey().equals(affInfo.getKey())) {
                                        startPrice = price;
                                    }
                                    JSONObject inside = new JSONObject();
                                    inside.put(ConfigKeys.KEY_WEIGHT, content.weight);
                                    inside.put(ConfigKeys.KEY_LOADED, hasLoaded);
                                    inside.put(ConfigKeys.KEY_PRICE, startPrice);
                                    inside.put(ConfigKeys.KEY_AD_KEY, content.getKey());
                                    item.put(inside);
                                }
                                AdHttpRequests.newBiddingFromServer(format, item.toString(), new RequestCallback() {
                                    @Override
                                    public void onSuccess(Object object) {
                                        parseOrder((String) object);
                                    }

                                    @Override
                                    public void onFailed(Exception e) {
                                        // A failed or unreadable reply marks the reporting aff's
                                        // cached ad as false.
                                        adLoadManager.updateCachedAd(affInfo.getKey(), false);
                                    }

                                    public void parseOrder(String json)
                                    {
                                        try {
                                            // Replaces the whole order with the server's list.
                                            // Only its first key gets a cache flag: true when it
                                            // is the aff that reported, false otherwise.
                                            serverOrder.clear();
                                            JSONArray jsonArray = new JSONArray(json);
                                            for (int i = 0; i < jsonArray.length(); i++) {
                                                serverOrder.add(jsonArray.getString(i));
                                            }
                                            if (serverOrder != null && !serverOrder.isEmpty()) {
                                                String adKey = serverOrder.get(0);
                                                if (adKey.equals(affInfo.getKey())) {
                                                    adLoadManager.updateCachedAd(adKey, true);
                                                } else {
                                                    adLoadManager.updateCachedAd(adKey, false);
                                                }
                                            }
                                        } catch (Throwable e) {
                                            onFailed(new Exception(e.getMessage()));
                                        }
                                    }
                                });
                            } catch (Throwable e) {
                            }
                        }
                    }, delay);
                }
            }
        };
    }

    /**
     * One callback is created lazily and shared by every bidding adapter of this strategy;
     * failures are only logged.
     */
    private void startAuction(Context context, AdAdapter adAdapter) {
        if (auctionCallback == null) {
            auctionCallback = new AuctionCallback() {
                @Override
                public void onSuccess(String requestId, AdAdapter winner) {
                    collectWinner(context, winner, requestId);
                }

                @Override
                public void onFail(String requestId, AdAdapter adapter) {
                    ToolLog.warn(config.getName() + " callAuction fail: platform: " +
                            adapter.getType() + " requestId: " + requestId);
                }
            };
        }
        adAdapter.setAuctionCallback(auctionCallback);
    }

    /**
     * Waits the auction timeout so that other adapters' auction results can arrive. It then
     * collects the request ids of loaded adapters in the config that have been seen here; with two
     * or more it asks the server, and with one that id wins outright.
     */
    private void collectWinner(Context context, AdAdapter winner, String requestId) {
        long timeout = SdkConfig.getInstance().getAuctionTimeout();
        ReflectUtils.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each request id is processed once, however many times its callback fires.
                    if (!requestedIds.contains(requestId)) {
                        requestedIds.add(requestId);
                        ArrayList<String> requestIds = new ArrayList<>();
                        for (AffInfo curInfo : config.getAffList()) {
                            AdAdapter curAdapter = adLoadManager.getLoadedAd(curInfo.getKey());
                            if (curAdapter != null && requestedIds.contains(curAdapter.getRequestId())) {
                                requestIds.add(curAdapter.getRequestId());
                            }
                        }
                        // 开始询问服务器竞价
                        if (requestIds.size() > 1) {
                            AdHttpRequests.callAuction(context, requestIds, new RequestCallback() {
                                @Override
                                public void onSuccess(Object object) {
                                    parseAuctionResult((String) object);
                                }

                                public void parseAuctionResult(String json) {
                                    try {
                                        // An empty response keeps the previous winners, while a
                                        // response whose "d" array is empty clears them.
                                        if (TextUtils.isEmpty(json)) return;
                                        JSONObject jsonObject = new JSONObject(json);
                                        JSONArray jsonArray = jsonObject.getJSONArray("d");
                                        if (jsonArray == null || jsonArray.length() == 0) {
                                            auctionWinners.clear();
                                            return;
                                        }
                                        // clear history
                                        auctionWinners.clear();
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            String curWinner = (String) jsonArray.get(i);
                                            if (!TextUtils.isEmpty(curWinner))
                                                auctionWinners.add(curWinner);
                                        }
                                    } catch (Throwable e) {
                                        // do nothing
                                    }
                                }

                                @Override
                                public void onFailed(Exception e) {
                                }
                            });
                        } else {
                            // 冠军直接审定
                            auctionWinners.add(requestId);
                        }
                    }
                } catch (Throwable e) {
                    // do nothing
                }
            }
        }, timeout);
    }

    /**
     * The attempt number comes from retryCounts, or 0 when absent, and retrying stops once it
     * reaches the retry limit. Example: with limit 3, failures at attempts 0, 1 and 2 are retried
     * and the next failure gives up. If the network is down when the delay ends, the count is not
     * advanced and no request is sent.
     */
    private void scheduleRetry(final Context context, final AffInfo affInfo) {
        final String aff = affInfo.getKey();
        int maxRetries = SdkConfig.getInstance().getRetryLimit();
        int attempt = 0;
        if (retryCounts.get(aff) != null) {
            attempt = retryCounts.get(aff);
        }
        if (attempt >= maxRetries) {
            // give up
            return;
        }
        long delayMs = SdkConfig.getInstance().getRetryDelay(attempt);
        ToolLog.debug(aff + ": " + delayMs + "ms" + "后重试");
        final int nextAttempt = attempt + 1;
        ReflectUtils.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Util.isNetworkAvailable(context)) {
                    retryCounts.put(aff, nextAttempt);
                    ToolLog.debug(aff + ": " + "重试开始");
                    ReflectUtils.execute(new Runnable() {
                        @Override
                        public void run() {
                            requestAff(context, affInfo);
                            // Each retry raises the shared counter after issuing its request.
                            pendingCount++;
                        }
                    });
                }
            }
        }, delayMs);
    }

    /**
     * Posted so it runs in order with error handling. It removes the adapter from the manager and
     * from its group's pending list, so price reports no longer include it, then drops its request
     * id from both auction lists.
     */
    @Override
    public void release(final AdAdapter adapter, final String requestId) {
        ReflectUtils.post(new Runnable() {
            @Override
            public void run() {
                if (adapter != null && adapter.getAffInfo() != null && adapter.getAffInfo().getKey() != null) {
                    AdLoadManager.getInstance().removeAd(adapter.getAffInfo().getKey());
                    AffGroup group = groupByAff.get(adapter.getAffInfo());
                    if (group != null) {
                        group.removePending(adapter.getAffInfo());
                    }
                }
                if (adapter == null || TextUtils.isEmpty(requestId)) return;
                if (!requestedIds.isEmpty()) {
                    requestedIds.remove(requestId);
                }
                if (!auctionWinners.isEmpty()) {
                    auctionWinners.remove(requestId);
                }
            }
        });
    }

    /**
     * state is 0 when idle, 1 while running and 2 after cancel; only 1 counts as running, so a
     * cancelled task can be posted again.
     */
    private class FillupTask implements Runnable {
        private Runnable task;
        int state;

        FillupTask(Runnable task) {
            this.task = task;
        }

        @Override
        public void run() {
            try {
                this.state = 1;
                task.run();
            } catch (Throwable e) {
                // The finally block resets the state even after a failure, so later posts are not
                // blocked.
                e.printStackTrace();
            } finally {
                this.state = 0;
            }
        }

        void cancel() {
            state = 2;
        }

        boolean isRunning() {
            return 1 == state;
        }
    }

    /**
     * affs keeps the group's affs in config order for nextAff; pending holds affs requested and
     * not yet released.
     */
    private class AffGroup {
        ArrayList<AffInfo> affs;
        ArrayList<AffInfo> pending;
        AffGroup() {
            affs = new ArrayList<>(1);
            pending = new ArrayList<>(1);
        }

        /**
         * A null argument returns the first aff; otherwise it returns the one after the given aff.
         * Example: for [A, B, C], nextAff(B) is C, and both nextAff(C) and an aff not in the list
         * give null.
         */
        AffInfo nextAff(AffInfo aff) {
            if (affs.size() > 0) {
                if (aff == null) return affs.get(0);
                int index = affs.indexOf(findAff(affs, aff));
                if (index >= 0 && index + 1 < affs.size()) return affs.get(index + 1);
            }
            return null;
        }

        void addAff(AffInfo aff) {
            affs.add(aff);
        }

        /**
         * Skips affs already present, matched by equals or by key, so repeated requests keep one
         * entry.
         */
        void addPending(AffInfo aff) {
            if (aff == null) return;
            if (findAff(pending, aff) == null) pending.add(aff);
        }

        void removePending(AffInfo aff) {
            if (aff == null) return;
            AffInfo hit = findAff(pending, aff);
            if (hit != null) pending.remove(hit);
        }

        /**
         * Tries equals first, then falls back to key matching. It returns the list's own instance
         * so that remove takes out that exact element.
         */
        private AffInfo findAff(ArrayList<AffInfo> affArray, AffInfo aff) {
            int idx = affArray.indexOf(aff);
            if (idx < 0) {
                for (AffInfo a : affArray) {
                    if (a.getKey().equals(aff.getKey())) return a;
                }
                return null;
            }
            return affArray.get(idx);
        }
    }
}
