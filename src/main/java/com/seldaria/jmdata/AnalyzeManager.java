/*
 * Turns custom events into Event objects and routes each one through ThreadServiceManager as an
 * Intent extra; the analyze thread then calls processServiceIntent, which queues the event in
 * UploadManager and uploads at once when the event asks for a check. sdkInitialized must run
 * first: it makes FingerInfo take its puid from the configuration and starts the periodic upload
 * timer.
 */
package com.seldaria.jmdata;

import android.content.Context;
import android.content.Intent;

import com.seldaria.jmdata.comman.Event;
import com.seldaria.jmdata.comman.TimerManager;
import com.seldaria.jmdata.comman.UploadManager;
import com.seldaria.jmdata.common.model.FingerInfo;
import com.seldaria.jmdata.config.ApplicationContextHolder;
import com.seldaria.jmdata.config.GlobalSettingImpl;
import com.seldaria.jmdata.exception.ApiException;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Builds events on the caller's thread and hands them to the analyze thread, which queues them
 * for upload.
 */
class AnalyzeManager {

    private static final AnalyzeManager instance = new AnalyzeManager();

    static AnalyzeManager getInstance() {
        return instance;
    }

    static void sdkInitialized(Context context) {
        FingerInfo.setSetPuidListner(new FingerInfo.SetPuidListner() {
            @Override
            public String getPuid(Context ctx) {
                return GlobalSettingImpl.getInstance().getPuid();
            }
        });
        TimerManager.start();
    }

    void onCustomEvent(String eventName, Map ext) {
        // ApplicationContextHolder holds a context only after JMData.init; before that the event
        // gets null.
        Event event = new Event(eventName, ApplicationContextHolder.getContext());
        event.add(ext);
        post(event);
    }

    /**
     * The JSON object holds the event name under "ev" and its params.
     */
    void onCustomJsonObjectEvent(String json) throws ApiException {
        try {
            JSONObject jsonObject = new JSONObject(json);
            Event event = new Event(jsonObject.optString("ev"), ApplicationContextHolder.getContext());
            // Every key, "ev" included, is copied into the event's params.
            for (Iterator<String> keys = jsonObject.keys(); keys.hasNext(); ) {
                String key = keys.next();
                event.add(key, jsonObject.get(key));
            }
            post(event);
        } catch (Exception e) {
            // Any failure, a malformed string or a failing add, becomes an ApiException carrying
            // the input and the underlying message.
            throw ApiException.getJsonException(String.format("onEventWithJSON %s not a valid jsonObject", json),
                    e.getMessage());
        }
    }

    private void post(Event event) {
        Intent intent = new Intent();
        intent.putExtra("analyze_event", event);
        ThreadServiceManager.getInstance().processAnalyzeIntent(intent, ApplicationContextHolder.getContext());
    }

    void processServiceIntent(Intent intent, Context context) {
        Event event = intent.getParcelableExtra("analyze_event");
        UploadManager.getInstance().add(event);
        // An event marked for check flushes the whole queue now instead of waiting for the timer.
        if (event.isOnCheck()) {
            UploadManager.getInstance().upload();
        }
    }
}
