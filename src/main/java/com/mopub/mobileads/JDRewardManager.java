/*
 * Relays rewarded video events from MoPubRewardedVideoManager to one game-supplied listener,
 * replacing each ad unit id with the game entry that JDAdMasterManager.getEntryFromTemReferenceMap
 * maps it to. setGameVideoListener stores the game's listener and setLoadVideoListener installs
 * the relay; since the relay reads the field at each event, the two may be called in either order,
 * but events arriving while the field is null are logged and dropped. loadRewardedVideo does no
 * loading: it answers at once from JDAdMasterManager.getSuitableToReturn, while
 * ManagerLoadRewardedVideo starts the real MoPub load.
 */
package com.mopub.mobileads;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.mopub.common.MediationSettings;
import com.mopub.common.MoPubReward;
import com.mopub.common.util.ReflectionTarget;
import com.mopub.jlog.JDAdMasterManager;
import com.mopub.jlog.LManager;

import java.util.HashSet;
import java.util.Set;

public class JDRewardManager {
    /**
     * Shared by every relayed event and replaced by each setGameVideoListener call; null is
     * accepted.
     */
    private static MoPubRewardedVideoListener gameRewardedVideoListener;

    public static void setGameVideoListener(MoPubRewardedVideoListener listener) {
        if (listener == null) {
            Log.e("LManager", "setGameVideoListener null");
        } else {
            Log.i("LManager", "setGameVideoListener not null");
        }

        gameRewardedVideoListener = listener;
    }

