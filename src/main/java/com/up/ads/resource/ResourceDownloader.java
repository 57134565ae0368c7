/*
 * Downloads the resource package and the three files of each ad item named by SdkConfig through a
 * DownQueue, and checks each against its MD5. It then unzips the package into the extract
 * directory or copies an ad file into the resource directory. pendingQuests holds requests queued
 * and not yet finished, and retryQuests holds those to re-queue, both keyed by URL. startDownloads
 * must run first, since it creates the maps and the queue that the callbacks use. Failures and
 * checksum mismatches are re-queued together by one delayed task, bounded by the configured retry
 * limit.
 */
package com.up.ads.resource;

import com.up.ads.UPAdsSdk;
import com.up.ads.adapter.model.AdItem;
import com.up.ads.strings.ConfigKeys;
import com.up.ads.core.settings.SdkConfig;
import com.up.ads.tool.down.DownQueue;
import com.up.ads.tool.down.ResQuest;
import com.up.ads.tool.utils.FileReadUtil;
import com.up.ads.tool.utils.Md5Utils;
import com.up.ads.tool.utils.UnZipper;
import com.up.ads.common.util.AnalyticsTracker;
import com.up.ads.common.util.CacheStore;
import com.up.ads.common.util.ReflectUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ResourceDownloader implements DownQueue.DownCallback {


    private Map<String ,ResQuest> pendingQuests;
    /**
     * postRetryTask re-queues these without removing them; a success, reaching the limit in
     * onDownFail, or leaving the config removes them.
     */
    private Map<String ,ResQuest> retryQuests;

    /**
     * The package request; onDownSuccess compares by identity to tell it from ad files.
     */
    private ResQuest currentQuest;
    private DownQueue downQueue;

    private long lastReadyTime;
    private boolean ready;

    private int failCount;
    private int retryLimit = 1;
    private Runnable retryTask;

    private static ResourceDownloader sInstance;

    public static ResourceDownloader getInstance(){
        if(sInstance == null){
            sInstance = new ResourceDownloader();
        }
        return sInstance;
    }


    public void startDownloads() {
        SdkConfig config = SdkConfig.getInstance();
        if(config != null){

            // A waiting retry task is removed and forgotten, since the queue is rebuilt from the
            // new config below.
            if(retryTask != null){
                ReflectUtils.remove(retryTask);
                retryTask = null;
            }
            if(retryQuests == null){
                retryQuests = new HashMap<String ,ResQuest>();
            }
            Map<String,ResQuest> currentQueue = new HashMap<String ,ResQuest>();

            String resUrl = config.getResourceUrl();
            // Requests whose URL is still in the config move to currentQueue; whatever stays in
            // pendingQuests afterwards is stale and is removed from the retries and the queue.
            transferPending(currentQueue,resUrl);
            ArrayList<AdItem> items = config.getAdItems();
            if(items != null && pendingQuests != null){
                for(AdItem item : items){
                    transferPending(currentQueue,item.url1);
                    transferPending(currentQueue,item.url2);
                    transferPending(currentQueue,item.url3);
                }
            }

            if(pendingQuests != null && pendingQuests.size() > 0){
                for(String url : pendingQuests.keySet()){
                    synchronized (retryQuests){
                        retryQuests.remove(url);
                    }
                    if(downQueue != null){
                        downQueue.deleteDownResquest(url);
                    }
                }
                synchronized (pendingQuests){
                    pendingQuests.clear();
                }

            }
            if(pendingQuests == null){
                pendingQuests = new HashMap<String ,ResQuest>();
            }
            // Survivors go back into pendingQuests, where findPending can reuse the package
            // request.
            if(currentQueue.size() > 0){
                synchronized (pendingQuests){
                    pendingQuests.putAll(currentQueue);
                }
                currentQueue.clear();
            }

            if(downQueue == null){
                downQueue = new DownQueue();
            }
            //定制包下载
            ResQuest res = findPending(resUrl);
            // A package request kept from the last run is reused and restarted. Otherwise a new
            // one is created only if the URL last unpacked successfully differs from the
            // configured one, so an unchanged package is not downloaded again.
            if(res == null){
                failCount = 0;
                String lastSuccessUrl = CacheStore.getString(UPAdsSdk.getContext(), ConfigKeys.KEY_RES_URL);
                if(lastSuccessUrl == null || !lastSuccessUrl.equals(resUrl)){
                    File temp = CacheDirs.getTempDir();
                    // The temporary name carries the current time, so each attempt writes a new
                    // file.
                    File resFile = new File(temp, ConfigKeys.TMP_PREFIX+System.currentTimeMillis()+ConfigKeys.TMP_SUFFIX);
                    String md5 = config.getResourceChecksum();
                    res = createQuest(resUrl, config.getResSize(), md5, resFile.getAbsolutePath());
                    downQueue.addDownResQuest(res);
                }
            }

            currentQuest = res;
            if(currentQuest != null){
                AnalyticsTracker.getInstance().event(ConfigKeys.EVENT_DOWNLOAD_START).send();
                // downQueue.start is called with the package request before the ad files are
                // queued and the whole queue is started.
                downQueue.start(currentQuest);
            }

            if(items != null && items.size() > 0){
                for(AdItem item : items){
                    enqueueIfMissing(item.url1,item.size1,item.md51);
                    enqueueIfMissing(item.url2,item.size2,item.md52);
                    enqueueIfMissing(item.url3,item.size3,item.md53);
                }
            }

            downQueue.start();

        }
    }

    private void enqueueIfMissing(String url ,long reqSize,String md5){
        if(!CacheDirs.hasResource(url)){
            String localPath = CacheDirs.toLocalPath(url);
            File temp = CacheDirs.getTempDir();
            File urlFile = new File(temp, localPath + "tmp");
            ResQuest urlQuest = createQuest(url, reqSize, md5, urlFile.getAbsolutePath());
            downQueue.addDownResQuest(urlQuest);
        }
    }


    /**
     * Also registers the request in pendingQuests under its URL, replacing any older request for
     * the same URL.
     */
    private ResQuest createQuest(String url,long size , String md5,String target){
        ResQuest item = new ResQuest();
        item.fileSize = size;
        item.md5 = md5;
        item.processCallback = this;
        item.savepath = target;
        item.url = url;

        pendingQuests.put(url,item);

        return item;
    }

    private ResQuest findPending(String url){
        ResQuest item = null;
        if(pendingQuests != null && pendingQuests.containsKey(url)){
            item = pendingQuests.get(url);
        }
        return item;
    }

    private void transferPending(Map<String,ResQuest> to ,String url){
        ResQuest item = findPending(url);
        if(item != null){
            to.put(url,item);
            if(pendingQuests != null){
                pendingQuests.remove(url);
            }
        }
    }

    @Override
    public void onReceive(long down, long total, long speed) {

    }

    @Override
    public void onDownSuccess(final ResQuest item) {
        synchronized (pendingQuests){
            pendingQuests.remove(item.url);
        }
        synchronized (retryQuests){
            if(retryQuests.containsKey(item.url)){
                retryQuests.remove(item.url);
            }
        }

        //处理定制包
        if(currentQuest == item){

            // Only a package whose MD5 matches, or that has no expected MD5, is marked ready and
            // unzipped. The URL is cached only if unzipping succeeds, which lets startDownloads
            // skip it next time.
            AnalyticsTracker.getInstance().event(ConfigKeys.EVENT_DOWNLOAD_SUCCESS).send();
            try {
                String md5 = Md5Utils.fileMd5(item.savepath);
                if(item.md5 == null || item.md5.equals(md5)){
                    currentQuest = null;
                    lastReadyTime = System.currentTimeMillis();
                    ready = true;
                    String extractPath = CacheDirs.getExtractDir().getAbsolutePath();
                    boolean unzipped =  UnZipper.unzip(item.savepath, extractPath) == UnZipper.RESULT_SUCCESS;
                    if(unzipped){
                        CacheStore.putString(UPAdsSdk.getContext(),ConfigKeys.KEY_RES_URL,item.url);
                    }
                } else {
                    // A mismatching file is deleted and the request is left to scheduleRetry;
                    // currentQuest stays set.
                    new File(item.savepath).delete();
                    scheduleRetry(item);
                }


            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else {
            try {
                File original = new File(item.savepath);
                if(item.md5 == null || item.md5.equals(Md5Utils.fileMd5(item.savepath))){
                    // Stored at the same path getResourceFile computes, so enqueueIfMissing will
                    // skip this URL later.
                    File resFile = new File(CacheDirs.getResDir(), CacheDirs.toLocalPath(item.url));
                    FileReadUtil.copyFile(original.getAbsolutePath(), resFile.getAbsolutePath());
                    original.delete();
                } else {
                    original.delete();
                    scheduleRetry(item);
                }
            } catch (Throwable e){
                e.printStackTrace();
            }
        }

        // After a success or a checksum mismatch, retries are posted only once nothing is pending
        // any more; a failed download posts its own retry in onDownFail.
        if(pendingQuests.size() == 0 && retryQuests.size() > 0){
            postRetryTask();
        }
    }

    @Override
    public void onDownFail(Exception e, int errorCode, ResQuest item) {
        // Removing it from pendingQuests first lets onDownSuccess notice when nothing is pending.
        synchronized (pendingQuests){
            pendingQuests.remove(item.url);
        }
        AnalyticsTracker.getInstance().event(ConfigKeys.EVENT_DOWNLOAD_FAIL).send();

        // The first failure records the request and posts a retry; later failures count toward
        // the limit. A request that reaches the limit is dropped and is not retried again.
        synchronized (retryQuests){
            if(!retryQuests.containsKey(item.url)){
                retryQuests.put(item.url,item);
                postRetryTask();
            } else {
                item.retryTimes++;
                if(item.retryTimes >= SdkConfig.getInstance().getRetryLimit()){
                    retryQuests.remove(item.url);
                } else {
                    postRetryTask();
                }
            }
        }
    }

    /**
     * Increments before checking, so with a limit of 3 and a count starting at 0, the first two
     * mismatches are kept for retry and the third is not. It only records the request;
     * onDownSuccess posts the task.
     */
    private void scheduleRetry(ResQuest item){
        item.retryTimes++;
        if(item.retryTimes < SdkConfig.getInstance().getRetryLimit()){
            synchronized (retryQuests){
                if(!retryQuests.containsKey(item.url)){
                    retryQuests.put(item.url,item);
                }
            }
        }
    }

    /**
     * At most one retry task is pending. It clears retryTask when it runs so the next failure can
     * post another, and it re-adds every waiting request; it is posted with a delay of 5000 ms.
     */
    private void postRetryTask(){
        if(retryTask == null){
            retryTask = new Runnable() {
                @Override
                public void run() {
                    retryTask = null;
                    synchronized (retryQuests){
                        for(String url : retryQuests.keySet()){
                            downQueue.addDownResQuest(retryQuests.get(url));
                        }
                    }
                    downQueue.start();
                }
            };
            ReflectUtils.postDelayed(retryTask,5000L);
        }
    }
}
