/*
 * Routes analytics calls from the app to whichever analysis agents can be loaded at runtime. Each
 * public method asks Util whether the old or new agent class is present. When either is present,
 * the call goes to each present one of the two, old first; otherwise it goes to CoreAnalysisAgent,
 * which Util always reports as present. The only shared state is the initialized flag, which makes
 * init a one-time step once it succeeds with a non-empty app id and key. The getters differ in
 * which agent's answer wins and in how they treat failures and null results.
 */
package com.up.channel;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.up.ads.tool.analysis.CoreAnalysisAgent;
import com.up.ads.tool.analysis.NewAnalysisAgent;
import com.up.ads.tool.analysis.OldAnalysisAgent;
import com.up.ads.tool.ToolLog;
import com.up.ads.core.constants.Constants;

import java.util.List;
import java.util.Map;

public class UpAnalysis {

    /**
     * Set only after an init call with non-empty appId and appKey; while it is false, a later init
     * call with valid values still runs. The counting and logging methods never read it, so they
     * forward calls even before init.
     */
    private static boolean initialized = false;

    public static void init(Context context, String appId, String appKey) {
        // Replaces the caller's context with the application-wide one before it reaches any agent;
        // a null context throws here, before any check.
        context = context.getApplicationContext();
        if (Util.analysisSdkExists()) {
            if (!initialized && !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(appKey)) {
                // Both agents are initialized in one call when both classes load, and the flag is
                // set only after both, so an exception from either init leaves it false.
                if (Util.analysisOldExists()) {
                    OldAnalysisAgent.init(context, appId, appKey);
                }
                if (Util.analysisNewExists()) {
                    NewAnalysisAgent.init(context, appId, appKey);
                }
                initialized = true;
                Log.i(ToolLog.TAG, Constants.SDK_INIT_MESSAGE + initialized);
            }
        } else {
            // Neither analysis SDK is on the classpath, fall back to the core SDK
            Log.i(ToolLog.TAG, Constants.CORE_INIT_START_MESSAGE);
            // Same guard as the branch above: an empty appId or appKey skips init and leaves
            // initialized false, which the log line below then reports.
            if (!initialized && !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(appKey)) {
                // Only the core agent receives the channel id from ChannelConfig.
                CoreAnalysisAgent.init(context, appId, appKey, ChannelConfig.CHANNEL_ID);
                initialized = true;
            }
            Log.i(ToolLog.TAG, Constants.CORE_INIT_MESSAGE + initialized);
        }
    }

    /**
     * There is no exception handling here, so a failure inside an agent reaches the caller.
     */
    public static void count(Context context, String page) {
        if (Util.analysisSdkExists()) {
            if (Util.analysisOldExists()) {
                OldAnalysisAgent.count(page);
            }
            if (Util.analysisNewExists()) {
                NewAnalysisAgent.count(page);
            }
        } else {
            if (Util.analysisCoreSdkExists()) {
                CoreAnalysisAgent.count(page);
            }
        }
    }

    /**
     * In the old/new branch this forwards to the agents' count method, while the core branch calls
     * CoreAnalysisAgent.log.
     */
    public static void log(Context context, String page) {
        if (Util.analysisSdkExists()) {
            if (Util.analysisOldExists()) {
                OldAnalysisAgent.count(page);
            }
            if (Util.analysisNewExists()) {
                NewAnalysisAgent.count(page);
            }
        } else {
            if (Util.analysisCoreSdkExists()) {
                CoreAnalysisAgent.log(page);
            }
        }
    }

    /**
     * Same routing as the other log overloads, with a single parameter string passed alongside the
     * page.
     */
    public static void log(Context context, String page, String param) {
        if (Util.analysisSdkExists()) {
            if (Util.analysisOldExists()) {
                OldAnalysisAgent.log(page, param);
            }
            if (Util.analysisNewExists()) {
                NewAnalysisAgent.log(page, param);
            }
        } else {
            if (Util.analysisCoreSdkExists()) {
                CoreAnalysisAgent.log(page, param);
            }
        }
    }

    /**
     * The list and each map in it are passed on as the same references, with no copying or
     * validation here.
     */
    public static void log(Context context, String page, List<Map<String, String>> paramList) {
        if (Util.analysisSdkExists()) {
            if (Util.analysisOldExists()) {
                OldAnalysisAgent.log(page, paramList);
            }
            if (Util.analysisNewExists()) {
                NewAnalysisAgent.log(page, paramList);
            }
        } else {
            if (Util.analysisCoreSdkExists()) {
                CoreAnalysisAgent.log(page, paramList);
            }
        }
    }

    public static void log(Context context, String page, Map<String, String> params) {
        if (Util.analysisSdkExists()) {
            if (Util.analysisOldExists()) {
                OldAnalysisAgent.log(page, params);
            }
            if (Util.analysisNewExists()) {
                NewAnalysisAgent.log(page, params);
            }
        } else {
            if (Util.analysisCoreSdkExists()) {
                CoreAnalysisAgent.log(page, params);
            }
        }
    }

