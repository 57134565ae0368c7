/*
 * Turns each SuperEra interstitial callback into a Unity message of the same name that carries
 * only the entry name, and logs it. Dismissal also ends the ad's host activity: it finishes the
 * InterstitialActivity stored in CyverelFactory and clears that reference.
 */
package com.norterex.planets.merge.evolve;

import android.util.Log;

import com.superera.SuperEraInterstitial;
import com.unity3d.player.UnityPlayer;

/**
 * Relays interstitial events to the Unity object "CyverelYueyoo"; the method names sent must match
 * that object's script.
 */
public class InterstitialAdListener implements SuperEraInterstitial.SuperEraInterstitialAdListener {

    private static final String TAG = "CyverelYueyoo_inl";

    @Override
    public void onInterstitialLoaded(String entryName) {
        UnityPlayer.UnitySendMessage("CyverelYueyoo","OnInterstitialLoaded", entryName);
        Log.i(TAG, "OnInterstitialLoaded");
    }

    @Override
    public void onInterstitialFailed(String entryName, int errorCode, String message) {
        // errorCode and message are dropped, so Unity learns only that this entry failed.
        UnityPlayer.UnitySendMessage("CyverelYueyoo","OnInterstitialFailed", entryName);
        Log.i(TAG, "OnInterstitialFailed");
    }

    @Override
    public void onInterstitialShown(String entryName) {
        UnityPlayer.UnitySendMessage("CyverelYueyoo","OnInterstitialShown", entryName);
        Log.i(TAG, "OnInterstitialShown");
    }

    @Override
    public void onInterstitialClicked(String entryName) {
        UnityPlayer.UnitySendMessage("CyverelYueyoo","OnInterstitialClicked", entryName);
        Log.i(TAG, "OnInterstitialClicked");
    }

    @Override
    public void onInterstitialDismissed(String entryName) {
        UnityPlayer.UnitySendMessage("CyverelYueyoo","OnInterstitialDismissed", entryName);
        Log.i(TAG, "OnInterstitialDismissed");

        // Null when no interstitial activity is open or its onDestroy already cleared it; clearing
        // it here makes that later onDestroy skip its own reset.
        if (CyverelFactory.interstitialActivity != null) {
            CyverelFactory.interstitialActivity.finish();
            CyverelFactory.interstitialActivity = null;
        }
    }

}
