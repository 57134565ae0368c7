/*
 * Sets up the ad library once: stores the application context, records the app and channel ids in
 * the shared analytics params, fills in the device ids on a pool thread, then starts the online
 * config and its channel report.
 */
package com.up.ads;

import android.content.Context;

import com.up.ads.common.util.AnalyticsTracker;
import com.up.ads.common.util.ReflectUtils;
import com.up.ads.config.OnlineConfig;
import com.up.ads.core.constants.Constants;
import com.up.channel.UpAnalysis;

/**
 * Entry point of the ad library: the embedding app calls init once, with its application id and
 * channel id, before anything else.
 */
public class UPAdsSdk extends UpBaseSdk {
    public static final String KEY_ADS_ABTEST_DISENALBE = "up_ads_abtest_disable";

    private static boolean inited = false;

    public static void init(Context ctx, String appId, String channelId) {
        // Later calls return at once, even with other ids.
        if (inited) {
            return;
        }
        context = ctx.getApplicationContext();
        AnalyticsTracker.baseParams.put(Constants.KEY_APP_ID, appId);
        AnalyticsTracker.baseParams.put(Constants.KEY_CHANNEL_ID, channelId);
        ReflectUtils.runAsync(new Runnable() {
            @Override
            public void run() {
                // Filled in later, so an event sent before this task ends lacks these ids; the
                // device id is stored under both the device id and Android id keys.
                AnalyticsTracker.baseParams.put(Constants.KEY_ADVERTISING_ID, UpAnalysis.getAId(context));
                AnalyticsTracker.baseParams.put(Constants.KEY_DEVICE_ID, UpAnalysis.getDId(context));
                AnalyticsTracker.baseParams.put(Constants.KEY_ANDROID_ID, UpAnalysis.getDId(context));
            }
        });
        inited = true;
        OnlineConfig.getInstance().init();
        OnlineConfig.getInstance().reportChannelInfo();
    }

    public static boolean isInited() {
        return inited;
    }
}
