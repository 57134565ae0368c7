/*
 * Collects events in an in-memory list and flushes them in one POST: each event's data becomes one
 * element of a JSON array sent to the configured host, with 15 s connect and read timeouts. On an
 * HTTP 200 reply it records the reply's server_time and the local timestamp, then empties the
 * queue; on any failure it raises each event's try count and drops those that reach their limit.
 * add and upload synchronize on the instance, so an event added during an upload waits until it
 * ends.
 */
package com.seldaria.jmdata.comman;

import com.seldaria.jmdata.common.util.LogUtil;
import com.seldaria.jmdata.config.GlobalSettingImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Queues events and posts them as one JSON array to the configured upload host. A failed upload
 * keeps each event for the next one until it reaches its try limit.
 */
public class UploadManager {

    private static final UploadManager instance = new UploadManager();

    private final List<Event> queue = new ArrayList<Event>();
    /**
     * Seconds; 0 until the first successful upload.
     */
    private volatile long serverTime = 0;
    private volatile long clientTime = 0;

    public static UploadManager getInstance() {
        return instance;
    }

    public long getServerTime() {
        return serverTime;
    }

    public long getClientTime() {
        return clientTime;
    }

    public synchronized void add(Event event) {
        queue.add(event);
    }

    public synchronized void upload() {
        if (queue.isEmpty()) {
            return;
        }
        JSONArray array = new JSONArray();
        for (Event event : queue) {
            array.put(event.getData());
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(
                    GlobalSettingImpl.getInstance().getAnalyticsUploadHost()).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(array.toString().getBytes("UTF-8"));
            }
            // Any status other than 200, other 2xx codes included, goes to the retry path.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("upload answered " + conn.getResponseCode());
            }
            JSONObject reply = new JSONObject(read(conn.getInputStream()));
            // optLong yields 0 when the reply has no server_time.
            serverTime = reply.optLong("server_time");
            clientTime = AnalyzeUtil.getTimeStamp();
            queue.clear();
        } catch (Exception e) {
            LogUtil.d("upload failed: " + e);
            // One timestamp for the whole batch, so every event in it records the same try time.
            long now = System.currentTimeMillis();
            for (Iterator<Event> it = queue.iterator(); it.hasNext(); ) {
                Event event = it.next();
                event.increaseTryTime(now);
                if (event.touchMaxTryTime()) {
                    it.remove();
                }
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // A read returning 0 or -1 ends the loop.
            for (int n; (n = is.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
