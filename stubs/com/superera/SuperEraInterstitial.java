/*
 * Stand-in for the SuperEra SDK's interstitial ad (not rebuilt here; no ad network is called).
 * load() marks the entry loaded and reports it; show() of a loaded entry reports shown then
 * dismissed and uses it up; isReady()/show() of an entry that is not loaded answer not ready.
 */
package com.superera;

import android.app.Activity;

public class SuperEraInterstitial {

    public interface SuperEraInterstitialAdListener {

        void onInterstitialLoaded(String entryName);

        void onInterstitialFailed(String entryName, int errorCode, String message);

        void onInterstitialShown(String entryName);

        void onInterstitialClicked(String entryName);

        void onInterstitialDismissed(String entryName);
    }

    private final String entry;
    private SuperEraInterstitialAdListener listener;

    public SuperEraInterstitial(Activity activity, String entry) {
        this.entry = entry;
    }

    public void setLister(SuperEraInterstitialAdListener l) {
        listener = l;
    }

    public boolean isReady() {
        return SuperEraSDK.loaded.contains("interstitial/" + entry);
    }

    public void load() {
        SuperEraSDK.loaded.add("interstitial/" + entry);
        listener.onInterstitialLoaded(entry);
    }

    public void show() {
        if (!SuperEraSDK.loaded.remove("interstitial/" + entry)) {
            listener.onInterstitialFailed(entry, SuperEraSDK.NO_FILL, "no fill");
            return;
        }
        listener.onInterstitialShown(entry);
        listener.onInterstitialDismissed(entry);
    }

    public void destroy() {
        listener = null;
    }
}
