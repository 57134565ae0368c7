package com.up.ads.common.utils;

import android.content.Context;

import com.sm.up.decode.UpDecode;
import com.up.ads.UPAdsSdk;
import com.up.ads.common.util.DeviceInfo;
import com.up.ads.common.util.ReflectUtils;

/**
 * Helpers for the bundled default config and the device's network type.
 */
public class SdkUtils {

    // The config used until the server has answered once: checks hourly, and offers the inner exit ads.
    private static final String DEFAULT_CONFIG = "{\"code\":200,\"data\":{\"check_interval\":3600,"
            + "\"ad_configs\":{\"exit\":{\"enabled\":1,\"custom_strategy\":\"list\","
            + "\"networks\":[{\"network_name\":\"inner\",\"timeout\":10}]}}}}";

    /** The bundled config, encoded as the server sends it. */
    public static String getDefaultConfig() {
        // Encodes with the SDK context's decode key, so the default can be read back by the same
        // decode step as a server answer.
        return UpDecode.encodeTextForString(DEFAULT_CONFIG, ReflectUtils.getDecodeKey(UPAdsSdk.getContext()));
    }

    public static String getNetworkType(Context context) {
        return DeviceInfo.getNetworkType(context);
    }
}
