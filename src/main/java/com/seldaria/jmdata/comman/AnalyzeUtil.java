/*
 * Supplies the current time in whole seconds and a key built by joining the global cpid and gameid
 * with an underscore.
 */
package com.seldaria.jmdata.comman;

import android.content.Context;

import com.seldaria.jmdata.config.GlobalSettingImpl;

class AnalyzeUtil {

    public static long getTimeStamp() {
        return System.currentTimeMillis() / 1000;
    }

    public static String getCGI(Context con) {
        String cpid = GlobalSettingImpl.getInstance().getCpid();
        String gameid = GlobalSettingImpl.getInstance().getGameid();
        return cpid + "_" + gameid;

    }

}
