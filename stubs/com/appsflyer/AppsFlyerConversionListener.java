/*
 * Stand-in for the AppsFlyer SDK's attribution callback interface (not rebuilt here): the members
 * that the game's listener implements.
 */
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {

    void onInstallConversionDataLoaded(Map<String, String> conversionData);

    void onInstallConversionFailure(String errorMessage);

    void onAppOpenAttribution(Map<String, String> conversionData);

    void onAttributionFailure(String errorMessage);
}
