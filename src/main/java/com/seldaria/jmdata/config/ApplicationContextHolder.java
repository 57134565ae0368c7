/*
 * Keeps the application context, not the caller's activity, in a static field for code that has no
 * context of its own.
 */
package com.seldaria.jmdata.config;

import android.content.Context;

public class ApplicationContextHolder {

    private static Context context;

    public static void holdContext(Context ctx) {
        context = ctx.getApplicationContext();
    }

    /**
     * Null until JMData.init.
     */
    public static Context getContext() {
        return context;
    }
}
