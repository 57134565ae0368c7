/*
 * Detects at runtime which analysis agent classes can be loaded, and classifies the device's
 * current network connection. UpAnalysis calls the existence checks on every routed call; only the
 * combined check caches its answer, and only a positive one. The network helpers turn
 * ConnectivityManager state into the TYPE_ constants and then into short names such as "WIFI" or
 * "4G".
 */
package com.up.channel;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.up.ads.core.constants.Constants;

public class Util {

    /**
     * oldExists and newExists are overwritten on every check and hold only the latest result;
     * callers use the returned value instead.
     */
    private static boolean oldExists;

    private static boolean newExists;

    /**
     * Latches once true: after either agent class has loaded, analysisSdkExists stops probing. A
     * false result is not cached, so every call while it is false probes again.
     */
    private static boolean sdkExists;

    public static boolean analysisSdkExists() {
        if (sdkExists) {
            return true;
        }
        // The || stops after a successful old check, so newExists is not refreshed in that case.
        sdkExists = analysisOldExists() || analysisNewExists();
        return sdkExists;
    }

    public static boolean analysisOldExists() {
        try {
            // Class.forName also initializes the class on first load. Only ClassNotFoundException
            // is caught, so other loading errors propagate to the caller.
            Class.forName(Constants.OLD_ANALYSIS_CLASS);
            oldExists = true;
        } catch (ClassNotFoundException e) {
            oldExists = false;
        }
        return oldExists;
    }

    public static boolean analysisNewExists() {
        try {
            Class.forName(Constants.NEW_ANALYSIS_CLASS);
            newExists = true;
        } catch (ClassNotFoundException e) {
            newExists = false;
        }
        return newExists;
    }

    /**
     * Always true, so the fallback branches in UpAnalysis always reach CoreAnalysisAgent.
     */
    public static boolean analysisCoreSdkExists() {
        return true;
    }

    public static final int TYPE_NONE = -1;
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_2G = 2;
    public static final int TYPE_3G = 3;
    public static final int TYPE_4G = 4;

    public static int getNetworkType(Context context) {
        return getNetworkSubType(context);
    }

    public static String getNetworkSubTypeName(Context context, String defaultName) {
        return getNetworkSubTypeName(getNetworkSubType(context), defaultName);
    }

    public static String getNetworkSubTypeName(Context context) {
        return getNetworkSubTypeName(context, "NA");
    }

    /**
     * TYPE_UNKNOWN and any unlisted value both map to a name, and with the default "NA" the two
     * cannot be told apart. For example, 3 gives "3G" and 7 gives defaultName.
     */
    public static String getNetworkSubTypeName(int type, String defaultName) {
        switch (type) {
            case TYPE_NONE:
                return "NONE";
            case TYPE_UNKNOWN:
                return "NA";
            case TYPE_WIFI:
                return "WIFI";
            case TYPE_2G:
                return "2G";
            case TYPE_3G:
                return "3G";
            case TYPE_4G:
                return "4G";
            default:
                return defaultName;
        }
    }

    public static String getNetworkSubTypeName(int type) {
        return getNetworkSubTypeName(type, "NA");
    }

    /**
     * Extra subtype values handled below alongside the TelephonyManager constants, both treated as
     * 3G.
     */
    public static final int NETWORK_TD_SCDMA = 17;
    public static final int NETWORK_HUAWEI_TDS_HSDPA = 18;


    /**
     * Wi-Fi that is connected or connecting wins over mobile data. Mobile counts only when it is
     * available and connected or connecting; its subtype then picks 2G, 3G or 4G, and unknown or
     * unlisted subtypes give TYPE_UNKNOWN. With Wi-Fi off and mobile disconnected, the result is
     * TYPE_NONE (-1), named "NONE".
     */
    public static int getNetworkSubType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Constants.NETWORK_SERVICE);
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (info != null) {
            if (info.isConnectedOrConnecting()) {
                return TYPE_WIFI;
            }
        }
        NetworkInfo infoMobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (infoMobile != null && infoMobile.isAvailable() && infoMobile.isConnectedOrConnecting()) {
            int subType = infoMobile.getSubtype();
            switch (subType) {
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    return TYPE_2G;
                case NETWORK_TD_SCDMA:
                case NETWORK_HUAWEI_TDS_HSDPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    return TYPE_3G;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return TYPE_4G;
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    return TYPE_UNKNOWN;
                default:
                    return TYPE_UNKNOWN;
            }
        }
        return TYPE_NONE;
    }

    /**
     * Requires a fully connected network, so a network that is still connecting counts as
     * unavailable, unlike in getNetworkSubType; null info gives false.
     */
    public static boolean isNetworkAvailable(NetworkInfo info) {
        return (info != null && info.isConnected());
    }

    public static boolean isNetworkAvailable(Context context) {
        return isNetworkAvailable(getActiveNetworkInfo(context));
    }

    /**
     * Returns null when the manager is missing, when there is no active network, or when any
     * Throwable is raised, since it is swallowed here.
     */
    public static NetworkInfo getActiveNetworkInfo(Context context) {
        NetworkInfo info = null;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                info = cm.getActiveNetworkInfo();
            }
        } catch (Throwable t) {
        }
        return info;
    }

}
