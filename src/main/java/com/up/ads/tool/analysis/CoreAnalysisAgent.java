/*
 * Sends counted and logged pages to the report endpoint without an outside analysis SDK. Each
 * count or log call goes through send, which builds one map of the app values, the stored user,
 * open and customer ids and, unless privacy access is disabled, the aid and device id, then adds
 * the caller's params and the type and page. The map is encoded and posted on a background task,
 * and failures are only logged. init must run first, or reports carry empty app id, key and
 * channel.
 */
package com.up.ads.tool.analysis;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.sm.up.decode.UpDecode;
import com.up.ads.UpBaseSdk;
import com.up.ads.abtest.ServerUrls;
import com.up.ads.common.util.CacheStore;
import com.up.ads.common.util.ReflectUtils;
import com.up.ads.core.constants.Constants;
import com.up.ads.tool.ToolLog;
import com.up.ads.tool.http.HttpRequest;
import com.up.ads.tool.http.UrlQuery;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The library's own analysis agent, used when no outside analysis SDK is present: its ids live in
 * CacheStore and each counted or logged page goes, with its params, to the report endpoint.
 */
public class CoreAnalysisAgent {
    private static String appId = "";
    private static String appKey = "";
    private static String channel = "";
    private static boolean privacyDisabled = false;
    private static boolean debug = false;

    /**
     * The context is not kept; ids are read later through UpBaseSdk.getContext.
     */
    public static void init(Context context, String id, String key, String channelId) {
        appId = id;
        appKey = key;
        channel = channelId;
    }

    public static void count(String page) {
        send("count", page, Collections.<String, String>emptyMap());
    }

    public static void log(String page) {
        send("log", page, Collections.<String, String>emptyMap());
    }

    public static void log(String page, String param) {
        send("log", page, Collections.singletonMap("param", param));
    }

    /**
     * Sends one report per map in the list; an empty list sends nothing.
     */
    public static void log(String page, List<Map<String, String>> paramList) {
        for (Map<String, String> params : paramList) {
            send("log", page, params);
        }
    }

    public static void log(String page, Map<String, String> params) {
        send("log", page, params);
    }

    /** Reports then go without the device ids. */
    public static void disableAccessPrivacyInformation() {
        privacyDisabled = true;
    }

    public static void enableDebugMode(boolean enable) {
        debug = enable;
    }

    public static String getOpenId(Context context) {
        return id(context, "up_open_id");
    }

    public static String getAId(Context context) {
        return id(context, "up_aid");
    }

    /**
     * Not cached: read from the system ANDROID_ID setting on every call, and it may be null.
     */
    public static String getDId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getUserId() {
        return id(UpBaseSdk.getContext(), "up_user_id");
    }

    public static String getCustomerId() {
        return CacheStore.getString(UpBaseSdk.getContext(), "up_customer_id");
    }

    public static void setCustomerId(String customerId) {
        CacheStore.putString(UpBaseSdk.getContext(), "up_customer_id", customerId);
    }

    public static String getProductId() {
        return appId;
    }

    /** A random id made once and kept. */
    private static String id(Context context, String key) {
        String id = CacheStore.getString(context, key);
        // A null from CacheStore means no id yet; once stored, the same id is returned on later
        // calls and runs.
        if (id == null) {
            id = UUID.randomUUID().toString();
            CacheStore.putString(context, key, id);
        }
        return id;
    }

    private static void send(String type, String page, Map<String, String> params) {
        final Context context = UpBaseSdk.getContext();
        final Map<String, String> report = new HashMap<>();
        report.put("product", appId);
        report.put("app_key", appKey);
        report.put("channel", channel);
        // These ids are read before the privacy check, so user and open ids are created here if
        // absent.
        report.put("user_id", getUserId());
        report.put("open_id", getOpenId(context));
        report.put("customer_id", getCustomerId());
        // While privacy access is disabled, aid and did are never added here.
        if (!privacyDisabled) {
            report.put("aid", getAId(context));
            report.put("did", getDId(context));
        }
        // Caller params go in after the base fields, so a param with the same name replaces one of
        // them.
        report.putAll(params);
        // Second privacy step: removes aid, did and android_id again, because putAll above could
        // have brought them back from the caller's params.
        if (privacyDisabled) {
            report.keySet().removeAll(Arrays.asList(Constants.KEY_ADVERTISING_ID, Constants.KEY_DEVICE_ID,
                    Constants.KEY_ANDROID_ID));
        }
        // type and page are put last, so no caller param can override them.
        report.put("type", type);
        report.put("page", page);
        if (debug) {
            Log.d(ToolLog.TAG, "report " + report);
        }
        // The request runs off the calling thread; the report map is complete before the task is
        // handed over.
        ReflectUtils.runAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    // The body is the params as a URL query string, encoded with a null key and
                    // sent by POST; the response body is read and dropped.
                    HttpRequest.create().setUrl(ServerUrls.getReportUrl()).setMethod(Constants.METHOD_WITH_OUTPUT)
                            .setBody(UpDecode.encodeTextForString(new UrlQuery().addParams(report).toString(), null))
                            .execute().readBody();
                } catch (Exception e) {
                    // A failed report is only logged and never retried.
                    ToolLog.logError("report failed: " + e);
                }
            }
        });
    }
}
