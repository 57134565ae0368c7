/*
 * Receives AppsFlyer conversion and attribution callbacks and only writes each callback's name to
 * the log under the AFConversionListener tag; the conversion data and error messages are never
 * read. UnityPlayerActivity passes an instance to AppsFlyerLib.init.
 */
package com.norterex.planets.merge.evolve;

import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;

import java.util.Map;

public class AppsFlyerConversionUnityListener implements AppsFlyerConversionListener
{
  public void onInstallConversionDataLoaded(Map<String, String> conversionData)
  { Log.i("AFConversionListener", "onInstallConversionDataLoaded"); }
  
  public void onInstallConversionFailure(String errorMessage)
  { Log.i("AFConversionListener", "onInstallConversionFailure"); }
  
  public void onAppOpenAttribution(Map<String, String> conversionData)
  { Log.i("AFConversionListener", "onAppOpenAttribution"); }
  
  public void onAttributionFailure(String errorMessage)
  { Log.i("AFConversionListener", "onAttributionFailure"); }
}
