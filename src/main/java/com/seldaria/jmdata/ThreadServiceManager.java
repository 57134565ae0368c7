/*
 * Moves analytics intent processing off the caller's thread onto one HandlerThread named
 * "analyzeThread". processAnalyzeIntent reads the event from the intent, wraps the intent with the
 * application context and posts it; the handler then calls AnalyzeManager.processServiceIntent on
 * that thread. The thread and handler are static, and checkThread rebuilds them before each post
 * if the thread is missing or no longer alive.
 */
package com.seldaria.jmdata;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.seldaria.jmdata.comman.Event;

public class ThreadServiceManager {

    private static HandlerThread analyzeThread;
    private static Handler analyzeHandler;
    private static final String THEADNAME = "analyzeThread";

    public static ThreadServiceManager getInstance() {
        return Instance.instance;
    }

    /**
     * True on the analytics thread; the match is by name substring, so any other thread whose name
     * contains "analyzeThread" also passes.
     */
    public static boolean onValidateThread() {
        return Thread.currentThread().getName().contains(THEADNAME);
    }

    private ThreadServiceManager() {
        checkThread();
    }

    private void checkThread() {
        // Double-checked under the class lock so two concurrent callers cannot both start a
        // thread; getLooper waits until the new thread's looper is ready.
        if (analyzeThread == null || !analyzeThread.isAlive()) {
            synchronized (ThreadServiceManager.class) {
                if (analyzeThread == null || !analyzeThread.isAlive()) {
                    analyzeThread = new HandlerThread(THEADNAME);
                    analyzeThread.start();
                    analyzeHandler = new Handler(analyzeThread.getLooper()) {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            AnalyzeThreadIntentObj data = (AnalyzeThreadIntentObj) msg.obj;
                            // The cast holds because processAnalyzeIntent is the only place that
                            // posts to this handler.
                            AnalyzeManager.getInstance().processServiceIntent(data.getIntent(), data.getContext());
                        }
                    };
                }
            }
        }
    }

    public void processAnalyzeIntent(Intent analyzeIntent, Context context) {
        checkThread();
        // A null intent, or a missing event extra when analyze_oncheck is true, throws
        // NullPointerException here; it is printed and execution continues to the null check
        // below.
        try {
            Event event = analyzeIntent.getParcelableExtra("analyze_event");
            boolean onCheck = analyzeIntent.getBooleanExtra("analyze_oncheck", false);
            if (onCheck) {
                event.setOnCheck(true);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        if (null != analyzeIntent && null != context) {
            /**
             * 这个地方采用了ApplicationContext
             * 遵循系统要求，避免内存泄漏
             */
            analyzeHandler.sendMessage(analyzeHandler.obtainMessage(101, new AnalyzeThreadIntentObj(
                    analyzeIntent, context.getApplicationContext())));
        }
    }
    
    class AnalyzeThreadIntentObj {
        
        Intent intent;
        
        Context context;

        public AnalyzeThreadIntentObj(Intent intent, Context context) {
            super();
            this.intent = intent;
            this.context = context;
        }

        public Intent getIntent() {
            return intent;
        }

        public Context getContext() {
            return context;
        }

    }

    /**
     * Holder class: the instance, and with it the thread, is created on the first getInstance
     * call, and class initialization makes that happen once.
     */
    static class Instance {
        static ThreadServiceManager instance = new ThreadServiceManager();
    }

}
