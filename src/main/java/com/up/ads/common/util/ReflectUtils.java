package com.up.ads.common.util;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Threads of the ad library (a pool for blocking work, one worker Handler for timers)
 * and lookups by name (resources, classes).
 */
public class ReflectUtils {
    /**
     * A cached pool: each blocking task gets an idle or a new thread.
     */
    private static final ExecutorService pool = Executors.newCachedThreadPool();
    private static Handler worker;

    private static synchronized Handler worker() {
        // The worker thread starts on first use and is never quit. All post calls share it and run
        // in order.
        if (worker == null) {
            HandlerThread thread = new HandlerThread("up-ads-worker");
            thread.start();
            worker = new Handler(thread.getLooper());
        }
        return worker;
    }

    public static void runAsync(Runnable r) {
        pool.execute(r);
    }

    public static void post(Runnable r) {
        worker().post(r);
    }

    public static void postDelayed(Runnable r, long delayMillis) {
        worker().postDelayed(r, delayMillis);
    }

    public static void remove(Runnable r) {
        worker().removeCallbacks(r);
    }

    /** 0 when the app has no resource of that type and name. */
    public static int getResourceId(Context context, String type, String name) {
        // getIdentifier takes the name before the type, e.g. ("icon", "drawable").
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static boolean hasClass(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** The key of the config bundled with the app: its package name. */
    public static String getDecodeKey(Context context) {
        return context.getPackageName();
    }
}
