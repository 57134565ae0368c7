/*
 * Starts the config request and the user-id request, each at most once at a time. When
 * NetworkMonitor reports the network is back, it restarts whichever request is still held and
 * idle. A field stays set until its callback runs and nulls it, and HttpRequestTask calls back
 * only with a body it accepts. A request that failed without retrying is therefore kept and resent
 * on reconnect. The config body goes to AnalysisController.onConfigLoaded; the user-id reply is
 * parsed as JSON, broadcast within the app, stored and recorded in stats.
 */
package com.up.ads.analysis.request;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.up.ads.analysis.network.monitor.ConnectionListener;
import com.up.ads.analysis.network.monitor.NetworkMonitor;
import com.up.ads.analysis.util.Logger;
import com.up.ads.analysis.util.prefs.SpStore;
import com.up.ads.analysis.stats.record.AnalysisFlags;
import com.up.ads.analysis.stats.record.StatsRecorder;
import com.up.ads.analysis.controller.AnalysisController;
import com.up.ads.analysis.request.config.ConfigRequest;
import com.up.ads.analysis.request.userid.UserIdRequest;

import org.json.JSONObject;

public class UserIdFetcher implements ConnectionListener{

    UserIdRequest userIdRequest;
    ConfigRequest configRequest;

    /**
     * 请求网络 拿到 配置数据
     */
    public void startConfigRequest(){
        // A held request that is still running is left alone; an idle one is reused and started
        // again.
        if(configRequest == null || !configRequest.isRunning()){
            if(configRequest == null){
                configRequest = new ConfigRequest();
            }
            configRequest.setCallback(new ResponseCallback() {
                @Override
                public void onResponse(String content, int statusCode) {
                    // Runs on the request's pool thread; clearing the field keeps
                    // onConnectionChanged from resending a finished request.
                    configRequest = null;
                    AnalysisController.getInstance().onConfigLoaded(content);
                }
            });
            NetworkMonitor.getInstance().addListener(this);
            configRequest.startRequest();
        }

    }

    @Override
    public void onConnectionChanged(boolean isAvailable, boolean type) {
        if(isAvailable){
            if(userIdRequest != null && !userIdRequest.isRunning()){
                userIdRequest.startRequest();
            }
            if(configRequest != null && !configRequest.isRunning()){
                configRequest.startRequest();
            }
        }
    }

    /**
     * 获取用户ID 同时证明是新用户
     */
    public void requestUserId() {
        try{
            // Same reuse rule as startConfigRequest; the outer catch swallows any Throwable from
            // setup or start.
            if ((userIdRequest == null) || (!userIdRequest.isRunning())) {
                if (userIdRequest == null) {
                    userIdRequest = new UserIdRequest();
                }
                userIdRequest.setCallback(new ResponseCallback() {
                    @Override
                    public void onResponse(String content, int statusCode) {
                        // Nulling the field here lets requestUserId create a fresh request
                        // next time and stops reconnects from repeating a finished one.
                        userIdRequest = null;
                        if (AnalysisFlags.debug) {
                            Logger.log("UserId onHttpRequestCompleted: " + content);
                        }

                        if (TextUtils.isEmpty(content)) {
                            return;
                        }
                        try {
                            JSONObject jsonObj = new JSONObject(content);
                            // Expects a JSON object with success, userId and statusCode; a missing
                            // or mistyped key throws and is caught below, so nothing is recorded.
                            if (jsonObj.getBoolean("success")) {
                                String deviceId = jsonObj.getString("userId");
                                AnalysisController controller = AnalysisController.getInstance();
                                Context context = controller.getAppContext();
                                String action = "com.hola.analysis.action.DEVICE_ID_CHANGE";

                                // setPackage limits the broadcast to this app's own receivers.
                                context.sendBroadcast(new Intent(action)
                                        .setPackage(context.getPackageName())
                                        .putExtra("com.hola.analysis.extra.DEVICE_ID", deviceId));
                                // SpStore is initialised on demand before the put below.
                                if (!SpStore.hasInitialized()) {
                                    SpStore.initStore(context);
                                }
                                controller.setUserId(deviceId);
                                // The JSON statusCode decides, not the HTTP code passed in: 200
                                // stores 1 and any other value stores 0.
                                SpStore.put("is_new_user", jsonObj.getInt("statusCode") == 200 ? "1" : "0");
                                StatsRecorder.record("_UR", "success");
                            } else {
                                StatsRecorder.record("_UR", "fail");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                NetworkMonitor.getInstance().addListener(this);
                userIdRequest.startRequest();
            }
        }catch(Throwable t){}
    }



}
