package com.up.ads.abtest;

import android.content.Context;

import com.up.ads.UPAdsSdk;
import com.up.ads.abtest.callback.RequestCallback;
import com.up.ads.common.util.AnalyticsTracker;
import com.up.ads.common.util.CacheStore;
import com.up.ads.strings.ConfigKeys;

/**
 * A/B tests: at start, asks the server which test this install is in, unless the online config
 * turned A/B tests off; the answer goes with the analytics events.
 */
public class AbTestManager {
    public static void init(Context context) {
        // The switch is read from CacheStore only here at start, so a value stored later applies
        // from the next init.
        if (CacheStore.getBoolean(context, UPAdsSdk.KEY_ADS_ABTEST_DISENALBE, false)) return;
        AdHttpRequests.getAbtConfig(context, "", false, 0, "", "", 0, new String[0], new RequestCallback<String>() {
            @Override
            public void onSuccess(String process) {
                AnalyticsTracker.putParam(ConfigKeys.KEY_ABT_PROCESS, process);
            }

            @Override
            public void onFailed(Exception e) {
            }
        });
    }
}