    public static void setLoadVideoListener() {
        Log.i("LManager", "setLoadVideoListener ");

        // Each call installs a fresh relay object as the manager's video listener.
        MoPubRewardedVideoManager.setVideoListener(new MoPubRewardedVideoListener() {
            @Override
            public void onRewardedVideoStarted(@NonNull String adUnitId) {
                try {
                    Log.i("LManager", "mopub onRewardedVideoStarted");
                    if (gameRewardedVideoListener != null) {
                        String gameEntry = JDAdMasterManager.getEntryFromTemReferenceMap(adUnitId);
                        // Both branches forward the same value; a null or empty entry only adds
                        // log lines, and the game receives it unchanged.
                        if (gameEntry == null || gameEntry.length() <= 0) {
                            LManager.ilog("onRewardedVideoStarted---gameEntry is null" + gameEntry);
                            gameRewardedVideoListener.onRewardedVideoStarted(gameEntry);
                            LManager.ilog("onRewardedVideoStarted---finish");
                        } else {
                            gameRewardedVideoListener.onRewardedVideoStarted(gameEntry);
                        }

                    } else {
                        LManager.elog("JDRewardManager---onRewardedVideoStarted---gameRewardedVideoListener is null");
                    }

                } catch (Exception e) {
                    LManager.elog("JDRewardManager---onRewardedVideoStarted---Error");
                }

            }

            @Override
            public void onRewardedVideoPlaybackError(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {
                try {
                    LManager.ilog("listener---onRewardedVideoPlaybackError");
                    if (gameRewardedVideoListener != null) {
                        String gameEntry = JDAdMasterManager.getEntryFromTemReferenceMap(adUnitId);
                        if (gameEntry == null || gameEntry.length() <= 0) {
                            LManager.ilog("onRewardedVideoPlaybackError---gameEntry is null" + gameEntry);
                            gameRewardedVideoListener.onRewardedVideoPlaybackError(gameEntry, errorCode);
                            LManager.ilog("onRewardedVideoPlaybackError---finish");
                        } else {
                            gameRewardedVideoListener.onRewardedVideoPlaybackError(gameEntry, errorCode);
                        }

                    } else {
                        LManager.elog("JDRewardManager---onRewardedVideoPlaybackError---gameRewardedVideoListener is null");
                    }

                } catch (Exception e) {
                    LManager.elog("JDRewardManager---onRewardedVideoPlaybackError---Error");
                }

            }

            @Override
            public void onRewardedVideoClicked(@NonNull String adUnitId) {

                try {
                    LManager.ilog("listener---onRewardedVideoClicked");
                    if (gameRewardedVideoListener != null) {
                        String gameEntry = JDAdMasterManager.getEntryFromTemReferenceMap(adUnitId);
                        if (gameEntry == null || gameEntry.length() <= 0) {
                            LManager.ilog("onRewardedVideoClicked---gameEntry is null" + gameEntry);
                            gameRewardedVideoListener.onRewardedVideoClicked(gameEntry);
                            LManager.ilog("onRewardedVideoClicked---finish");
                        } else {
                            gameRewardedVideoListener.onRewardedVideoClicked(gameEntry);
                        }


                    } else {
                        LManager.elog("JDRewardManager---onRewardedVideoClicked---gameRewardedVideoListener is null");
                    }

                } catch (Exception e) {
                    LManager.elog("JDRewardManager---onRewardedVideoClicked---Error");
                }
            }

            @Override
            public void onRewardedVideoClosed(@NonNull String adUnitId) {
                try {
                    LManager.ilog("listener---onRewardedVideoClosed");
                    if (gameRewardedVideoListener != null) {
                        String gameEntry = JDAdMasterManager.getEntryFromTemReferenceMap(adUnitId);
                        if (gameEntry == null || gameEntry.length() <= 0) {
                            LManager.ilog("onRewardedVideoClosed---gameEntry is null" + gameEntry);
                            gameRewardedVideoListener.onRewardedVideoClosed(gameEntry);
                            LManager.ilog("onRewardedVideoClosed---finish");
                        } else {
                            LManager.ilog("before callbace onRewardedVideoClosed---gameEntry:" + gameEntry);
                            gameRewardedVideoListener.onRewardedVideoClosed(gameEntry);
                            LManager.ilog("after callback onRewardedVideoClosed---gameEntry:" + gameEntry);
                        }
                    } else {
                        LManager.elog("JDRewardManager---onRewardedVideoClosed---gameRewardedVideoListener is null");
                    }

                    // The temporary reference for this unit is removed after every close, on the
                    // normal path and again in the catch, so it is cleared even when the game
                    // callback throws.
                    JDAdMasterManager.RemoveTemReference(adUnitId);

                } catch (Exception e) {
                    LManager.elog("JDRewardManager---onRewardedVideoClosed---Error");
                    JDAdMasterManager.RemoveTemReference(adUnitId);
                }
            }

            @Override
            public void onRewardedVideoCompleted(@NonNull Set<String> adUnitIds, @NonNull MoPubReward reward) {

                try {
                    LManager.elog("JDRewardManager---onRewardedVideoCompleted");
                    if (gameRewardedVideoListener != null) {
                        // Each unit id is mapped to its entry and empty results are dropped; the
                        // HashSet merges duplicates, so two unit ids mapped to the same entry
                        // yield a one-element set.
                        Set<String> gameUnitSet = new HashSet<>();
                        String gameEntry;
                        for (String adUnitId : adUnitIds) {
                            gameEntry = JDAdMasterManager.getEntryFromTemReferenceMap(adUnitId);
                            if (gameEntry != null && gameEntry.length() > 0) {
                                gameUnitSet.add(gameEntry);
                            }
                        }
                        MoPubReward sentToGameReward = reward;

                        // A null reward is replaced by a success reward labelled "TEST" with
                        // amount 1, so the game never receives null here.
                        if (reward == null) {
                            LManager.elog("listener---onRewardedVideoCompleted---adUnitIds reward is null and new one");
                            sentToGameReward = MoPubReward.success("TEST", 1);
                        }
                        // An empty set is logged but still forwarded to the game.
                        if (gameUnitSet.size() == 0) {
                            LManager.elog("listener---onRewardedVideoCompleted---gameEntry set is null");
                        }

                        LManager.ilog("onRewardedVideoCompleted---gameUnitSet:" + gameUnitSet.toString());
                        gameRewardedVideoListener.onRewardedVideoCompleted(gameUnitSet, sentToGameReward);
                        LManager.ilog("onRewardedVideoCompleted---call back to game success");
                    } else {
                        LManager.elog("JDRewardManager---onRewardedVideoCompleted---gameRewardedVideoListener is null");
                    }

                } catch (Exception e) {
                    LManager.elog("JDRewardManager---onRewardedVideoCompleted---Error");
                }
            }

            // MoPub's own load success and failure are not relayed; the game hears about loads
            // only through loadRewardedVideo.
            @Override
            public void onRewardedVideoLoadSuccess(@NonNull String adUnitId) {

            }

            @Override
            public void onRewardedVideoLoadFailure(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {

            }
        });

    }


    /**
     * Answers synchronously: success if getSuitableToReturn(adUnitId, "reward") gives a non-empty
     * entry, a NO_FILL failure otherwise. Unlike the relayed events, this callback carries the
     * caller's adUnitId rather than a game entry.
     */
    public static void loadRewardedVideo(
            @Nullable final String adUnitId,
            @Nullable final MoPubRewardedVideoManager.RequestParameters requestParameters,
            @Nullable final MediationSettings... mediationSettings) {
        String gameEntry = JDAdMasterManager.getSuitableToReturn(adUnitId, "reward");
        if (gameRewardedVideoListener != null) {
            if (gameEntry != null && gameEntry.length() > 0) {
                gameRewardedVideoListener.onRewardedVideoLoadSuccess(adUnitId);
            } else {
                gameRewardedVideoListener.onRewardedVideoLoadFailure(adUnitId, MoPubErrorCode.NO_FILL);

            }

        } else {
            LManager.elog("loadRewardedVideo---gameRewardedVideoListener is null");
        }
    }

    @ReflectionTarget
    public static void ManagerLoadRewardedVideo(String adUnit) {
        // Loads with null request parameters and one MediationSettings object whose only override
        // defers hashCode to the superclass.
        MoPubRewardedVideoManager.loadVideo(adUnit, null, new MediationSettings() {
            @Override
            public int hashCode() {
                return super.hashCode();
            }
        });

    }
}
