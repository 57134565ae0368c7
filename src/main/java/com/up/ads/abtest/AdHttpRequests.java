/*
 * Sends the SDK's HTTP requests for remote configuration, ad auctions, A/B test settings, GDPR
 * consent, bidding and host reachability. Each public method starts background work, mostly
 * through ReflectUtils.runAsync, and returns at once. Results reach the caller only through the
 * RequestCallback it passes in, so callbacks run on a worker thread, not the caller's. Most
 * requests build their URL and body from the shared AnalyticsTracker.baseParams and extraParams
 * maps, so those maps must be filled before the request runs. getAbtConfig also shares the static
 * abConfigThread field, which limits it to one daemon worker while the SDK is not yet initialized.
 */
package com.up.ads.abtest;

import android.content.Context;
import android.text.TextUtils;

import com.sm.up.decode.UpDecode;
import com.up.ads.UPAdsSdk;
import com.up.ads.UpBaseSdk;
import com.up.ads.core.settings.SdkConfig;
import com.up.ads.abtest.callback.RequestCallback;
import com.up.ads.remoteconfig.RankConfig;
import com.up.ads.strings.ConfigKeys;
import com.up.ads.tool.http.HostResolver;
import com.up.ads.tool.http.HttpRequest;
import com.up.ads.tool.http.UrlQuery;
import com.up.ads.tool.utils.StringUtils;
import com.up.ads.core.constants.Constants;
import com.up.ads.common.util.AnalyticsTracker;
import com.up.ads.common.util.DeviceInfo;
import com.up.ads.common.util.ReflectUtils;
import com.up.channel.UpAnalysis;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdHttpRequests {
    /**
     * The daemon worker that getAbtConfig starts while UPAdsSdk is not yet initialized, or null
     * when none is pending. The worker sets it back to null on every exit path, which allows a
     * later call to start a new one.
     */
    private static Thread abConfigThread;

    /**
     * Fire-and-forget GET of an ad callback URL on a background thread; there is no callback, and
     * errors are only logged.
     */
    public static void sendAdCallbackUrl(final String url) {
        ReflectUtils.runAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    // The body is read so the request completes, then discarded.
                    HttpRequest.create().setUrl(url).execute().readBody();
                } catch (Throwable t) {
                    AnalyticsTracker.getInstance().logError("HttpRequest sendAdCallbackUrl: " + t.getMessage());
                }

            }
        });
    }

    /**
     * Asks the server whether the online config has changed; onSuccess gets the version field of a
     * JSON reply whose code is 200, and any other outcome goes to onFailed.
     */
    public static void checkOnlineConfig(final RequestCallback<String> callback) {
        ReflectUtils.runAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    // the foreign flavor waits up to 2 seconds for the advertising id
                    if (UpBaseSdk.baseFlavorIsForeign()) {
                        long now = System.currentTimeMillis();
                        // Polls every 100 ms and stops once the id appears or 2000 ms have passed;
                        // the request is sent either way, possibly without the id.
                        while (TextUtils.isEmpty(AnalyticsTracker.baseParams.get(Constants.KEY_ADVERTISING_ID))
                                && (System.currentTimeMillis() - now) < 2000) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }
                        }
                    }

                    // The path is built as base URL, config path, app id, separator, channel id; a
                    // missing id in baseParams becomes the text "null" through string
                    // concatenation.
                    final String url = ServerUrls.getCheckConfigUrl() + Constants.PATH_CHECK_CONFIG
                            + AnalyticsTracker.baseParams.get(Constants.KEY_APP_ID)
                            + Constants.PATH_SEPARATOR
                            + AnalyticsTracker.baseParams.get(Constants.KEY_CHANNEL_ID);
                    // Both parameter maps are merged into one query string, then encoded with
                    // UpDecode before posting; this reply is parsed as plain JSON without
                    // decoding, unlike getOnlineConfig.
                    String response = HostResolver.post(url, UpDecode.encodeTextForString(
                            new UrlQuery().addParams(AnalyticsTracker.baseParams)
                                    .addParams(AnalyticsTracker.extraParams).toString(), null), null);
                    if (TextUtils.isEmpty(response)) {
                        callback.onFailed(null);
                    } else {
                        JSONObject jsonObject = new JSONObject(response);
                        // optInt returns 0 when the code key is missing, so a reply without a code
                        // counts as a failure.
                        if (jsonObject.optInt(ConfigKeys.KEY_CODE) != 200) {
                            callback.onFailed(null);
                        } else {
                            callback.onSuccess(jsonObject.optString(ConfigKeys.KEY_VERSION));
                        }
                    }
                } catch (Throwable t) {
                    callback.onFailed(new Exception(t));
                    AnalyticsTracker.getInstance().logError("HttpRequest checkOnlineConfig: " + t.getMessage());
                }
            }
        });
    }

    /**
     * Downloads the full online config. The reply is encoded, so it is decoded before parsing, and
     * only a code of 200 leads to caching and onSuccess with the data field.
     */
    public static void getOnlineConfig(final RequestCallback<String> callback) {
        ReflectUtils.runAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    // Same bounded wait for the advertising id as in checkOnlineConfig.
                    if (UpBaseSdk.baseFlavorIsForeign()) {
                        long now = System.currentTimeMillis();
                        while (TextUtils.isEmpty(AnalyticsTracker.baseParams.get(Constants.KEY_ADVERTISING_ID))
                                && (System.currentTimeMillis() - now) < 2000) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                    final String url = ServerUrls.getOnlineConfigUrl() + ConfigKeys.PATH_CONFIG
                            + AnalyticsTracker.baseParams.get(Constants.KEY_APP_ID)
                            + Constants.PATH_SEPARATOR
                            + AnalyticsTracker.baseParams.get(Constants.KEY_CHANNEL_ID);
                    String response = HostResolver.post(url, UpDecode.encodeTextForString(
                            new UrlQuery().addParams(AnalyticsTracker.baseParams)
                                    .addParams(AnalyticsTracker.extraParams).toString(), null), null);

                    if (TextUtils.isEmpty(response)) {
                        callback.onFailed(null);
                        return;
                    }
                    // An empty result from decoding is treated like an empty reply and reported as
                    // a failure.
                    String decoded = UpDecode.decodeTextForString(response, null);
                    if (!TextUtils.isEmpty(decoded)) {
                        JSONObject jsonObject = new JSONObject(decoded);
                        // A non-200 code leaves the cached file untouched, so the previous config
                        // stays on disk.
                        if (jsonObject.optInt(ConfigKeys.KEY_CODE) != 200) {
                            callback.onFailed(null);
                        } else {
                            // the encoded response is cached as it was received
                            StringUtils.saveStringToFile(UPAdsSdk.getContext()
                                    , ConfigKeys.ONLINE_CONFIG_FILE, response);

                            callback.onSuccess(jsonObject.optString(ConfigKeys.KEY_DATA));
                        }
                    } else {
                        callback.onFailed(null);
                    }
                } catch (Throwable t) {
                    callback.onFailed(new Exception(t));
                    AnalyticsTracker.getInstance().logError("HttpRequest getOnlineConfig: " + t.getMessage());
                }
            }
        });
    }

    /**
     * Asks the auction server for results for a list of placement attributes and passes the raw
     * reply text to onSuccess when it is not empty.
     */
    public static void callAuction(final Context context
            , final ArrayList<String> posAttrArray, final RequestCallback<String> callback) {
        ReflectUtils.runAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    String uid = UpAnalysis.getUserId(context);
                    String productId = UpAnalysis.getProductId(context);
                    // The user id may not be available yet, so it is read once more after a 500 ms
                    // pause; the product id is not read again.
                    if (TextUtils.isEmpty(uid)) {
                        Thread.sleep(500);
                        uid = UpAnalysis.getUserId(context);
                    }
                    if (!TextUtils.isEmpty(uid)) {
                        String url = ServerUrls.getAuctionUrl() + "/auc"
                                + ConfigKeys.PARAM_AUCTION_UID + uid
                                + ConfigKeys.PARAM_SDK + Constants.SDK_VERSION
                                + ConfigKeys.PARAM_PRODUCT_ID + productId;

                        // Each entry is prefixed with a comma, and the first comma is then
                        // replaced by the form key. For example ["a", "b"] gives ",a,b" and then
                        // "reqs=a,b"; an empty list gives "", which has no comma, so the body
                        // stays empty.
                        StringBuffer sb = new StringBuffer();
                        for (String str : posAttrArray) {
                            sb.append(",").append(str);
                        }
                        String reqs = sb.toString();
                        reqs = reqs.replaceFirst(",", "reqs=");
                        // The body is sent as a form-encoded POST, while the user id, SDK version
                        // and product id travel in the URL.
                        String response = HostResolver.postWithContentType(url, reqs, null
                                , "application/x-www-form-urlencoded");
                        if (!TextUtils.isEmpty(response)) {
                            callback.onSuccess(response);
                        } else {
                            callback.onFailed(null);
                        }
                    }
                } catch (Throwable t) {
                    callback.onFailed(null);
                    AnalyticsTracker.getInstance().logError("HttpRequest callAuction: " + t.getMessage());
                }
            }
        });
    }

    /**
     * Reports an auction outcome (results, placement attribute and final price) to the callback
     * endpoint; onSuccess gets the string under "ret" from the JSON reply.
     */
    public static void callAuctionSdk(final Context context, final String results
            , final String posAttr, final String finalPrice, final RequestCallback<String> callback) {
        ReflectUtils.runAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    String uid = UpAnalysis.getUserId(context);
                    String productId = UpAnalysis.getProductId(context);
                    if (TextUtils.isEmpty(uid)) {
                        Thread.sleep(500);
                        uid = UpAnalysis.getUserId(context);
                    }
                    if (!TextUtils.isEmpty(uid)) {
                        String url = ServerUrls.getAuctionUrl() + "/cb"
                                + ConfigKeys.PARAM_CALLBACK_UID + uid
                                + ConfigKeys.PARAM_SDK + Constants.SDK_VERSION
                                + ConfigKeys.PARAM_PRODUCT_ID + productId
                                + ConfigKeys.PARAM_POS_ATTR + posAttr
                                + ConfigKeys.PARAM_FINAL_PRICE + finalPrice;
                        // The results string is posted as the body unchanged, with no content type
                        // given.
                        String response = HostResolver.postWithContentType(url, results, null
                                , null);
                        if (!TextUtils.isEmpty(response)) {
                            JSONObject jsonObject = new JSONObject(response);
                            // A reply that is valid JSON but has no "ret" key is reported as a
                            // failure; non-JSON text throws and reaches the catch block.
                            if (jsonObject.has("ret")) {
                                callback.onSuccess(jsonObject.getString("ret"));
                            } else {
                                callback.onFailed(null);
                            }
                        } else {
                            callback.onFailed(null);
                        }
                    }
                } catch (Throwable t) {
                    callback.onFailed(null);
                    AnalyticsTracker.getInstance().logError("HttpRequest callAuctionSdk: " + t.getMessage());
                }
            }
        });
    }

    /**
     * Fetches A/B test settings from a form-encoded POST of app, device and user details. Once the
     * SDK is initialized it runs on the shared async runner; before that it runs on a single
     * daemon thread that first waits for initialization.
     */
    public static void getAbtConfig(final Context context, final String afChannel
            , final boolean isReinstall, final int openTimes, final String abtProcess
            , final String extra, final int adType, final String[] unitIds
            , final RequestCallback<String> callback) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                boolean onDaemonThread = false;
                // on the daemon thread the SDK may not be initialized yet, so wait up to 3 seconds
                if (Thread.currentThread().getName().equals("ABConfig-Get—Daemon")) {
                    // The thread name identifies the daemon worker started below, and it must
                    // match the name set there exactly. When it does, the work waits here for the
                    // SDK to initialize.
                    onDaemonThread = true;
                    long now = System.currentTimeMillis();
                    boolean inited = UPAdsSdk.isInited();
                    // Polls every 50 ms for at most 3000 ms.
                    while (!inited && (System.currentTimeMillis() - now) < 3000) {
                        inited = UPAdsSdk.isInited();
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                        }
                    }
                    // If initialization never happens, the worker clears abConfigThread so a later
                    // call can start a new daemon, then reports the failure.
                    if (!inited) {
                        if (onDaemonThread) {
                            abConfigThread = null;
                        }
                        callback.onFailed(null);
                        return;
                    }
                }


                // Any exception while reading device or app details aborts the request with
                // onFailed, and the daemon slot is released first.
                HashMap<String, String> params = new HashMap<String, String>();
                try {
                    params.put(ConfigKeys.KEY_PACKAGE_NAME, context.getPackageName());
                    params.put(ConfigKeys.KEY_SDK_VERSION, Constants.SDK_VERSION);
                    params.put(ConfigKeys.KEY_VERSION_NAME, DeviceInfo.getVersionName(context));
                    params.put(ConfigKeys.KEY_VERSION_CODE, DeviceInfo.getVersionCode(context));
                    params.put(ConfigKeys.KEY_AF_CHANNEL, afChannel);
                    params.put(ConfigKeys.KEY_REINSTALL, isReinstall ? "1" : "0");
                    params.put(ConfigKeys.KEY_INSTALL_TIME, DeviceInfo.getInstallTime(context) + "");
                    params.put(ConfigKeys.KEY_COUNTRY, DeviceInfo.getCountry(context));
                    params.put(ConfigKeys.KEY_OS_VERSION, DeviceInfo.getOsVersion());
                    params.put(ConfigKeys.KEY_LANGUAGE, DeviceInfo.getLanguage(context));
                    params.put(ConfigKeys.KEY_OPEN_TIMES, openTimes + "");
                    params.put(ConfigKeys.KEY_ABT_PROCESS, abtProcess);
                    params.put(ConfigKeys.KEY_NETWORK_TYPE, DeviceInfo.getNetworkType(context));
                    params.put(ConfigKeys.KEY_OPEN_ID, UpAnalysis.getOpenId(context));
                    params.put(ConfigKeys.KEY_USER_ID, UpAnalysis.getUserId(context));
                } catch (Exception e) {
                    e.printStackTrace();
                    if (onDaemonThread) {
                        abConfigThread = null;
                    }
                    callback.onFailed(null);
                    return;
                }
                // Optional values go into a JSON object that is sent as a single form field. For
                // example, with empty extra, adType 0 and null unitIds the field is "{}"; with
                // adType 2 it is {"<ad type key>":"2"}, the number stored as a string.
                try {
                    JSONObject jsonObject = new JSONObject();
                    if (!TextUtils.isEmpty(extra)) {
                        jsonObject.put(ConfigKeys.KEY_EXTRA, extra);
                    }
                    if (adType > 0) {
                        jsonObject.put(ConfigKeys.KEY_AD_TYPE, adType + "");
                    }
                    if (unitIds != null && unitIds.length > 0) {
                        JSONArray jsonArray = new JSONArray();
                        for (String adunit : unitIds) {
                            jsonArray.put(adunit);
                        }
                        jsonObject.put(ConfigKeys.KEY_UNIT_IDS, jsonArray);
                    }
                    // A JSONException drops the whole extra-params field but still lets the
                    // request go ahead.
                    params.put(ConfigKeys.KEY_EXT_PARAMS, jsonObject.toString());
                } catch (JSONException e) {
                }
                // This body is posted as a plain query string, without the UpDecode encoding the
                // config requests use.
                String body = new UrlQuery().addParams(params).toString();
                String url = ServerUrls.getAbtConfigUrl();
                String response = HostResolver.post(url
                        , body, null);
                // Only the callback calls can throw inside this try, so an exception thrown by
                // onSuccess is also passed to onFailed and logged.
                try {
                    if (!TextUtils.isEmpty(response)) {
                        callback.onSuccess(response);
                    } else {
                        callback.onFailed(null);
                    }
                } catch (Throwable t) {
                    callback.onFailed(new Exception(t));
                    HashMap<String, String> record = new HashMap<String, String>();
                    if (!TextUtils.isEmpty(response)) {
                        int length = response.length();
                        // The logged reply is capped at 350 characters; a 1000-character reply
                        // records its first 350 characters and the length "1000".
                        record.put(ConfigKeys.KEY_RESPONSE, response.substring(0, Math.min(length, 350)));
                        record.put(ConfigKeys.KEY_RESPONSE_LENGTH, "" + length);
                    }
                    AnalyticsTracker.getInstance().setExtras(record)
                            .logError("HttpRequest getAbtConfig: " + t.getMessage());
                } finally {
                    // The finally block releases the daemon slot however this block ends, success
                    // or failure.
                    if (onDaemonThread) {
                        abConfigThread = null;
                    }
                }
            }
        };
        // Once the SDK is initialized the work goes to the async runner and never waits or touches
        // abConfigThread.
        if (UPAdsSdk.isInited()) {
            ReflectUtils.runAsync(r);
        } else if (abConfigThread == null) {
            synchronized (AdHttpRequests.class) {
                if (abConfigThread != null) return;
                abConfigThread = new Thread(r);
                abConfigThread.setDaemon(true);
                abConfigThread.setName("ABConfig-Get—Daemon");
            }
            // The thread is started outside the lock, after its name and daemon flag are set.
            abConfigThread.start();
        }
    }

    /**
     * Downloads the rank config with a direct HttpRequest rather than HostResolver, and fills a
     * RankConfig only when both the version and the ranks keys are present.
     */
    public static void getRankConfig(final RequestCallback<RankConfig> callback) {
        ReflectUtils.runAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    final String url = ServerUrls.getRankUrl();

                    String response = HttpRequest.create().setUrl(url).execute().readBody();
                    if (TextUtils.isEmpty(response)) {
                        callback.onFailed(null);
                    } else {
                        JSONObject jsonObject = new JSONObject(response);
                        // Both keys must exist; optString then gives "" for a JSON null value
                        // rather than failing.
                        if (jsonObject.has(ConfigKeys.KEY_VERSION) && jsonObject.has(ConfigKeys.KEY_RANKS)) {
                            RankConfig rankConfig = new RankConfig();
                            rankConfig.version = jsonObject.optString(ConfigKeys.KEY_VERSION);
                            rankConfig.ranks = jsonObject.optString(ConfigKeys.KEY_RANKS);
                            callback.onSuccess(rankConfig);
                        } else {
                            callback.onFailed(null);
                        }
                    }
                } catch (Throwable t) {
                    callback.onFailed(new Exception(t));
                    AnalyticsTracker.getInstance().logError("HttpRequest getRankConfig: " + t.getMessage());
                }
            }
        });
    }

    /**
     * Probes every reachability URL at once, each on its own new thread, and merges the results
     * through a wrapper callback so the listener hears back at most once.
     */
    public static void checkHostsReachable(final RequestCallback<Boolean> listener) {
        // the first answer wins; failure is reported only after 6 failed probes
        final RequestCallback<Boolean> callback = new RequestCallback<Boolean>() {
            // Both fields are guarded by the wrapper's monitor through the synchronized onSuccess
            // and onFailed.
            int failCount = 0;
            boolean done = false;

            @Override
            public synchronized void onSuccess(Boolean success) {
                // Any reply with a body counts as an answer, so an "unreachable" reply that
                // arrives first still wins with false.
                deliver(success);
            }

            // deliver is not synchronized itself and relies on being called only from the
            // synchronized onSuccess.
            public void deliver(Boolean success) {
                if (!done) {
                    done = true;
                    listener.onSuccess(success);
                }
            }

            @Override
            public synchronized void onFailed(Exception error) {
                // Failures after an answer has been delivered are still counted but ignored. If
                // fewer than 6 probes fail and none answers, the listener is never called.
                failCount++;
                if (failCount >= 6 && !done) {
                    done = true;
                    listener.onFailed(null);
                }
            }
        };

        for (final String url : ServerUrls.reachabilityUrls) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Each probe gets 2000 ms to connect and 2000 ms to read, which bounds how
                        // long a single thread can hang.
                        HttpRequest request = HttpRequest.create().setUrl(url)
                                .setConnectTimeout(2000).setReadTimeout(2000);
                        String s = request.execute().readBody();
                        if (TextUtils.isEmpty(s)) {
                            callback.onFailed(null);
                        } else {
                            // The check ignores letter case; any other non-empty body means the
                            // host is reachable.
                            if (s.toLowerCase().startsWith(ConfigKeys.UNREACHABLE_PREFIX)) {
                                callback.onSuccess(false);
                            } else {
                                callback.onSuccess(true);
                            }
                        }
                    } catch (Throwable e) {
                        callback.onFailed(null);
                    }
                }
            }).start();
        }
    }

    /**
     * Fetches the GDPR config with the same URL layout and encoded body as the online config
     * check. The reply is parsed as plain JSON, and onSuccess gets the data field when the code is
     * 200.
     */
    public static void getGdprConfig(final RequestCallback<String> callback) {
        ReflectUtils.runAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    if (UpBaseSdk.baseFlavorIsForeign()) {
                        long now = System.currentTimeMillis();
                        while (TextUtils.isEmpty(AnalyticsTracker.baseParams.get(Constants.KEY_ADVERTISING_ID))
                                && (System.currentTimeMillis() - now) < 2000) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }
                        }
                    }

                    final String url = ServerUrls.getGdprConfigUrl() + ConfigKeys.PATH_CONFIG
                            + AnalyticsTracker.baseParams.get(Constants.KEY_APP_ID)
                            + Constants.PATH_SEPARATOR
                            + AnalyticsTracker.baseParams.get(Constants.KEY_CHANNEL_ID);
                    String response = HostResolver.post(url, UpDecode.encodeTextForString(
                            new UrlQuery().addParams(AnalyticsTracker.baseParams)
                                    .addParams(AnalyticsTracker.extraParams).toString(), null), null);
                    // Unlike the other config requests, an empty body here fails with an
                    // explanatory exception rather than null.
                    if (!TextUtils.isEmpty(response)) {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.optInt(ConfigKeys.KEY_CODE) != 200) {
                            callback.onFailed(null);
                        } else {
                            callback.onSuccess(jsonObject.optString(ConfigKeys.KEY_DATA));
                        }
                    } else {
                        callback.onFailed(new Exception("response body is empty"));
                    }
                } catch (Throwable t) {
                    callback.onFailed(new Exception(t));
                    AnalyticsTracker.getInstance().logError("HttpRequest getGdprConfig: " + t.getMessage());
                }
            }
        });
    }

    /**
     * Sends the user's consent value to the server as a URL parameter after the config path; the
     * reply is ignored and there is no callback.
     */
    public static void saveGdprConfig(final int consent) {
        ReflectUtils.runAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    if (UpBaseSdk.baseFlavorIsForeign()) {
                        long now = System.currentTimeMillis();
                        while (TextUtils.isEmpty(AnalyticsTracker.baseParams.get(Constants.KEY_ADVERTISING_ID))
                                && (System.currentTimeMillis() - now) < 2000) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }
                        }
                    }

                    final String url = ServerUrls.getSaveGdprUrl() + ConfigKeys.PATH_CONFIG
                            + AnalyticsTracker.baseParams.get(Constants.KEY_APP_ID)
                            + Constants.PATH_SEPARATOR
                            + AnalyticsTracker.baseParams.get(Constants.KEY_CHANNEL_ID)
                            + ConfigKeys.PARAM_CONSENT + consent;
                    // The standard encoded body is posted along with the consent, so the server
                    // gets the same device parameters as the other config requests.
                    HostResolver.post(url, UpDecode.encodeTextForString(
                            new UrlQuery().addParams(AnalyticsTracker.baseParams)
                                    .addParams(AnalyticsTracker.extraParams).toString(), null), null);
                } catch (Throwable t) {
                    AnalyticsTracker.getInstance().logError("HttpRequest saveGdprConfig: " + t.getMessage());
                }
            }
        });
    }

    /**
     * Fetches the server config with a GET and passes the data field to onSuccess when the JSON
     * code is 200.
     */
    public static void getServerConfig(final RequestCallback<String> callback) {
        ReflectUtils.runAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    final String url = ServerUrls.getServerConfigUrl();
                    // No body and no waiting for the advertising id, since this request sends no
                    // device parameters.
                    String response = HostResolver.get(url, null);
                    if (!TextUtils.isEmpty(response)) {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.optInt(ConfigKeys.KEY_CODE) != 200) {
                            callback.onFailed(null);
                        } else {
                            callback.onSuccess(jsonObject.optString(ConfigKeys.KEY_DATA));
                        }
                    } else {
                        callback.onFailed(new Exception("response body is empty"));
                    }
                } catch (Throwable t) {
                    // Errors here go only to the callback and are not logged, unlike the other
                    // requests.
                    callback.onFailed(new Exception(t));
                }
            }
        });
    }

    /**
     * Posts the bidders and a new floor price with device and config identifiers. onSuccess gets a
     * non-empty data field from the decoded, code-200 reply; every failure carries a message.
     */
    public static void newBiddingFromServer(final String bidders, final String newFloor
            , final RequestCallback<String> callback) {
        ReflectUtils.runAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    final String url = ServerUrls.getBiddingUrl() + ConfigKeys.PATH_CONFIG
                            + AnalyticsTracker.baseParams.get(Constants.KEY_APP_ID)
                            + Constants.PATH_SEPARATOR
                            + AnalyticsTracker.baseParams.get(Constants.KEY_CHANNEL_ID);
                    SdkConfig sdkConfig = SdkConfig.getInstance();
                    HashMap<String, String> params = new HashMap<String, String>();
                    // The empty catch means a failure while filling the map still posts whatever
                    // parameters were added before it.
                    try {
                        params.put(Constants.KEY_CLIENT_ID
                                , AnalyticsTracker.extraParams.get(Constants.KEY_CLIENT_ID));
                        params.put(ConfigKeys.KEY_INSTANCE_ID
                                , AnalyticsTracker.extraParams.get(ConfigKeys.KEY_INSTANCE_ID));
                        params.put(Constants.KEY_ADVERTISING_ID
                                , AnalyticsTracker.baseParams.get(Constants.KEY_ADVERTISING_ID));
                        params.put(Constants.KEY_ANDROID_ID
                                , AnalyticsTracker.baseParams.get(Constants.KEY_ANDROID_ID));
                        params.put(ConfigKeys.KEY_CONFIG_VERSION, sdkConfig.getConfigVersion());
                        params.put(ConfigKeys.KEY_CONFIG_ID, sdkConfig.getConfigId());
                        params.put(ConfigKeys.KEY_BIDDERS, bidders);
                        params.put(ConfigKeys.KEY_NEW_FLOOR, newFloor);
                    } catch (Exception e) {

                    }
                    // The body is encoded and the reply decoded with UpDecode, as in
                    // getOnlineConfig.
                    String response = HostResolver.post(url
                            , UpDecode.encodeTextForString(new UrlQuery().addParams(params).toString(), null), null);

                    if (TextUtils.isEmpty(response)) {
                        callback.onFailed(new Exception("response body is empty"));
                        return;
                    }
                    String decoded = UpDecode.decodeTextForString(response, null);
                    if (!TextUtils.isEmpty(decoded)) {
                        JSONObject jsonObject = new JSONObject(decoded);
                        if (jsonObject.optInt(ConfigKeys.KEY_CODE) != 200) {
                            callback.onFailed(new Exception("response is not 200"));
                        } else {
                            String data = jsonObject.optString(ConfigKeys.KEY_DATA);
                            // A code-200 reply with an empty data field is still a failure.
                            if(!TextUtils.isEmpty(data)) {
                                callback.onSuccess(data);
                            } else {
                                callback.onFailed(new Exception("response data is empty"));
                            }
                        }
                    } else {
                        callback.onFailed(new Exception("response body is empty"));
                    }
                } catch (Throwable e) {
                    // Every error, including a JSON parse error, becomes one exception whose
                    // message names this method.
                    callback.onFailed(new Exception("HttpRequest newBiddingFromServer: " + e.getMessage()));
                }
            }
        });
    }
}
