/*
 * Callback with no arguments, run when a banner config is ready.
 */
package com.up.ads.config;

public interface BannerCallback {
    void onBannerConfigReady();
}
