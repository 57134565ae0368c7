/*
 * Forwards each call to the static method of the same name and parameter types on the class named
 * by Constants.NEW_ANALYSIS_CLASS, with OldAnalysisAgent.call doing the reflective lookup.
 * Arguments pass through unchanged, and getters cast the returned Object to String. If the class
 * or method is missing, or the target throws, the call fails with IllegalStateException, so
 * callers must confirm the class is present first.
 */
package com.up.ads.tool.analysis;

import android.content.Context;

import com.up.ads.core.constants.Constants;

import java.util.List;
import java.util.Map;

/**
 * Calls the outside analysis SDK that Util finds under Constants.NEW_ANALYSIS_CLASS, by name, as
 * UpAnalysis uses it only when that class is present.
 */
public class NewAnalysisAgent {
    private static final String CLS = Constants.NEW_ANALYSIS_CLASS;

    public static void init(Context context, String appId, String appKey) {
        // Each type array must match the target's declared signature exactly, because getMethod
        // does no widening or boxing.
        OldAnalysisAgent.call(CLS, "init", new Class<?>[]{Context.class, String.class, String.class}, context, appId, appKey);
    }

    public static void count(String page) {
        OldAnalysisAgent.call(CLS, "count", new Class<?>[]{String.class}, page);
    }

    public static void log(String page, String param) {
        OldAnalysisAgent.call(CLS, "log", new Class<?>[]{String.class, String.class}, page, param);
    }

    public static void log(String page, List<Map<String, String>> paramList) {
        // List.class and Map.class choose between the two log overloads by declared type, not by
        // the argument's runtime class.
        OldAnalysisAgent.call(CLS, "log", new Class<?>[]{String.class, List.class}, page, paramList);
    }

    public static void log(String page, Map<String, String> params) {
        OldAnalysisAgent.call(CLS, "log", new Class<?>[]{String.class, Map.class}, page, params);
    }

    public static void disableAccessPrivacyInformation() {
        OldAnalysisAgent.call(CLS, "disableAccessPrivacyInformation", new Class<?>[0]);
    }

    public static void enableDebugMode(boolean enable) {
        // boolean.class, not Boolean.class, because the target takes a primitive; invoke unboxes
        // the argument.
        OldAnalysisAgent.call(CLS, "enableDebugMode", new Class<?>[]{boolean.class}, enable);
    }

    public static String getOpenId(Context context) {
        return (String) OldAnalysisAgent.call(CLS, "getOpenId", new Class<?>[]{Context.class}, context);
    }

    public static String getAId(Context context) {
        return (String) OldAnalysisAgent.call(CLS, "getAId", new Class<?>[]{Context.class}, context);
    }

    public static String getDId(Context context) {
        return (String) OldAnalysisAgent.call(CLS, "getDId", new Class<?>[]{Context.class}, context);
    }

    public static String getUserId() {
        return (String) OldAnalysisAgent.call(CLS, "getUserId", new Class<?>[0]);
    }

    public static String getCustomerId() {
        return (String) OldAnalysisAgent.call(CLS, "getCustomerId", new Class<?>[0]);
    }

    public static void setCustomerId(String customerId) {
        OldAnalysisAgent.call(CLS, "setCustomerId", new Class<?>[]{String.class}, customerId);
    }

    /**
     * Takes no Context, unlike OldAnalysisAgent.getProductId, so the target must declare
     * getProductId() with no parameters.
     */
    public static String getProductId() {
        return (String) OldAnalysisAgent.call(CLS, "getProductId", new Class<?>[0]);
    }
}
