/*
 * Merges three layers of params per event: the shared base params, then the extra params, then the
 * event's own, each later layer overriding the same key. logError builds an error event from the
 * one-shot extras and a message and sends it only while reporting is on; the extras are cleared
 * even when nothing is sent.
 */
package com.up.ads.common.util;

import com.up.ads.UpBaseSdk;
import com.up.channel.UpAnalysis;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The ad library's events and error reports. Each event carries the shared params (baseParams,
 * extraParams) and its own, and goes out through UpAnalysis.
 */
public class AnalyticsTracker {
    public static final String EVENT_ERROR = "sdk_error";
    public static final String PARAM_MESSAGE = "msg";

    /**
     * Synchronized maps, because init fills them from a pool thread while events read them.
     */
    public static final Map<String, String> baseParams = Collections.synchronizedMap(new HashMap<String, String>());
    public static final Map<String, String> extraParams = Collections.synchronizedMap(new HashMap<String, String>());

    private static final AnalyticsTracker instance = new AnalyticsTracker();
    private Map<String, String> extras;

    public static AnalyticsTracker getInstance() {
        return instance;
    }

    public static void putParam(String key, String value) {
        extraParams.put(key, value);
    }

    /** The given params go with the next logError. */
    public AnalyticsTracker setExtras(Map<String, String> extras) {
        this.extras = extras;
        return this;
    }

    public void logError(String message) {
        Map<String, String> params = new HashMap<>();
        if (extras != null) {
            params.putAll(extras);
            // Cleared so the extras apply to one error report only.
            extras = null;
        }
        // The message overrides any "msg" the extras carried.
        params.put(PARAM_MESSAGE, message);
        if (UpBaseSdk.isOpenReporting()) {
            event(EVENT_ERROR).setParams(params).send();
        }
    }

    public Event event(String name) {
        return new Event(name);
    }

    public static class Event {
        private final String name;
        private final Map<String, String> params = new HashMap<>();

        Event(String name) {
            this.name = name;
        }

        public Event setParams(Map<String, String> params) {
            this.params.putAll(params);
            return this;
        }

        public void send() {
            Map<String, String> all = new HashMap<>(baseParams);
            all.putAll(extraParams);
            all.putAll(params);
            UpAnalysis.log(UpBaseSdk.getContext(), name, all);
        }
    }
}
