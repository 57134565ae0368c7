package com.up.ads.manager.config;

import android.content.Context;

import java.util.Map;

/**
 * Set by the host app to hear the SDK launch, the networks bound and the ad checks.
 */
public interface IAdSdkEventListener {
    void onAdSdkLaunch(Context context);

    void onAdSdkBindAff(String affName);

    void onAdSdkCheck(Map<String, Object> params, Object result);

    /**
     * Returns the check id for the given basicSign.
     */
    String getAdSdkCheckId(String basicSign);
}
