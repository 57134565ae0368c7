/*
 * Hosts the Unity player as the main view and starts the AppsFlyer, JMData and SuperEra SDKs in
 * onCreate. Pause, resume, start, stop, destroy, memory, configuration, focus and input events are
 * passed on to the UnityPlayer. The public methods wrap SuperEra and JMData calls for the user ID,
 * rewarded video and event logging, and they launch InterstitialActivity for interstitials. A
 * static flag stops JMData from being initialised twice in one process.
 */
package com.norterex.planets.merge.evolve;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import com.appsflyer.AppsFlyerLib;
import com.seldaria.jmdata.JMData;
import com.seldaria.jmdata.config.JMConfiguration;
import com.seldaria.jmdata.id.Puid;
import com.superera.SuperEraSDK;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

public class UnityPlayerActivity extends Activity {

    private static final String AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";
    private static final String TAG = "CyverelYueyoo";
    /**
     * Created in onCreate; the lifecycle and input methods below forward to it.
     */
    protected UnityPlayer mUnityPlayer;
    /**
     * Static, so it outlives recreated instances of this activity; a later onCreate in the same
     * process skips JMData setup.
     */
    private static boolean jmDataStarted;


    public UnityPlayerActivity() {

    }

    /**
     * Create UnityPlayer, init AppsFlyerLib and SuperEraSDK
     */
    protected void onCreate(Bundle savedInstanceState) {
        // It must be requested before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.RGBX_8888);
        mUnityPlayer = new UnityPlayer(this);
        this.setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
        // AppsFlyer
        AppsFlyerLib.getInstance().init(AF_DEV_KEY, new AppsFlyerConversionUnityListener(), this.getApplicationContext());
        // The same ID is given to AppsFlyer below and to JMData as its PUID.
        String puid = Puid.getPuid(this);
        AppsFlyerLib.getInstance().setCustomerUserId(puid);
        AppsFlyerLib.getInstance().startTracking(this.getApplication());
        // JMData, once per process; the upload host comes from the jmdata.upload.host property.
        if (!jmDataStarted) {
            jmDataStarted = true;
            JMConfiguration jmConfig = JMConfiguration.init("YOUR_JMDATA_KEY", "YOUR_JMDATA_SECRET");
            jmConfig.setAnalyticsUploadHost(System.getProperty("jmdata.upload.host"));
            jmConfig.setPUID(puid);
            JMData.init(getApplicationContext(), jmConfig);
        }
        // SuperEra
        SuperEraSDK.initSDK(this, "YOUR_SUPERERA_APP_ID", "YOUR_SUPERERA_APP_KEY");
        // Recorded on every onCreate, recreations included, not only on the first launch in the
        // process.
        recordEvent("GAME_LAUNCH");
        // Registered after initSDK; from here on, SuperEra rewarded video events go through
        // RewardedVideoListener to Unity.
        SuperEraSDK.setRewardedVideoListener(new RewardedVideoListener());
    }

    /**
     * Gives the same id to SuperEra and, as a JMData global parameter, to JMData, then records
     * USER_LOGON.
     */
    public void setUserID(String id) {
        SuperEraSDK.setUserID(id);
        Log.i(TAG, "setUserID");
        // JMData
        Map<String, String> jm_param = new HashMap();
        jm_param.put(JMData.PARAM_NAME_USER_ID, id);
        JMData.setGlobalParams(jm_param);
        JMData.onEvent("USER_LOGON");
    }

    public boolean hasRewardedVideo(String gameEntry) {
        boolean available = SuperEraSDK.hasRewardedVideo(gameEntry);
        Log.i(TAG, "hasRewardedVideo:" + available);
        return available;
    }

    public void loadRewardedVideo(String gameEntry) {
        SuperEraSDK.loadRewardedVideo(gameEntry);
    }

    /**
     * runOnUiThread runs the show at once if it is already on the UI thread; from any other thread
     * it is queued, and this returns before the ad is requested.
     */
    public void showVideoAd(final String gameEntry) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SuperEraSDK.showVideoAd(gameEntry);
                Log.i(TAG, "showVideoAd_" + gameEntry);
            }

        });
    }

    public void recordEvent(String evName) {
        Log.i(TAG, "recordEvent:" + evName);
        JMData.onEvent(evName);
    }
    public void recordEvent(String evName, String param_name, String value) {
        Log.i(TAG, "recordEvent_map:" + evName);
        Map<String, String> params = new HashMap<>();
        params.put(param_name, value);

        JMData.onEvent(evName, params);
    }
    /**
     * Pairs names and values by index: param_value must be at least as long as param_name or an
     * ArrayIndexOutOfBoundsException is thrown, extra values are ignored, and a repeated name
     * keeps its last value.
     */
    public void recordEvent(String evName, String param_name[], String param_value[]) {
        Log.i(TAG, "recordEvent_map:" + evName);
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < param_name.length; i++)
            params.put(param_name[i], param_value[i]);

        JMData.onEvent(evName, params);
    }

    /**
     * The extra key must match the one InterstitialActivity reads; that activity decides whether
     * to show or only load.
     */
    public void startInterstitialActivity(String gameEntry) {
        Log.i(TAG, "startInterstitialActivity " + gameEntry);
        Intent intent = new Intent(this, InterstitialActivity.class);
        intent.putExtra("gameEntry", gameEntry);
        startActivity(intent);
    }

    /**
     * stop and start only log; the player itself is stopped and started from onStop and onStart.
     */
    public void stop(){
        Log.i(TAG, "unity stop");
    }

    public void start(){
        Log.i(TAG, "unity start");
    }

    /**
     * Stores the new Intent so later getIntent calls see it instead of the launch Intent.
     */
    protected void onNewIntent(Intent intent) {
        this.setIntent(intent);
    }

    protected void onDestroy() {
        mUnityPlayer.quit();
        super.onDestroy();
    }

    /**
     * JMData's pause and resume follow this activity alone, so an InterstitialActivity opened on
     * top is reported to JMData as a pause.
     */
    protected void onPause() {
        super.onPause();
        mUnityPlayer.pause();
        JMData.onPause();
    }

    protected void onResume() {
        super.onResume();
        mUnityPlayer.resume();
        JMData.onResume();
    }
    protected void onStart() {
        super.onStart();
        mUnityPlayer.start();
    }
    protected void onStop() {
        super.onStop();
        mUnityPlayer.stop();
    }

    public void onLowMemory() {
        super.onLowMemory();
        mUnityPlayer.lowMemory();
    }

    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Milder levels are ignored.
        if(level == TRIM_MEMORY_RUNNING_CRITICAL) mUnityPlayer.lowMemory();

    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        // ACTION_MULTIPLE goes straight to Unity; other actions take the normal dispatch path to
        // onKeyDown and onKeyUp.
        return event.getAction() == KeyEvent.ACTION_MULTIPLE?mUnityPlayer.injectEvent(event):super.dispatchKeyEvent(event);
    }

    /**
     * Keys that reach onKeyDown and onKeyUp go to Unity, and its return value decides whether
     * Android treats the key as handled.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    public boolean onTouchEvent(MotionEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    public boolean onGenericMotionEvent(MotionEvent event) {
        return mUnityPlayer.injectEvent(event);
    }
}
