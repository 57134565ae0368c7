/*
 * Keeps one MoPubInterstitial per ad unit and routes its show, click and dismiss events to
 * listeners registered per game entry. LoadInterstitial creates or reuses the cached interstitial,
 * attaches the single shared mainListener and starts loading. showTargetAdunit stamps the
 * interstitial with the game entry before showing it, and mainListener reads that stamp back to
 * pick the game's listener from cacheListenerMap. So a unit must be loaded before it can be shown,
 * and CacheListenerToMap must have run for the entry before the show for its events to be
 * delivered.
 */
package com.mopub.mobileads;

import android.app.Activity;

import com.mopub.common.util.ReflectionTarget;
import com.mopub.jlog.LManager;

import java.util.HashMap;

public class JDInterstitalManager {

    /**
     * One listener serves every cached interstitial, so it tells callers apart by the game entry
     * stored on the interstitial, not by which listener fired.
     */
    private static MoPubInterstitial.InterstitialAdListener mainListener = getListener();
    private static HashMap<String, MoPubInterstitial> cacheGameMoPubInterstitial = new HashMap<>();
    /**
     * Keyed by ad unit id; each unit keeps one interstitial that is reused across loads.
     */
    public static HashMap<String, MoPubInterstitial> cacheMap = new HashMap<>();
    /**
     * Keyed by game entry; registering the same entry again replaces its listener.
     */
    public static HashMap<String, MoPubInterstitial.InterstitialAdListener> cacheListenerMap = new HashMap<>();

    private static MoPubInterstitial.InterstitialAdListener getListener() {
        return new MoPubInterstitial.InterstitialAdListener() {
            // Load and failure events stop here; only shown, clicked and dismissed events are
            // passed on to game listeners.
            @Override
            public void onInterstitialLoaded(MoPubInterstitial interstitial) {
            }

            @Override
            public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
            }

            @Override
            public void onInterstitialShown(MoPubInterstitial interstitial) {
                // Set by showTargetAdunit; if the show did not go through it, the entry is null or
                // empty and the event is only logged.
                String gameEntry = interstitial.getCurrentTryToShowGameEntry();
                if (gameEntry != null && gameEntry.length() > 0) {
                    if (cacheListenerMap.containsKey(gameEntry)) {
                        LManager.elog("before callback onInterstitialShown listener of entry:" + gameEntry);
                        // The listener is looked up when the event fires, so a listener replaced
                        // after the show is the one that receives the event.
                        cacheListenerMap.get(gameEntry).onInterstitialShown(interstitial);
                        LManager.elog("after callback onInterstitialShown listener of entry:" + gameEntry);
                    } else {
                        LManager.elog("can't not fing onInterstitialShown listener of entry:" + gameEntry);
                    }

                } else {
                    LManager.elog("can't not fing onInterstitialShown null");
                }


            }

            @Override
            public void onInterstitialClicked(MoPubInterstitial interstitial) {
                String gameEntry = interstitial.getCurrentTryToShowGameEntry();
                if (gameEntry != null && gameEntry.length() > 0) {
                    if (cacheListenerMap.containsKey(gameEntry)) {
                        LManager.elog("before callback onInterstitialClicked listener of entry:" + gameEntry);
                        cacheListenerMap.get(gameEntry).onInterstitialClicked(interstitial);
                        LManager.elog("after callback onInterstitialClicked listener of entry:" + gameEntry);
                    } else {
                        LManager.elog("can't not find onInterstitialClicked listener of entry:" + gameEntry);
                    }

                } else {
                    LManager.elog("can't not fing onInterstitialClicked null");
                }


            }

            @Override
            public void onInterstitialDismissed(MoPubInterstitial interstitial) {
                String gameEntry = interstitial.getCurrentTryToShowGameEntry();
                if (gameEntry != null && gameEntry.length() > 0) {
                    if (cacheListenerMap.containsKey(gameEntry)) {
                        LManager.elog("before callback onInterstitialDismissed listener of entry:" + gameEntry);
                        cacheListenerMap.get(gameEntry).onInterstitialDismissed(interstitial);
                        LManager.elog("after callback onInterstitialDismissed listener of entry:" + gameEntry);
                    } else {
                        LManager.elog("can't not find onInterstitialDismissed listener of entry:" + gameEntry);
                    }

                } else {
                    LManager.elog("can't not fing onInterstitialDismissed null");
                }


            }
        };
    }

    @ReflectionTarget
    public static void LoadInterstitial(String adunit, Activity activity) {

        // The map field is public and may have been set to null, so it is recreated before use.
        if (cacheMap == null) {
            cacheMap = new HashMap<>();
        }

        MoPubInterstitial mInterstitial;

        if (cacheMap.containsKey(adunit)) {
            mInterstitial = cacheMap.get(adunit);
        } else {
            mInterstitial = new MoPubInterstitial(activity, adunit);
            mInterstitial.setInsideObject(true);
            cacheMap.put(adunit, mInterstitial);
        }
        // Reattached on every call, for cached and new interstitials alike.
        mInterstitial.setInterstitialAdListenerButNotCacheToMap(mainListener);
        mInterstitial.loadInManager();
    }


    public static boolean showTargetAdunit(String gameEntry, String adunitId) {
        // Returns false for an empty unit id or for a unit never loaded through LoadInterstitial;
        // otherwise it returns what showInManager reports.
        LManager.elog("showTargetAdunit:gameEntry:" + gameEntry + "--adunitID:" + adunitId);

        if (adunitId == null || adunitId.length() == 0) {
            return false;
        }

        if (cacheMap == null) {
            return false;
        }

        if (cacheMap.containsKey(adunitId)) {
            MoPubInterstitial interstitial = cacheMap.get(adunitId);
            if (interstitial != null) {
                // Stored before showing so the shown, clicked and dismissed callbacks for this
                // show resolve this entry; a null entry is stored too, and those callbacks then
                // only log.
                interstitial.setCurrentTryToShowGameEntry(gameEntry);
                return interstitial.showInManager();
            }
        }
        return false;
    }


    public static void CacheListenerToMap(String gameEntry , MoPubInterstitial.InterstitialAdListener listener){
        if(cacheListenerMap == null){
            cacheListenerMap = new HashMap<>();
        }
        // Null listeners and empty entries are ignored rather than stored.
        if(listener == null || gameEntry == null || gameEntry.length() == 0)
            return;

        cacheListenerMap.put(gameEntry,listener);
    }


    public static void CacheGameMoPubInterstitialToMap(String adUnitID , MoPubInterstitial inter){
        if(cacheGameMoPubInterstitial == null){
            cacheGameMoPubInterstitial = new HashMap<>();
        }
        // Same rule as CacheListenerToMap: a null interstitial or an empty unit id leaves the map
        // unchanged.
        if(inter == null || adUnitID == null || adUnitID.length() == 0)
            return;

        cacheGameMoPubInterstitial.put(adUnitID,inter);
    }

}
