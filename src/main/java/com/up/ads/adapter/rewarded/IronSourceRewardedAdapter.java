/*
 * Adapts IronSource demand-only rewarded video to RewardedAdapterBase. load checks the config and
 * picks a placement. If the SDK was already initialized and that placement is available, it
 * reports success at once. Otherwise it marks a pending load, registers rewardedListener and, on
 * the first such load in the process, sets consent and initializes the SDK. Availability callbacks
 * then report to the last stored loadListener. Open, close and click events go to whatever
 * listener RewardedListenerHolder holds, not to this adapter's own adListener.
 */
package com.up.ads.adapter.rewarded;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener;
import com.up.ads.adapter.RewardedAdListener;
import com.up.ads.adapter.RewardedListenerHolder;
import com.up.ads.adapter.network.AdNetwork;
import com.up.ads.loader.AdLoadListener;
import com.up.ads.sdkcheck.SdkInfo;
import com.up.ads.tool.AccessPrivacyInfoManager;

/**
 * Ironsource 激励视频适配器
 */

public class IronSourceRewardedAdapter extends RewardedAdapterBase {
    /**
     * Cast from the constructor's context; create returns null for non-Activity contexts, so only
     * Activities reach this cast through it.
     */
    private Activity activity;
    /**
     * Static, so shared by every instance; it is set as soon as initISDemandOnly returns, not when
     * an availability callback arrives.
     */
    private static boolean sdkInitialized;
    /**
     * True from a waiting load until the next availability callback clears it.
     */
    private boolean loadPending = false;
    /**
     * Taken from the last load; isReady and show use whatever value that load left here.
     */
    private String placementId;
    private AdLoadListener loadListener;

    public IronSourceRewardedAdapter(Context context) {
        activity = (Activity) context;
    }

    /**
     * Callers must handle null, which is returned for any non-Activity context.
     */
    public static IronSourceRewardedAdapter create(Context context) {
        if (!(context instanceof Activity)) {
            return null;
        }
        return new IronSourceRewardedAdapter(context);
    }

    @Override
    public String getType() {
        return AdNetwork.IRONSOURCE.getName();
    }

    @Override
    public void load(final AdLoadListener loadListener) {
        if (null == config) {
            return;
        }

        if (TextUtils.isEmpty(config.appKey)) {
            // 参数不足
            return;
        }

        // An empty config placement becomes "0", so both the availability check and the reported
        // ids use "0".
        if (TextUtils.isEmpty(config.placementId)) {
            placementId = "0";
        } else {
            placementId = config.placementId;
        }

        this.loadListener = loadListener;

        // Both must hold; an initialized SDK with no ready ad still falls through to the waiting
        // path.
        if (sdkInitialized && isReady()) {
            super.notifyReady();

            //无需等待监听回调会直接获取到广告源
            if (null != loadListener) {
                // This immediate path joins the network name and placement with '_', while the
                // callback path below uses "_r_". The same placement can therefore be reported
                // under two different ids.
                loadListener.onLoadSuccess(AdNetwork.IRONSOURCE.getName() + '_' + placementId);
            }
            return;
        }

        // A load that finds no ad ready registers this instance's listener, so its result arrives
        // through the availability callback. Only the first load in the process initializes the SDK.
        loadPending = true;
        super.notifyLoading();
        // Registered before the init call, so availability callbacks fired during initialization
        // reach this listener.
        IronSource.setISDemandOnlyRewardedVideoListener(rewardedListener);
        if (!sdkInitialized) {
            // Consent is passed before init, from the privacy flag read at this moment.
            IronSource.setConsent(AccessPrivacyInfoManager.isPrivacyInfoAccepted(activity));
            IronSource.initISDemandOnly(activity, config.appKey, IronSource.AD_UNIT.REWARDED_VIDEO);

            sdkInitialized = true;
        }
    }

    @Override
    public boolean isReady() {
        return IronSource.isISDemandOnlyRewardedVideoAvailable(placementId) && SdkInfo.isIronSourceAvailable();
    }

    @Override
    public void show() {
        if (isReady()) {
            // The showing state is marked before the SDK call, even if the SDK then fails to show.
            markShowing();
            IronSource.showISDemandOnlyRewardedVideo(placementId);
        }
    }

    @Override
    public void recycleForPreload() {
    }

    @Override
    public void restoreForPreload() {
    }

    @Override
    public void setListener(RewardedAdListener listener) {
        // Stored in the holder through a static call rather than on this instance.
        RewardedListenerHolder.setListener(listener);
    }

    @Override
    public void destroy() {
        // Clears the holder itself, so any instance reading it afterwards finds no listener.
        RewardedListenerHolder.setListener(null);
    }


    ISDemandOnlyRewardedVideoListener rewardedListener = new ISDemandOnlyRewardedVideoListener() {
        @Override
        public void onRewardedVideoAdOpened(String s) {
            if (null != RewardedListenerHolder.getListener()) {
                RewardedListenerHolder.getListener().onAdShowed();
            }
        }

        @Override
        public void onRewardedVideoAdClosed(String s) {
            if (null != RewardedListenerHolder.getListener()) {
                RewardedListenerHolder.getListener().onAdClosed();
            }
        }

        @Override
        public void onRewardedVideoAvailabilityChanged(String ironSourcePlacementId, boolean available) {
            // For example, available=true for placement "0" clears loadPending, marks the base
            // loaded and reports getName() + "_r_0" as the load success.
            if (available) {
                loadPending = false;
                IronSourceRewardedAdapter.super.notifyLoaded();

                if (null != loadListener) {
                    loadListener.onLoadSuccess(AdNetwork.IRONSOURCE.getName() + "_r_" + ironSourcePlacementId);
                }
            }

            // Failure is reported only once, while a load is pending. Later changes to unavailable
            // are ignored, but every change to available reports success.
            if (loadPending && !available) {
                loadPending = false;

                if (null != loadListener) {
                    loadListener.onLoadFailed(AdNetwork.IRONSOURCE.getName() + "_r_" + ironSourcePlacementId, "IronsourceRewardVideoAdapter failed ");
                }
            }
        }

        // No listener call is made here or on reward, so the holder's listener sees only shown,
        // closed and clicked.
        @Override
        public void onRewardedVideoAdShowFailed(String s, IronSourceError ironSourceError) {

        }

        @Override
        public void onRewardedVideoAdClicked(String s, Placement placement) {
            if (null != RewardedListenerHolder.getListener()) {
                RewardedListenerHolder.getListener().onAdClicked();
            }
        }

        @Override
        public void onRewardedVideoAdRewarded(String s, Placement placement) {

        }
    };
}
