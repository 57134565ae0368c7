/*
 * Stand-in for the SuperEra ad SDK's rewarded video callback interface (not rebuilt here).
 */
package com.superera;

public interface SuperEraRewardedVideoListener {

    void onRewardedVideoLoadSuccess(String entryName);

    void onRewardedVideoLoadFailure(String entryName, int errorCode, String message);

    void onRewardedVideoStarted(String entryName);

    void onRewardedVideoPlaybackError(String entryName, int errorCode, String message);

    void onRewardedVideoClicked(String entryName);

    void onRewardedVideoClosed(String entryName);

    void onRewardedVideoCompleted(String entryName);
}
