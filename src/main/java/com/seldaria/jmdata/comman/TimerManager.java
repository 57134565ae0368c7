/*
 * Drives UploadManager.upload on one daemon thread named "jmdataUpload": start schedules it with a
 * fixed delay, replacing any earlier schedule, pause cancels the schedule and queues one final
 * upload, and setGlobalDelayTime reschedules only while a schedule is active. All three methods
 * synchronize on the class, so task is changed by one caller at a time.
 */
package com.seldaria.jmdata.comman;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Uploads the queue on its own thread every interval while started, and once more when paused.
 */
public class TimerManager {

    private static final ScheduledExecutorService timer =
            Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "jmdataUpload");
                    // A daemon thread does not keep the process alive.
                    t.setDaemon(true);
                    return t;
                }
            });
    private static final Runnable upload = new Runnable() {
        @Override
        public void run() {
            UploadManager.getInstance().upload();
        }
    };
    private static long delayTime = 30000;
    private static ScheduledFuture<?> task;

    /**
     * In milliseconds; a running timer takes it at once.
     */
    public static synchronized void setGlobalDelayTime(long delay) {
        delayTime = delay;
        if (task != null) {
            start();
        }
    }

    public static synchronized void start() {
        if (task != null) {
            // cancel(false) lets an upload already running finish; the old schedule is replaced,
            // never doubled.
            task.cancel(false);
        }
        task = timer.scheduleWithFixedDelay(upload, delayTime, delayTime, TimeUnit.MILLISECONDS);
    }

    public static synchronized void pause() {
        if (task != null) {
            task.cancel(false);
            task = null;
        }
        // Queued on the same single thread, so it runs after any upload in progress.
        timer.execute(upload);
    }
}
