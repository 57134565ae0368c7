/*
 * Stand-in for the AppsFlyer attribution SDK (not rebuilt here): it takes the calls and contacts
 * no attribution service, so no attribution callback fires.
 */
package com.appsflyer;

import android.app.Application;
import android.content.Context;

public class AppsFlyerLib {

    private static final AppsFlyerLib instance = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void init(String devKey, AppsFlyerConversionListener listener, Context context) {
    }

    public void setCustomerUserId(String id) {
    }

    public void startTracking(Application application) {
    }
}
