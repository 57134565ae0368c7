/*
 * Static entry point of the analytics SDK. init stores the context, applies the configuration and
 * tells AnalyzeManager the SDK is ready, and it may succeed only once per process. Events go to
 * the AnalyzeManager singleton, global parameters go to EventInjectManager, and onResume and
 * onPause reach the app lifecycle helper from SingleTonFactory.
 */
package com.seldaria.jmdata;

import android.content.Context;

import com.seldaria.jmdata.comman.EventInjectManager;
import com.seldaria.jmdata.comman.TimerManager;
import com.seldaria.jmdata.common.IPublic;
import com.seldaria.jmdata.common.StringUtil;
import com.seldaria.jmdata.common.util.LogUtil;
import com.seldaria.jmdata.config.ApplicationContextHolder;
import com.seldaria.jmdata.config.GlobalSettingImpl;
import com.seldaria.jmdata.config.JMConfiguration;
import com.seldaria.jmdata.exception.ApiException;
import com.seldaria.jmdata.lifecycle.SingleTonFactory;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class JMData implements IPublic {

    public static String PARAM_NAME_USER_ID = "uid";
    public static String PARAM_NAME_ROLE_ID = "role_id";
    public static String PARAM_NAME_ROLE_NAME = "role_name";
    public static String PARAM_NAME_SERVER_ID = "game_server_id";
    public static String PARAM_NAME_SERVER_NAME = "game_server_name";
    public static String PARAM_NAME_APPSFLYER_DEVICE_ID = "appsflyer_id";
    /**
     * The limit is one, so the first init passes and every later init throws
     * TimesCheck.LimitException before it touches the context or the configuration.
     */
    private static final TimesCheck initCheck = TimesCheck.getOnceTimeLimitCheck();

    public static void setStableUploadInterval(long interval) {
        LogUtil.d("setStableUploadInterval: " + interval);
        TimerManager.setGlobalDelayTime(interval);
    }

    public static void setGlobalParam(String key, Object value) {
        EventInjectManager.add(key, value);
    }

    public static boolean removeGlobalParam(String key) {
        return EventInjectManager.remove(key);
    }

    public static void init(Context context, JMConfiguration configuration) {
        initCheck.checkIfReachLimit();
        ApplicationContextHolder.holdContext(context);
        GlobalSettingImpl.getInstance().inject(context, configuration);
        AnalyzeManager.sdkInitialized(context);
    }

    public static void onEvent(String eventName, Map ext) {
        // ext may be null; the one-argument overload passes null for it.
        AnalyzeManager.getInstance().onCustomEvent(eventName, ext);
    }

    public static void onEvent(String eventName) {
        AnalyzeManager.getInstance().onCustomEvent(eventName, null);
    }

    public static void onEventWithJSON(String json) throws ApiException {
        AnalyzeManager.getInstance().onCustomJsonObjectEvent(json);
    }

    /**
     * A null map is ignored. Keys must be Strings: the unchecked cast means a non-String key fails
     * with ClassCastException when the entry's key is read.
     */
    public static void setGlobalParams(Map ext) {
        if (null == ext) {
            return;
        } else {
            for (Iterator it = ext.entrySet().iterator(); it.hasNext();) {
                Map.Entry<String, Object> entry = (Map.Entry<String, Object>) it.next();
                JMData.setGlobalParam(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Blank input is ignored. Each top-level key is set with the value from JSONObject.get, so
     * nested objects and arrays are stored as JSONObject or JSONArray rather than strings; for
     * example, {"vip":3} sets vip to the Integer 3.
     */
    public static void setGlobalParams(String jsonex) throws ApiException {
        if (StringUtil.isBlank(jsonex)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(jsonex);
            Iterator keys = json.keys();
            for (; keys.hasNext();) {
                String key = (String) keys.next();
                JMData.setGlobalParam(key, json.get(key));
            }
        } catch (Exception e) {
            LogUtil.d("setGlobalParamsErr: " + e.getMessage());
            e.printStackTrace();
            throw ApiException.getJsonException(String.format("setGlobalParams %s not a valid jsonObject", jsonex),
                    e.getMessage());
        }
    }
    
    public static void onResume() {
        SingleTonFactory.getAppLifeHelper().onResume();
    }
    
    public static void onPause() {
        SingleTonFactory.getAppLifeHelper().onPause();
    }

    /**
     * Matches the analytics-sdk-api-version header that WitchsHttpHeaderManager sends.
     */
    public static String apiVersion() {
        return "1.0";
    }
}
