package com.up.ads.sdkcheck;

import android.content.Context;

import com.up.ads.adapter.model.AdNetwork;
import com.up.ads.tool.ToolLog;

/**
 * Logs, at start, the version of each network SDK that the app holds.
 */
public class SdkChecker {
    public static void init(Context context) {
        for (AdNetwork network : AdNetwork.values()) {
            // Only networks whose SDK is in the app are logged, and ToolLog drops these lines
            // unless its own debug switch is on.
            if (SdkInfo.isNetworkAvailable(network.getName())) {
                ToolLog.info(network.getName() + " " + SdkInfo.getSdkVersion(context, network.getName()));
            }
        }
    }
}
