/*
 * Gathers the string constants shared by the HTTP client, the host resolver, the report throttles,
 * request building and the choice of analysis agent. All are final except RESOLVE_URL_PREFIX,
 * which is built at class load from ServerUrls.baseUrl and can be reassigned at run time.
 */
package com.up.ads.core.constants;

import com.up.ads.abtest.ServerUrls;

/**
 * Fixed values of the ad library: HTTP names, host resolution, preference keys, events, request
 * params and the analysis SDK class names.
 */
public class Constants {
    // HTTP
    public static final String CHARSET = "UTF-8";
    /**
     * Both constants hold the same header name, so either selects the same HTTP header.
     */
    public static final String CONTENT_TYPE_HEADER = "Content-Type";
    public static final String BODY_CONTENT_TYPE_HEADER = "Content-Type";
    public static final String DEFAULT_BODY_CONTENT_TYPE = "text/plain; charset=UTF-8";
    public static final String METHOD_DEFAULT = "GET";
    /**
     * CoreAnalysisAgent sends its reports, which carry a body, with this method, POST.
     */
    public static final String METHOD_WITH_OUTPUT = "POST";
    public static final String METHOD_WITHOUT_OUTPUT = "HEAD";
    public static final String REQUEST_TYPE_GET = "GET";
    public static final String REQUEST_TYPE_POST = "POST";
    /**
     * Two spellings of the redirect header, so a lookup can fall back to the lower-case form when
     * the exact one is absent.
     */
    public static final String REDIRECT_HEADER = "Location";
    public static final String REDIRECT_HEADER_FALLBACK = "location";
    public static final String HOST_HEADER = "Host";

    // Host names of the library's servers, resolved over HTTP when the system resolver fails.
    public static final String HOST_END_MARKER = "test";
    public static final String HOST_END_MARKER_ALT = ".io";
    /**
     * Eleven hosts share the upads.test domain, each ending with HOST_END_MARKER.
     */
    public static final String RESOLVABLE_HOST_1 = "config.upads.test";
    public static final String RESOLVABLE_HOST_2 = "check.upads.test";
    public static final String RESOLVABLE_HOST_3 = "abt.upads.test";
    public static final String RESOLVABLE_HOST_4 = "gdpr.upads.test";
    public static final String RESOLVABLE_HOST_5 = "report.upads.test";
    public static final String RESOLVABLE_HOST_6 = "bid.upads.test";
    public static final String RESOLVABLE_HOST_7 = "auction.upads.test";
    public static final String RESOLVABLE_HOST_8 = "rank.upads.test";
    public static final String RESOLVABLE_HOST_9 = "server.upads.test";
    public static final String RESOLVABLE_HOST_10 = "cdn.upads.test";
    public static final String RESOLVABLE_HOST_11 = "apps.upads.test";
    /** Setting: the HTTP name service, on this machine (see ServerUrls). */
    public static String RESOLVE_URL_PREFIX = ServerUrls.baseUrl + "/resolve/";
    /**
     * Keys of the resolver's JSON answer: the Answer array holds entries whose type "1" marks an
     * address record and whose data field holds the address.
     */
    public static final String RESOLVE_ANSWER_KEY = "Answer";
    public static final String RESOLVE_ENTRY_TYPE_KEY = "type";
    public static final String RESOLVE_ENTRY_TYPE_ADDRESS = "1";
    public static final String RESOLVE_ENTRY_VALUE_KEY = "data";
    public static final String RETRY_URL_TARGET = "https://";
    public static final String RETRY_URL_REPLACEMENT = "http://";

    // Preference keys of the 24 h report throttles
    public static final String PREF_RESOLVE_SUCCESS_PREFIX = "up_resolve_ok_";
    /**
     * Keys ending in an underscore are prefixes that take a suffix to make one key per item; the
     * others stand alone.
     */
    public static final String PREF_RESOLVE_FAIL_PREFIX = "up_resolve_fail_";
    public static final String PREF_UNKNOWN_HOST_PREFIX = "up_unknown_host_";
    public static final String PREF_RESOLVE_ERROR = "up_resolve_error";
    public static final String PREF_RETRY_ERROR = "up_retry_error";
    public static final String PREF_REQUEST_ERROR = "up_request_error";
    public static final String PREF_HOST_PARSE_ERROR = "up_host_parse_error";

    // Events and error messages
    public static final String EVENT_RESOLVE_SUCCESS = "host_resolve_success";
    public static final String EVENT_RESOLVE_FAIL = "host_resolve_fail";
    public static final String EVENT_UNKNOWN_HOST = "unknown_host";
    public static final String EVENT_PARAM_HOST = "host";
    public static final String EVENT_PARAM_IP = "ip";
    public static final String EVENT_PARAM_DOMAIN = "domain";
    /**
     * Each message ends with ": " so the detail can be appended directly.
     */
    public static final String MSG_RESOLVE_ERROR = "resolve error: ";
    public static final String MSG_UNKNOWN_HOST = "unknown host: ";
    public static final String MSG_RETRY_ERROR = "retry error: ";
    public static final String MSG_REQUEST_ERROR = "request error: ";
    public static final String MSG_HOST_PARSE_ERROR = "host parse error: ";

    // Request params and paths
    public static final String KEY_APP_ID = "app_id";
    public static final String KEY_CHANNEL_ID = "channel_id";
    /**
     * aid, did and android_id are the three names CoreAnalysisAgent strips from reports once
     * privacy access is disabled.
     */
    public static final String KEY_ADVERTISING_ID = "aid";
    public static final String KEY_ANDROID_ID = "android_id";
    public static final String KEY_CLIENT_ID = "client_id";
    public static final String KEY_DEVICE_ID = "did";
    /**
     * Has slashes at both ends, so parts can be joined on either side without adding a separator.
     */
    public static final String PATH_CHECK_CONFIG = "/config/check/";
    public static final String PATH_SEPARATOR = "/";
    public static final String SDK_VERSION = "3007";

    // Analysis agents
    public static final String NETWORK_SERVICE = "connectivity";
    /**
     * Looked up by name through OldAnalysisAgent.call; NEW_ANALYSIS_CLASS is the target of
     * NewAnalysisAgent.
     */
    public static final String OLD_ANALYSIS_CLASS = "com.up.analysis.Analysis";
    public static final String NEW_ANALYSIS_CLASS = "com.up.analysis.v2.Analysis";
    public static final String SDK_INIT_MESSAGE = "analysis sdk init: ";
    public static final String CORE_INIT_START_MESSAGE = "no analysis sdk, core agent starts";
    public static final String CORE_INIT_MESSAGE = "core agent init: ";
}
