/*
 * Shows one SuperEra interstitial for the entry named in the launching Intent, then closes.
 * onCreate registers the activity in CyverelFactory, builds the interstitial, attaches
 * InterstitialAdListener, and then either shows a ready ad or starts a load and finishes at once.
 * After a show, the activity stays open until the listener's dismissal callback finishes it. The
 * lifecycle methods forward pause, stop and resume to SuperEraSDK.
 */
package com.norterex.planets.merge.evolve;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.superera.SuperEraInterstitial;
import com.superera.SuperEraSDK;

public class InterstitialActivity extends Activity
{
    private static final String TAG = "CyverelYueyoo_in";

    private SuperEraInterstitial mInterstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CyverelFactory.interstitialActivity = this;
        // Null if the extra is missing; UnityPlayerActivity.startInterstitialActivity sets it
        // under this same key.
        String gameEntry = getIntent().getStringExtra("gameEntry");
        mInterstitial = new SuperEraInterstitial(this, gameEntry);
        // Attached before show or load, so the events they raise reach InterstitialAdListener.
        setLister();
        Log.i(TAG, "InterstitialActivity onCreate");
        if(hasInterstitialAvailable()){
            showInterstitial();
        }
        else {
            // Nothing else loads the ad, so it is loaded here for the game's next attempt.
            loadInterstitial();
            finish();
        }
    }

    public void setLister(){
        mInterstitial.setLister(new InterstitialAdListener());
        Log.i(TAG, "setLister");
    }

    public boolean hasInterstitialAvailable(){
        boolean available = mInterstitial.isReady();
        Log.i(TAG, "hasInterstitialAvailable:" + available);
        return available;
    }

    public void loadInterstitial(){
        mInterstitial.load();
        Log.i(TAG, "loadInterstitial");
    }

    public void showInterstitial(){
        mInterstitial.show();
        Log.i(TAG, "showInterstitial");
    }

    protected void onPause() {
        super.onPause();
        SuperEraSDK.onPause(this);
    }

    protected void onStop() {
        super.onStop();
        SuperEraSDK.onStop(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SuperEraSDK.onResume(this);
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        mInterstitial.destroy();
        // Cleared only if it still points here, so a newer instance registered since then is kept.
        if (CyverelFactory.interstitialActivity == this) {
            CyverelFactory.interstitialActivity = null;
        }
        super.onDestroy();
    }

}
