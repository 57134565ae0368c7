/*
 * Calls static methods, by name, of the class named by Constants.OLD_ANALYSIS_CLASS; call is the
 * shared reflective helper that NewAnalysisAgent also uses. Each public method passes its exact
 * parameter types and arguments, and getters cast the result to String.
 */
package com.up.ads.tool.analysis;

import android.content.Context;

import com.up.ads.core.constants.Constants;

import java.util.List;
import java.util.Map;

/**
 * Calls the outside analysis SDK that Util finds under Constants.OLD_ANALYSIS_CLASS, by name, as
 * UpAnalysis uses it only when that class is present.
 */
public class OldAnalysisAgent {
    private static final String CLS = Constants.OLD_ANALYSIS_CLASS;

    /** Invokes the static method name(types) of the class cls. */
    static Object call(String cls, String name, Class<?>[] types, Object... args) {
        // Looks the class up again on every call, with no caching. The method must be public,
        // because getMethod finds only public members, and static, because invoke gets a null
        // receiver.
        try {
            return Class.forName(cls).getMethod(name, types).invoke(null, args);
        } catch (Exception e) {
            // Any failure (class not found, no such method, access, or an exception thrown inside
            // the target) becomes an unchecked IllegalStateException that keeps the cause.
            throw new IllegalStateException(e);
        }
    }

    public static void init(Context context, String appId, String appKey) {
        call(CLS, "init", new Class<?>[]{Context.class, String.class, String.class}, context, appId, appKey);
    }

    public static void count(String page) {
        call(CLS, "count", new Class<?>[]{String.class}, page);
    }

    public static void log(String page, String param) {
        call(CLS, "log", new Class<?>[]{String.class, String.class}, page, param);
    }

    public static void log(String page, List<Map<String, String>> paramList) {
        call(CLS, "log", new Class<?>[]{String.class, List.class}, page, paramList);
    }

    public static void log(String page, Map<String, String> params) {
        call(CLS, "log", new Class<?>[]{String.class, Map.class}, page, params);
    }

    public static void disableAccessPrivacyInformation() {
        call(CLS, "disableAccessPrivacyInformation", new Class<?>[0]);
    }

    public static void enableDebugMode(boolean enable) {
        call(CLS, "enableDebugMode", new Class<?>[]{boolean.class}, enable);
    }

    public static String getOpenId(Context context) {
        // The cast throws ClassCastException if the target returns a non-String; a null result
        // passes through.
        return (String) call(CLS, "getOpenId", new Class<?>[]{Context.class}, context);
    }

    public static String getAId(Context context) {
        return (String) call(CLS, "getAId", new Class<?>[]{Context.class}, context);
    }

    public static String getDId(Context context) {
        return (String) call(CLS, "getDId", new Class<?>[]{Context.class}, context);
    }

    public static String getUserId() {
        return (String) call(CLS, "getUserId", new Class<?>[0]);
    }

    public static String getCustomerId() {
        return (String) call(CLS, "getCustomerId", new Class<?>[0]);
    }

    public static void setCustomerId(String customerId) {
        call(CLS, "setCustomerId", new Class<?>[]{String.class}, customerId);
    }

    /**
     * This getProductId passes a Context to the target, unlike the other two agents' versions.
     */
    public static String getProductId(Context context) {
        return (String) call(CLS, "getProductId", new Class<?>[]{Context.class}, context);
    }
}
