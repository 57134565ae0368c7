/*
 * Sends GET and POST requests through HttpRequest and returns the response body as a string, or ""
 * on failure. When the first attempt fails with UnknownHostException, doRequest asks resolveHost
 * for an address of one of the known hosts and retries once against that address, passing the
 * original host in a header. Resolved addresses stay in the shared static hostMap for the life of
 * the process. Each failure or resolution event is reported through AnalyticsTracker at most once
 * per 24 hours per CacheStore key.
 */
package com.up.ads.tool.http;

import android.text.TextUtils;

import com.up.ads.UpBaseSdk;
import com.up.ads.core.constants.Constants;
import com.up.ads.common.util.CacheStore;
import com.up.ads.common.util.AnalyticsTracker;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class HostResolver {

    /**
     * Only answer values made of four digit groups joined by dots match this, and only matching
     * values are stored as addresses.
     */
    private static final Pattern ipPattern = Pattern.compile("(\\d*)\\.(\\d*)\\.(\\d*)\\.(\\d*)");
    /**
     * Maps each known host to its resolved address, with "" meaning not yet resolved;
     * ConcurrentHashMap lets concurrent requests read and fill it without extra locking.
     */
    private static final Map<String, String> hostMap = new ConcurrentHashMap<>();

    static {
        // Every key starts as "", so resolveHost treats each host as unresolved until a lookup
        // succeeds; later code only overwrites values of these keys and never adds new ones.
        hostMap.put(Constants.RESOLVABLE_HOST_1, "");
        hostMap.put(Constants.RESOLVABLE_HOST_2, "");
        hostMap.put(Constants.RESOLVABLE_HOST_3, "");

        hostMap.put(Constants.RESOLVABLE_HOST_4, "");
        hostMap.put(Constants.RESOLVABLE_HOST_5, "");

        hostMap.put(Constants.RESOLVABLE_HOST_6, "");
        hostMap.put(Constants.RESOLVABLE_HOST_7, "");
        hostMap.put(Constants.RESOLVABLE_HOST_8, "");

        hostMap.put(Constants.RESOLVABLE_HOST_9, "");
        hostMap.put(Constants.RESOLVABLE_HOST_10, "");
        hostMap.put(Constants.RESOLVABLE_HOST_11, "");
    }

    /**
     * Handles only the first key contained in url, and the map's iteration order decides which key
     * that is when several match. With a cached address it returns url with the host replaced by
     * that address; otherwise it queries the resolve service, stores the first valid address,
     * reports success or failure, and returns "". It also returns "" when no key is contained in
     * url.
     */
    private static String resolveHost(String url) {
        Iterator<String> iterator = hostMap.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (!url.contains(key)) {
                continue;
            }

            // A cached address skips the network lookup entirely.
            if (!TextUtils.isEmpty(hostMap.get(key))) {
                return url.replace(key, hostMap.get(key));
            }

            String domain = buildPath(key);
            String body = null;
            try {
                // The lookup uses HttpRequest directly rather than doRequest, so a failure here
                // cannot lead back into resolveHost.
                HttpResponse response = HttpRequest.create().setUrl(domain).execute();
                body = response.readBody();

                if (!TextUtils.isEmpty(body)) {
                    JSONObject jsonObject = new JSONObject(body);
                    if (jsonObject.has(Constants.RESOLVE_ANSWER_KEY)) {
                        JSONArray jsonArray = jsonObject.getJSONArray(Constants.RESOLVE_ANSWER_KEY);
                        if (jsonArray != null && jsonArray.length() > 0) {
                            // Scans answer entries in order and stops at the first one whose type
                            // equals the address type and whose value matches ipPattern; entries
                            // of any other type are skipped.
                            for (int i = 0, len = jsonArray.length(); i < len; i++) {
                                JSONObject itemObject = jsonArray.optJSONObject(i);
                                String item = itemObject.optString(Constants.RESOLVE_ENTRY_TYPE_KEY);
                                if (Constants.RESOLVE_ENTRY_TYPE_ADDRESS.equals(item)) {
                                    String ip = itemObject.optString(Constants.RESOLVE_ENTRY_VALUE_KEY);
                                    if (ipPattern.matcher(ip).matches()) {
                                        long current = System.currentTimeMillis();
                                        long last = CacheStore.getLong(UpBaseSdk.getContext(), Constants.PREF_RESOLVE_SUCCESS_PREFIX+key);
                                        // 86400000 ms is 24 hours: with last stored at 1,000 and
                                        // current at 86,401,001 the difference is 86,400,001, so
                                        // the event is sent and the new time stored; one
                                        // millisecond earlier nothing is sent.
                                        boolean shouldReport = (current - last) > 86400000;
                                        if (shouldReport) {
                                            CacheStore.putLong(UpBaseSdk.getContext(), Constants.PREF_RESOLVE_SUCCESS_PREFIX+key, current);
                                            HashMap<String, String> map = new HashMap<>();
                                            map.put(Constants.EVENT_PARAM_HOST, key);
                                            map.put(Constants.EVENT_PARAM_IP, ip);
                                            AnalyticsTracker.getInstance().event(Constants.EVENT_RESOLVE_SUCCESS).setParams(map).send();
                                        }
                                        // From now on any url containing key takes the cached
                                        // branch above instead of querying again.
                                        hostMap.put(key, ip);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                // Failures of the request, the JSON parsing or the success report all land here,
                // and they share one throttle key for all hosts, unlike the per-host success and
                // failure keys.
                long current = System.currentTimeMillis();
                long last = CacheStore.getLong(UpBaseSdk.getContext(), Constants.PREF_RESOLVE_ERROR);
                boolean shouldReport = (current - last) > 86400000;
                if (shouldReport) {
                    CacheStore.putLong(UpBaseSdk.getContext(), Constants.PREF_RESOLVE_ERROR, current);
                    AnalyticsTracker.getInstance().logError(Constants.MSG_RESOLVE_ERROR + t.getMessage());
                }
            }

            // Runs after both success and failure; the isEmpty check on hostMap means the failure
            // event is sent only when no address was stored for key.
            long current = System.currentTimeMillis();
            long last = CacheStore.getLong(UpBaseSdk.getContext(), Constants.PREF_RESOLVE_FAIL_PREFIX+key);
            boolean shouldReport = (current - last) > 86400000;
            if (shouldReport && TextUtils.isEmpty(hostMap.get(key))) {
                CacheStore.putLong(UpBaseSdk.getContext(), Constants.PREF_RESOLVE_FAIL_PREFIX+key, current);
                HashMap<String, String> map = new HashMap<>();
                map.put(Constants.EVENT_PARAM_HOST, key);
                AnalyticsTracker.getInstance().event(Constants.EVENT_RESOLVE_FAIL).setParams(map).send();
            }
            // Ends the loop, so one call never tries a second matching key.
            break;
        }
        return "";
    }

    /**
     * name is passed on to setContentType; no body is set.
     */
    public static String get(String url, String name) {
        return doRequest(Constants.REQUEST_TYPE_GET, url, null, null, name);
    }

    public static String post(String url, String param, String name) {
        return doRequest(Constants.REQUEST_TYPE_POST, url, param, null, name);
    }

    /**
     * name goes to setContentType and type to setBodyContentType, so type only takes effect when
     * param is non-empty, because HttpRequest sends that header only together with a body.
     */
    public static String postWithContentType(String url, String param, String name, String type) {
        return doRequest(Constants.REQUEST_TYPE_POST, url, param, type, name);
    }

    /**
     * The first attempt returns its body directly. Only UnknownHostException leads to the
     * resolve-and-retry path, and every other failure is logged under a throttle and yields "".
     */
    private static String doRequest(String method, String url, String param, String type, String name) {
        String result = "";
        try {
            HttpRequest request = HttpRequest.create().setUrl(url);
            if (method.equals(Constants.REQUEST_TYPE_POST)) {
                request.setMethod(Constants.METHOD_WITH_OUTPUT);
            }
            if (!TextUtils.isEmpty(param)) {
                request.setBody(param);
            }
            if (!TextUtils.isEmpty(name)) {
                request.setContentType(name);
            }
            if (!TextUtils.isEmpty(type)) {
                request.setBodyContentType(type);
            }
            HttpResponse response = request.execute();
            return response.readBody();
        } catch (UnknownHostException e1) {
            // Taken from the original url before it is rewritten, so the throttle key, the event
            // and the later host header all carry the name rather than the address.
            String hostWithoutIp = buildHost(url);
            long current = System.currentTimeMillis();
            long last = CacheStore.getLong(UpBaseSdk.getContext(), Constants.PREF_UNKNOWN_HOST_PREFIX+hostWithoutIp);
            boolean shouldReport = (current - last) > 86400000;
            if (shouldReport) {
                CacheStore.putLong(UpBaseSdk.getContext(), Constants.PREF_UNKNOWN_HOST_PREFIX+hostWithoutIp, current);
                AnalyticsTracker.getInstance().logError(Constants.MSG_UNKNOWN_HOST + url + " " + e1.getMessage());
                HashMap<String, String> map = new HashMap<>();
                map.put(Constants.EVENT_PARAM_DOMAIN, hostWithoutIp);
                AnalyticsTracker.getInstance().event(Constants.EVENT_UNKNOWN_HOST).setParams(map).send();
            }
            // An empty result means no known host matched or no address was cached yet, and the
            // request then ends with "".
            url = resolveHost(url);
            if (TextUtils.isEmpty(url)) {
                return result;
            }

            try {
                url = url.replace(Constants.RETRY_URL_TARGET, Constants.RETRY_URL_REPLACEMENT);
                HttpRequest request = HttpRequest.create().setUrl(url);
                if (method.equals(Constants.REQUEST_TYPE_POST)) {
                    request.setMethod(Constants.METHOD_WITH_OUTPUT);
                }
                if (!TextUtils.isEmpty(param)) {
                    request.setBody(param);
                }
                if (!TextUtils.isEmpty(name)) {
                    request.setContentType(name);
                }
                if (!TextUtils.isEmpty(type)) {
                    request.setBodyContentType(type);
                }
                // The original host name travels in this header because the url now holds only the
                // address.
                request.addHeader(Constants.HOST_HEADER, hostWithoutIp);

                HttpResponse response = request.execute();
                // Unlike the first attempt, errors here are swallowed and result stays "".
                result = response.readBody();
            } catch (Throwable t) {
                long current2 = System.currentTimeMillis();
                long last2 = CacheStore.getLong(UpBaseSdk.getContext(), Constants.PREF_RETRY_ERROR);
                boolean shouldReport2 = (current2 - last2) > 86400000;
                if (shouldReport2) {
                    CacheStore.putLong(UpBaseSdk.getContext(), Constants.PREF_RETRY_ERROR, current2);
                    AnalyticsTracker.getInstance().logError(Constants.MSG_RETRY_ERROR + url + " " + t.getMessage());
                }
            }
        } catch (Throwable t) {
            // Covers failures other than UnknownHostException from the first attempt, such as a
            // MalformedURLException from setUrl.
            long current3 = System.currentTimeMillis();
            long last3 = CacheStore.getLong(UpBaseSdk.getContext(), Constants.PREF_REQUEST_ERROR);
            boolean shouldReport3 = (current3 - last3) > 86400000;
            if (shouldReport3) {
                CacheStore.putLong(UpBaseSdk.getContext(), Constants.PREF_REQUEST_ERROR, current3);
                AnalyticsTracker.getInstance().logError(Constants.MSG_REQUEST_ERROR + url + " " + t.getMessage());
            }
        }
        return result;
    }

    private static String buildHost(String url) {
        String host = "";
        try {
            int index1 = url.indexOf("//") + 2;
            int index2 = 0;
            if (url.indexOf(Constants.HOST_END_MARKER) > 0) {
                index2 = url.indexOf(Constants.HOST_END_MARKER) + 4;
            }
            if (url.indexOf(Constants.HOST_END_MARKER_ALT) > 0) {
                index2 = url.indexOf(Constants.HOST_END_MARKER_ALT) + 3;
            }
            if (index2 > index1) {
                host = url.substring(index1, index2);
            }
        } catch (Throwable t) {
            boolean shouldReport = false;
            long current = System.currentTimeMillis();
            long last = CacheStore.getLong(UpBaseSdk.getContext(), Constants.PREF_HOST_PARSE_ERROR);
            shouldReport = (current - last) > 86400000;
            if (shouldReport) {
                CacheStore.putLong(UpBaseSdk.getContext(), Constants.PREF_HOST_PARSE_ERROR, current);
                AnalyticsTracker.getInstance().logError(Constants.MSG_HOST_PARSE_ERROR + t.getMessage());
            }
        }
        return host;
    }

    /**
     * The host is placed verbatim between RESOLVE_URL_PREFIX and "/a", with no encoding.
     */
    private static String buildPath(String host) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(Constants.RESOLVE_URL_PREFIX)
            .append(host).append("/a");
        return stringBuilder.toString();
    }
}
