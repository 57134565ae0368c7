/*
 * Relays each SuperEra rewarded video callback to Unity after logging it, as a message named after
 * the callback with its first letter in upper case. UnityPlayerActivity registers one instance
 * with SuperEraSDK.setRewardedVideoListener in its onCreate.
 */
package com.norterex.planets.merge.evolve;

import android.support.annotation.NonNull;
import android.util.Log;

import com.superera.SuperEraRewardedVideoListener;
import com.unity3d.player.UnityPlayer;

/**
 * Forwards rewarded video events to the Unity object "CyverelYueyoo"; every Unity message carries
 * only the entry name.
 */
public class RewardedVideoListener implements SuperEraRewardedVideoListener {
    private static final String TAG = "CyverelYueyoo_rel";

    @Override
    public void onRewardedVideoLoadSuccess(@NonNull String entryName) {
        Log.i(TAG, "onRewardedVideoLoadSuccess " + "1:" + entryName);
        UnityPlayer.UnitySendMessage("CyverelYueyoo","OnRewardedVideoLoadSuccess", entryName);
    }

    @Override
    public void onRewardedVideoLoadFailure(@NonNull String entryName, int errorCode, String message) {
        // The error code and message reach only the log, labelled 2 and 3 after the entry name as
        // 1.
        Log.i(TAG, "onRewardedVideoLoadFailure " + "1:" + entryName + " , " + "2:" + errorCode + " , " + "3:" + message);
        UnityPlayer.UnitySendMessage("CyverelYueyoo","OnRewardedVideoLoadFailure", entryName);
    }

    @Override
    public void onRewardedVideoStarted(@NonNull String entryName) {
        Log.i(TAG, "onRewardedVideoStarted " + "1:" + entryName);
        UnityPlayer.UnitySendMessage("CyverelYueyoo","OnRewardedVideoStarted", entryName);
    }

    @Override
    public void onRewardedVideoPlaybackError(@NonNull String entryName, int errorCode, String message) {
        // As with a load failure, Unity gets no error details, so it can tell a playback error
        // from a load failure only by the method name.
        Log.i(TAG, "onRewardedVideoPlaybackError " + "1:" + entryName + " , " + "2:" + errorCode + " , " + "3:" + message);
        UnityPlayer.UnitySendMessage("CyverelYueyoo","OnRewardedVideoPlaybackError", entryName);
    }

    @Override
    public void onRewardedVideoClicked(@NonNull String entryName) {
        // Unlike the callbacks above, the click, close and completion logs omit the entry name.
        Log.i(TAG, "onRewardedVideoClicked");
        UnityPlayer.UnitySendMessage("CyverelYueyoo","OnRewardedVideoClicked", entryName);
    }

    @Override
    public void onRewardedVideoClosed(@NonNull String entryName) {
        Log.i(TAG, "onRewardedVideoClosed");
        UnityPlayer.UnitySendMessage("CyverelYueyoo","OnRewardedVideoClosed", entryName);
    }

    @Override
    public void onRewardedVideoCompleted(@NonNull String entryName) {
        // Sent separately from OnRewardedVideoClosed, and both carry the same entry name.
        Log.i(TAG, "onRewardedVideoCompleted");
        UnityPlayer.UnitySendMessage("CyverelYueyoo","OnRewardedVideoCompleted", entryName);
    }

}
