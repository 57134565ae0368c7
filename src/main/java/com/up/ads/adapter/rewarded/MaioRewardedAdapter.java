/*
 * Adapts maio rewarded video zones to RewardedAdapterBase. load needs a zone id that is neither
 * empty nor "0". The first load in the process notifies loading and calls MaioAds.init with a
 * listener that belongs to that first instance and its loadListener. Every later load, in any
 * instance, skips waiting and reports success or failure at once from MaioAds.canShow for its
 * zone. The init listener forwards shown, closed, clicked and rewarded events only for the first
 * instance's current zone, and only to that instance's adListener.
 */
package com.up.ads.adapter.rewarded;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.up.ads.adapter.network.AdNetwork;
import com.up.ads.loader.AdLoadListener;
import com.up.ads.sdkcheck.SdkInfo;
import jp.maio.sdk.android.FailNotificationReason;
import jp.maio.sdk.android.MaioAds;
import jp.maio.sdk.android.MaioAdsListener;

public class MaioRewardedAdapter extends RewardedAdapterBase {
    /**
     * Static and set before MaioAds.init is called, so every later load() in any instance answers
     * at once from its zone's state.
     */
    public static boolean sdkInitialized;

    /**
     * Cast from the constructor's context; only create calls the private constructor, and it
     * rejects non-Activity contexts.
     */
    private Activity activity;
    /**
     * Read by the SDK listener's zone filters, so the first instance's later loads change which
     * zone's events it forwards.
     */
    private String placementId;

    private MaioRewardedAdapter(Context context) {
        activity = (Activity) context;
    }

    public static MaioRewardedAdapter create(Context context) {
        if (!(context instanceof Activity)) {
            return null;
        }
        return new MaioRewardedAdapter(context);
    }

    @Override
    public String getType() {
        return AdNetwork.MAIO.getName();
    }

    @Override
    public void load(final AdLoadListener loadListener) {
        if (null == config) {
            return;
        }

        // A zone id of "0" is treated the same as a missing one, and nothing is reported to
        // loadListener.
        if (TextUtils.isEmpty(config.zoneId) || config.zoneId.equals("0")) {
            return;
        }

        // Set on every load, so each instance checks and shows its own zone.
        placementId = config.zoneId;

        if (sdkInitialized) {
            if (isReady()) {
                super.notifyReady();
                if (null != loadListener) {
                    loadListener.onLoadSuccess(config.networkName + "_" + placementId);
                }
            } else if (null != loadListener) {
                // A later load whose zone is not showable yet fails at once; it does not wait for
                // onChangedCanShow.
                loadListener.onLoadFailed(config.networkName + "_" + placementId, "MaioRewardVideoAdapter failed: zone not showable");
            }
            return;
        }

        if (!sdkInitialized) {
            // The flag is set before init runs. A second load that arrives while the SDK is still
            // starting therefore gets the immediate canShow answer.
            sdkInitialized = true;
            super.notifyLoading();
            // The anonymous listener captures this instance and this call's loadListener, and
            // keeps them for the life of the SDK.
            MaioAds.init(activity, config.mediaId, new MaioAdsListener() {
                @Override
                public void onInitialized() {

                }

                @Override
                public void onChangedCanShow(String placementId, boolean newState) {
                    // Success is reported on every change to showable of this adapter's zone.
                    if (newState && MaioRewardedAdapter.this.placementId.equals(placementId)) {

                        MaioRewardedAdapter.super.notifyLoaded();

                        if (null != loadListener) {
                            // Here placementId is the callback's parameter, which equals this
                            // instance's zone after the check above.
                            loadListener.onLoadSuccess(config.networkName + "_" + placementId);
                        }
                    }
                }

                @Override
                public void onOpenAd(String placementId) {
                    // Events for other zones, or events arriving before a zone is set, are
                    // dropped.
                    if (TextUtils.isEmpty(MaioRewardedAdapter.this.placementId) ||
                            !MaioRewardedAdapter.this.placementId.equals(placementId)) {
                        return;
                    }
                    if (null != adListener) {
                        adListener.onAdShowed();
                    }
                }

                @Override
                public void onStartedAd(String placementId) {

                }

                @Override
                public void onClosedAd(String placementId) {
                    if (TextUtils.isEmpty(MaioRewardedAdapter.this.placementId) ||
                            !MaioRewardedAdapter.this.placementId.equals(placementId)) {
                        return;
                    }
                    if (null != adListener) {
                        adListener.onAdClosed();
                    }
                }

                @Override
                public void onClickedAd(String placementId) {
                    if (TextUtils.isEmpty(MaioRewardedAdapter.this.placementId) ||
                            !MaioRewardedAdapter.this.placementId.equals(placementId)) {
                        return;
                    }
                    if (null != adListener) {
                        adListener.onAdClicked();
                    }
                }

                @Override
                public void onFailed(FailNotificationReason failNotificationReason, String placementId) {
                    //广告加载失败回调
                    if (loadListener != null) {
                        // Unlike the other callbacks, failures are not filtered by zone, so any
                        // zone's failure reaches the first load's listener and reports that zone's
                        // id.
                        loadListener.onLoadFailed(config.networkName + "_" + placementId, "MaioRewardVideoAdapter failed with message: " + failNotificationReason);
                    }
                }

                @Override
                public void onFinishedAd(int playTime, boolean skipped, int duration, String placementId) {
                    if (TextUtils.isEmpty(MaioRewardedAdapter.this.placementId) ||
                            !MaioRewardedAdapter.this.placementId.equals(placementId)) {
                        return;
                    }

                    // Only an unskipped finish grants the reward; the close event is reported
                    // separately by onClosedAd.
                    if (!skipped && null != adListener) {
                        adListener.onAdRewarded();
                    }
                }
            });
        }
    }

    @Override
    public boolean isReady() {
        // Any Throwable from canShow or the SDK check leaves canShow false, so isReady reports not
        // ready instead of throwing.
        boolean canShow = false;
        try {
            if (MaioAds.canShow(placementId) && SdkInfo.isMaioAvailable()) {
                canShow = true;
            }
        } catch (Throwable t) {

        }
        return canShow;
    }

    @Override
    public void show() {
        if (isReady()) {
            markShowing();
            MaioAds.show(placementId);
        }
    }

    @Override
    public void recycleForPreload() {

    }

    @Override
    public void restoreForPreload() {

    }

    /**
     * Nothing is detached here; the init listener stays bound to the first instance.
     */
    @Override
    public void destroy() {

    }
}
