/*
 * Stand-in for the SuperEra ad SDK (not rebuilt here; no ad network is called). A load call marks
 * the entry loaded and reports success; showing a loaded entry plays it at once (started,
 * completed, closed) and uses it up; showing or checking an entry that is not loaded answers not
 * ready (no fill).
 */
package com.superera;

import android.app.Activity;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class SuperEraSDK {

    public static final int NO_FILL = 3;

    static final Set<String> loaded = Collections.synchronizedSet(new HashSet<String>());
    private static SuperEraRewardedVideoListener listener;

    public static void initSDK(Activity activity, String appId, String appKey) {
    }

    public static void setRewardedVideoListener(SuperEraRewardedVideoListener l) {
        listener = l;
    }

    public static void setUserID(String id) {
    }

    public static boolean hasRewardedVideo(String entry) {
        return loaded.contains("video/" + entry);
    }

    public static void loadRewardedVideo(String entry) {
        loaded.add("video/" + entry);
        listener.onRewardedVideoLoadSuccess(entry);
    }

    public static void showVideoAd(String entry) {
        if (!loaded.remove("video/" + entry)) {
            listener.onRewardedVideoPlaybackError(entry, NO_FILL, "no fill");
            return;
        }
        listener.onRewardedVideoStarted(entry);
        listener.onRewardedVideoCompleted(entry);
        listener.onRewardedVideoClosed(entry);
    }

    public static void onPause(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }
}