    /**
     * Any Throwable from the agents, including Errors, is caught and printed, so the caller never
     * sees a failure.
     */
    public static void disableAccessPrivacyInformation() {
        try {
            if (Util.analysisSdkExists()) {
                if (Util.analysisOldExists()) {
                    OldAnalysisAgent.disableAccessPrivacyInformation();
                }
                if (Util.analysisNewExists()) {
                    NewAnalysisAgent.disableAccessPrivacyInformation();
                }
            } else {
                if (Util.analysisCoreSdkExists()) {
                    CoreAnalysisAgent.disableAccessPrivacyInformation();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Only a true argument is forwarded; enableDebugMode(false) returns without touching any
     * agent, so debug mode cannot be switched off through this method.
     */
    public static void enableDebugMode(boolean enable) {
        if (enable) {
            try {
                if (Util.analysisSdkExists()) {
                    if (Util.analysisOldExists()) {
                        OldAnalysisAgent.enableDebugMode(enable);
                    }
                    if (Util.analysisNewExists()) {
                        NewAnalysisAgent.enableDebugMode(enable);
                    }
                } else {
                    if (Util.analysisCoreSdkExists()) {
                        CoreAnalysisAgent.enableDebugMode(enable);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * When both old and new agents are present, both are queried and the new agent's id overwrites
     * the old one. On a Throwable, the value held at that moment is returned, which is "" if the
     * first query failed.
     */
    public static String getOpenId(Context context) {
        String openId = "";
        try {
            if (Util.analysisSdkExists()) {
                if (Util.analysisOldExists()) {
                    openId = OldAnalysisAgent.getOpenId(context);
                }
                if (Util.analysisNewExists()) {
                    openId = NewAnalysisAgent.getOpenId(context);
                }
            } else {
                if (Util.analysisCoreSdkExists()) {
                    openId = CoreAnalysisAgent.getOpenId(context);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return openId;
    }

    /**
     * The context is not passed on; the result is that of the no-argument getUserId.
     */
    public static String getUserId(Context context) {
        return getUserId();
    }

    /**
     * Uses the same precedence as getOpenId, with the new agent winning when both exist, and a
     * null from the last queried agent becomes "". For example, if old returns "a1" and new
     * returns null, the result is "" rather than "a1".
     */
    public static String getAId(Context context) {
        String deviceId = "";
        try {
            if (Util.analysisSdkExists()) {
                if (Util.analysisOldExists()) {
                    deviceId = OldAnalysisAgent.getAId(context);
                }
                if (Util.analysisNewExists()) {
                    deviceId = NewAnalysisAgent.getAId(context);
                }
            } else {
                if (Util.analysisCoreSdkExists()) {
                    deviceId = CoreAnalysisAgent.getAId(context);
                }
            }
            if (deviceId != null) {
                return deviceId;
            }
            return "";
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return deviceId;
    }

    /**
     * Mirrors getAId for the DId value, with the same overwrite order and the same null-to-empty
     * rule.
     */
    public static String getDId(Context context) {
        String deviceId = "";
        try {
            if (Util.analysisSdkExists()) {
                if (Util.analysisOldExists()) {
                    deviceId = OldAnalysisAgent.getDId(context);
                }
                if (Util.analysisNewExists()) {
                    deviceId = NewAnalysisAgent.getDId(context);
                }
            } else {
                if (Util.analysisCoreSdkExists()) {
                    deviceId = CoreAnalysisAgent.getDId(context);
                }
            }
            if (deviceId != null) {
                return deviceId;
            }
            return "";
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return deviceId;
    }

    /**
     * Unlike the other getters, the old agent wins here: its value is returned at once and the new
     * agent is not asked. Throwables are swallowed without logging, leaving "" or whatever was
     * assigned before the failure.
     */
    public static String getUserId() {
        String userId = "";
        try {
            if (Util.analysisSdkExists()) {
                if (Util.analysisOldExists()) {
                    return OldAnalysisAgent.getUserId();
                }
                if (Util.analysisNewExists()) {
                    userId = NewAnalysisAgent.getUserId();
                }
            } else {
                if (Util.analysisCoreSdkExists()) {
                    userId = CoreAnalysisAgent.getUserId();
                }
            }
        } catch (Throwable e) {
        }
        return userId;
    }

    /**
     * Follows getAId: the new agent overrides the old one, null becomes "", and a failure returns
     * the value held when it happened.
     */
    public static String getCustomerId() {
        String id = "";
        try {
            if (Util.analysisSdkExists()) {
                if (Util.analysisOldExists()) {
                    id = OldAnalysisAgent.getCustomerId();
                }
                if (Util.analysisNewExists()) {
                    id = NewAnalysisAgent.getCustomerId();
                }
            } else {
                if (Util.analysisCoreSdkExists()) {
                    id = CoreAnalysisAgent.getCustomerId();
                }
            }
            if (id != null) {
                return id;
            }
            return "";
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * The old agent takes precedence and is the only one given the context. If neither old nor new
     * is present, the SDK branch cannot be reached, and any Throwable also ends in "".
     */
    public static String getProductId(Context context) {
        try {
            if (Util.analysisSdkExists()) {
                if (Util.analysisOldExists()) {
                    return OldAnalysisAgent.getProductId(context);
                }
                if (Util.analysisNewExists()) {
                    return NewAnalysisAgent.getProductId();
                }
                return "";
            } else {
                if (Util.analysisCoreSdkExists()) {
                    return CoreAnalysisAgent.getProductId();
                }
            }
        } catch (Throwable e) {
        }
        return "";
    }

    /**
     * Writes to each available agent without a try/catch, so a failing old agent throws to the
     * caller and the new agent is skipped.
     */
    public static void setCustomerId(String customerId) {
        if (Util.analysisSdkExists()) {
            if (Util.analysisOldExists()) {
                OldAnalysisAgent.setCustomerId(customerId);
            }
            if (Util.analysisNewExists()) {
                NewAnalysisAgent.setCustomerId(customerId);
            }
        } else {
            if (Util.analysisCoreSdkExists()) {
                CoreAnalysisAgent.setCustomerId(customerId);
            }
        }
    }

}
