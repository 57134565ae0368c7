/*
 * Writes debug messages to the Android log under the tag "JMData".
 */
package com.seldaria.jmdata.common.util;

import android.util.Log;

public class LogUtil {

    public static void d(String msg) {
        Log.d("JMData", msg);
    }
}
