/*
 * Callback with no arguments, run once a config is ready.
 */
package com.up.ads.config;

public interface ConfigCallback {
    void onConfigReady();
}
