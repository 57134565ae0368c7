/*
 * Adapts Mintegral rewarded video to RewardedAdapterBase. load checks appId, apiKey and unitId,
 * then tests readiness on the UI thread. A ready handler gets its listener re-attached and success
 * reported at once. Otherwise the work moves to a background thread that notifies loading and runs
 * initAndLoad, and any Throwable there becomes onLoadFailed. initAndLoad initializes the SDK once
 * per process, creates this instance's handler lazily and starts a load. rewardVideoListener
 * reports load results to loadListener and playback events to adListener.
 */
package com.up.ads.adapter.rewarded;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.mintegral.msdk.MIntegralSDK;
import com.mintegral.msdk.out.MIntegralSDKFactory;
import com.mintegral.msdk.out.MTGRewardVideoHandler;
import com.mintegral.msdk.out.RewardVideoListener;
import com.up.ads.common.util.ReflectUtils;
import com.up.ads.loader.AdLoadListener;
import com.up.ads.sdkcheck.SdkInfo;
import com.up.ads.strings.ConfigKeys;
import com.up.ads.tool.AccessPrivacyInfoManager;

import java.util.Map;

/**
 * Mintegral 激励视频
 */
public class MintegralRewardedAdapter extends RewardedAdapterBase {
    private Activity activity;
    private MTGRewardVideoHandler rewardVideoHandler;
    /**
     * Overwritten on each load and read only when a callback fires, so results of an earlier load
     * still in flight reach the latest listener.
     */
    private AdLoadListener loadListener;

    /**
     * Static and set only after init returns normally, so a Throwable during init leaves it false
     * and the next load tries again.
     */
    public static boolean sdkInitialized;

    private MintegralRewardedAdapter(Context context) {
        activity = (Activity) context;
    }

    public static MintegralRewardedAdapter create(Context context) {
        if (!(context instanceof Activity)) {
            return null;
        }
        return new MintegralRewardedAdapter(context);
    }

    @Override
    public String getType() {
        return ConfigKeys.MINTEGRAL;
    }

    @Override
    public void load(final AdLoadListener loadListener) {
        if (config == null) {
            return;
        }

        if (TextUtils.isEmpty(config.appId) || TextUtils.isEmpty(config.apiKey) || TextUtils.isEmpty(config.unitId)) {
            // 参数不足
            return;
        }

        this.loadListener = loadListener;
        // Readiness is tested on the UI thread, while initialization and loading are handed to a
        // background thread.
        ReflectUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isReady()) {
                    MintegralRewardedAdapter.super.notifyReady();
                    // The listener is re-attached before success is reported, so later show and
                    // close events still reach this adapter.
                    rewardVideoHandler.setRewardVideoListener(rewardVideoListener);

                    if (MintegralRewardedAdapter.this.loadListener != null) {
                        MintegralRewardedAdapter.this.loadListener.onLoadSuccess(config.getKey());
                    }

                } else {
                    ReflectUtils.runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Inside the try, so a Throwable from the loading notification is
                                // also reported as a load failure.
                                MintegralRewardedAdapter.super.notifyLoading();
                                initAndLoad();
                            } catch (Throwable t) {
                                if (MintegralRewardedAdapter.this.loadListener != null) {
                                    MintegralRewardedAdapter.this.loadListener.onLoadFailed(config.getKey(), "MintegralRewardVideoAdapter failed with throwable: " + t.getMessage());
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    private void initAndLoad() {
        if (!sdkInitialized) {
            MIntegralSDK mIntegralSDK = MIntegralSDKFactory.getMIntegralSDK();
            // 设置个人信息授权
            mIntegralSDK.setUserPrivateInfoType(activity, "authority_all_info", AccessPrivacyInfoManager.isPrivacyInfoAccepted(activity) ? 1 : 0);
            // 初始化 AppId AppKey
            Map<String, String> configMap = mIntegralSDK.getMTGConfigurationMap(config.appId, config.apiKey);
            // 调用 init 全局只需要调用一次
            mIntegralSDK.init(configMap, activity.getApplicationContext());

            sdkInitialized = true;
        }

        // One handler per instance, reused by later loads until destroy drops it.
        if (rewardVideoHandler == null) {
            rewardVideoHandler = new MTGRewardVideoHandler(activity, config.unitId);
        }
        rewardVideoHandler.setRewardVideoListener(rewardVideoListener);
        rewardVideoHandler.load();
    }

    @Override
    public boolean isReady() {
        // The null check comes first, so this is false before the first initAndLoad and after
        // destroy.
        return rewardVideoHandler != null && rewardVideoHandler.isReady() && SdkInfo.isMintegralAvailable();
    }


    @Override
    public void show() {
        if (isReady()) {
            // The reward user id from the config is passed to the SDK with each show.
            rewardVideoHandler.show(config.rewardUserId);
        }
    }

    @Override
    public void recycleForPreload() {

    }

    @Override
    public void restoreForPreload() {

    }

    @Override
    public boolean isPreloadSupported() {
        // Returns true unconditionally, unlike the other adapters in this package, which do not
        // override it.
        return true;
    }

    @Override
    public void destroy() {
        if (rewardVideoHandler != null) {
            // Detached before the handler is dropped, so a late SDK callback no longer reaches
            // this adapter.
            rewardVideoHandler.setRewardVideoListener(null);
            rewardVideoHandler = null;
        }
    }

    RewardVideoListener rewardVideoListener = new RewardVideoListener() {
        @Override
        public void onLoadSuccess(String unitId) {
        }

        @Override
        public void onVideoLoadSuccess(String unitId) {
            //广告素材加载成功回调
            MintegralRewardedAdapter.super.notifyLoaded();
            //广告加载成功回调
            if (loadListener != null) {
                loadListener.onLoadSuccess(config.getKey());
            }
        }

        @Override
        public void onVideoLoadFail(String message) {
            //广告加载失败回调
            if (loadListener != null) {
                // Only the listener is told; the base adapter gets no state notification on
                // failure.
                loadListener.onLoadFailed(config.getKey(), "MintegralRewardVideoAdapter failed with message: " + message);
            }
        }

        @Override
        public void onAdShow() {

            if (null != adListener) {
                adListener.onAdShowed();
            }

        }

        @Override
        public void onShowFail(String error) {
            //广告播放失败回调
        }

        @Override
        public void onVideoAdClicked(String unitId) {
            //广告点击回调
            if (null != adListener) {
                adListener.onAdClicked();
            }
        }

        @Override
        public void onAdClose(boolean isComplete, String rewardName, float rewardAmount) {
            //广告关闭回调
            if (isComplete && null != adListener) {
                adListener.onAdRewarded();
            }
            if (null != adListener) {
                adListener.onAdClosed();
            }
        }
    };

}
