/*
 * Turns ad lifecycle callbacks from the MoPub mediation layer into named analytics events, each
 * built on the map from getBaseParamsMap (SDK version, OS, app version, optional rule, road and
 * model names from JDAdMasterManager, and user id). sendEvent delivers each map by reflection,
 * either to an onCustomEvent method found in SetUpContext or to JMData.onEvent. Static per-ad-unit
 * maps carry state between calls. MopubStartLoadAd stores the load's uuid, start time and ad type
 * and resets the waterfall counter; deliverResponse and deliverAdapterError add to that load's
 * counter and error list; the success or failure callback reads them back. Show callbacks also
 * push status changes into JDAdMasterManager's queue, and the finish and close callbacks share a
 * per-unit play-finished flag.
 */
package com.mopub.jlog;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.mopub.common.ClientMetadata;
import com.mopub.common.MoPub;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.network.AdResponse;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class LManager {
	/**
	 * The show, click and load callbacks compare against this ad type. Only for this type is the
	 * entrance replaced by JDAdMasterManager's recorded one, and only for this type does
	 * MopubFailLoadAd attach adapter failures.
	 */
	final static public String AD_TYPE_VIDEO = "reward";
	final static public String AD_TYPE_INSERT = "interstitial";
	/**
	 * Set to true when SetUpContext finds the onCustomEvent method; sendEvent then routes every
	 * event there instead of to JMData.
	 */
	static public boolean sendEventBySDk = false;
	static public  String SdkVersion = "1.3.5";
	static public  String TAG = "LManager";
	static public  String appVersionName = "1";
	/**
	 * Package name of the stored context, set by setUpLogger.
	 */
	static public  String pn;

	static public  Context mContext;

	/**
	 * Set by setUpLogger as cpid and gameid joined by "_", so "12" and "7" give "12_7"; a null
	 * part becomes the text "null".
	 */
	static public  String cgi;

	/**
	 * Set by setUpLogger (non-empty values only), injectPuid and setCurrentPuid.
	 */
	static public  String currentPuid = ""; //PUID
	/**
	 * Added as "uid" to every base map while it is non-null and non-empty.
	 */
	static public  String currentUid = ""; //app的账号ID
	
	/**
	 * Makes setUpLogger run JDAdMasterManager.init at most once per process, even across repeated
	 * setUpLogger calls.
	 */
	static public Boolean hadInit = false;
	

	/**
	 * Cached JMData class, filled lazily by initLog or sendEvent so later calls skip
	 * Class.forName.
	 */
	static public  Class classJMData;
	/**
	 * Receiver class found by SetUpContext; it stays null when the lookup fails.
	 */
	static public  Class aClassErawowPlaySDKManager = null;
	static public  Method aMethodOnCustomEvent = null;

	/**
	 * Cached JMData.onEvent method, looked up by sendEvent on first use.
	 */
	static public  Method onEvent;
	
	/**
	 * Gates elog, ilog and, through ilog, oklog; the direct Log calls elsewhere in this class
	 * print regardless.
	 */
	static public boolean showLoadingLog = false;
	
	/**
	 * Splits the text at each newline, then into pieces of at most 4000 characters, so each ilog
	 * call stays short. A 9000-character line with no newline prints as 0-4000, 4000-8000 and
	 * 8000-9000. The start++ steps past the newline character, which is never printed itself.
	 */
	static public void oklog(String thelog)
	{
		try {
			int start = 0;
			int logLength = thelog.length();
			while (start < logLength) {
				int end = thelog.indexOf('\n',start);
				 if(end ==-1){end = logLength;}
				// Because this is a do-while, an empty line between two newlines still produces
				// one empty ilog call.
				do {
					int nextline = Math.min(end,start+4000);
					ilog(thelog.substring(start,nextline));
					start = nextline;
				} while (start < end);
				start++;
			}

		}catch(Exception e){}
		
	}
	static public void elog(String aLog)
	{
		try {
			if(showLoadingLog){Log.e(TAG, aLog);}
		}catch(Exception e){}
	}
	static public void ilog(String aLog)
	{
		try {
			if(showLoadingLog){Log.i(TAG, aLog);}
		}catch(Exception e){}
	}
	/**
	 * Builds a fresh mutable map on every call, so callers may add keys freely. Rule, road and
	 * model names are copied only when JDAdMasterManager holds them non-null.
	 */
	static public Map getBaseParamsMap()
	{
		Map map = new HashMap();
		map.put("SdkVersion", SdkVersion);
		map.put("os", "ANDROID");
		map.put("version", appVersionName);
		if(JDAdMasterManager.ruleName!=null)
		{
			map.put("ruleName", JDAdMasterManager.ruleName);
		}
		if(JDAdMasterManager.roadName!=null)
		{
			map.put("roadName", JDAdMasterManager.roadName);
		}
		if(JDAdMasterManager.adModelName!=null)
		{
			map.put("adModelName", JDAdMasterManager.adModelName);
		}
		if(currentUid!=null && currentUid.length() != 0) {
                map.put("uid", currentUid);
        }
		return map;
	}
	/**
	 * Adds adUnitId and adType to the base map, skipping either one when it is null or empty.
	 */
	static public Map getBaseParamsMapWithAdUnitAndAdtype(String adUnitId, String adType)
	{
		Map map = getBaseParamsMap();
		if(adUnitId!=null&&adUnitId.length()>0){map.put("adUnitId",adUnitId);}
		if(adType!=null&&adType.length()>0){map.put("adType",adType);}
		return map;
	}
    static public String getSdkVersion()
    {
        return SdkVersion;
    }

	/**
	 * Reads the app version name, stores the context, then probes by reflection for
	 * onCustomEvent(Context, String, Map). Finding it switches sendEvent to that path; any
	 * failure, such as a missing class or method, switches it back to JMData. A
	 * NameNotFoundException leaves appVersionName at its previous value.
	 */
	static public void SetUpContext(Context aContext)
	{
		try {
			PackageManager packageManager = aContext.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(aContext.getPackageName(), 0);
			appVersionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		mContext = aContext;
		try {
			aClassErawowPlaySDKManager = Class.forName("com.erawow.paysdk.ErawowPlaySDKManager");
			aMethodOnCustomEvent = aClassErawowPlaySDKManager.getMethod("onCustomEvent",Context.class,String.class,Map.class);
			sendEventBySDk = true;
		}catch (Exception e){
			sendEventBySDk = false;
		}
	}
	static public Context getContext(){
		return mContext;
	}

	public static boolean isSendEvenBySDK()
	{
		return sendEventBySDk;
	}
	/**
	 * Unlike setCurrentUid, this ignores null and empty ids, so an existing uid is kept.
	 */
	static public void setUserId(String uid)
	{
		if(uid!=null && uid.length()>0) {
			currentUid = uid;
		}
	}

	/**
	 * Records the version name, context, cgi and puid, then initializes JDAdMasterManager once. A
	 * null or empty puid keeps the previous currentPuid. A null aContext throws at its first use
	 * below, before the null check is reached, so the outer catch logs the error and nothing is
	 * stored.
	 */
	static public void setUpLogger(Context aContext,String aKey, String puid, String cpid, String gameid){
		try {
			try {
				PackageManager packageManager = aContext.getPackageManager();
				PackageInfo packageInfo = packageManager.getPackageInfo(aContext.getPackageName(), 0);
				appVersionName = packageInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			Log.i(TAG, "setUpLogger");
			Log.i(TAG, "setUpLogger-puid:" + puid);
			Log.i(TAG, "setUpLogger-cpid:" + cpid);
			Log.i(TAG, "setUpLogger-gameid:" + gameid);
			
			if (aContext == null) {
				Log.e(TAG, "setUpLogger-mContext:is null");
			} else {
				mContext = aContext;
				Log.i(TAG, "setUpLogger-mContext:" + "not null");
			}
			cgi = cpid + "_" + gameid;
			if (puid != null && puid.length() > 0){
				currentPuid = puid;
			}
			pn = mContext.getPackageName();

			if (!hadInit) {
				// The flag is set before init is attempted, so a later setUpLogger call does not
				// retry a failing init.
				hadInit = true;
				
				try {
					JDAdMasterManager.init(mContext);
				}catch (Exception e){
					elog("classJDAdManager init error");
					e.printStackTrace();
				}
				
			}

			
		} catch (Exception e) {
			Log.e(TAG, "setUpLogger-Error:");
            e.printStackTrace();
		}
	};
	/**
	 * Instantiates FingerInfo by reflection with the context and calls its getUid(Context). A
	 * missing class or method, or any exception, leaves the result as "unknow"; a null uid from
	 * the call is returned as null.
	 */
	static public String getPuid(Context aContext) {
		String puid = "unknow";
		try {

			Class fingerInfoClass = Class.forName("com.seldaria.jmdata.common.model.FingerInfo");
			Constructor aConstructor = fingerInfoClass.getConstructor(Context.class);
			Object aInstance = aConstructor.newInstance(aContext);
			Method getUid = fingerInfoClass.getMethod("getUid",Context.class);
			puid = (String)getUid.invoke(aInstance,aContext);
			Log.e("LManager", "getPuid From base:"+ puid);
			

		} catch (Exception e) {
			Log.e("LManager", "getPuid--ERROR");
		}
		return puid;
	}
	
	static public void injectPuid(String apuid) {
		currentPuid = apuid;
	}

	/**
	 * Starts JMData by reflection. init(key, secret) returns a configuration object, which gets
	 * the upload host and, when puid is non-empty, the puid. That object is then passed with the
	 * context to JMData.init. This method shares the cached classJMData with sendEvent. Any
	 * exception skips the remaining steps and is reported only through elog.
	 */
	static public void initLog(String key, String secret, String puid, Context aContext){
		try {

			Class configClass = Class.forName("com.seldaria.jmdata.config.JMConfiguration");
			Method initMd = configClass.getMethod("init", String.class,String.class);
			Object config = initMd.invoke(configClass,key,secret);

			Method SetUpload = configClass.getMethod("setAnalyticsUploadHost",String.class);
			SetUpload.invoke(config,"https://apigateway.example/prod/");
			if(puid!=null && puid.length()>0)
			{
				Method SetPUID = configClass.getMethod("setPUID",String.class);
				SetPUID.invoke(config,puid);
			}
			if(classJMData==null)
			{
				classJMData = Class.forName("com.seldaria.jmdata.JMData");
			}
			Method init = classJMData.getMethod("init",Context.class,configClass);
			init.invoke(configClass,aContext,config);

		} catch (Exception e) {
			elog("Init--JMData---Error");
		}
	}

	/**
	 * Ad type per ad unit, recorded by MopubStartLoadAd through setAduitType.
	 */
	public static HashMap<String,String> map_adUnitType = new HashMap<>();
	
	/**
	 * Number of MopubStartLoadAd calls since the process started, sent as adunitNumber by
	 * MopubBatchLoadFinish; repeated loads of one unit each count.
	 */
	public static long totalLoad = 0;
	
	/**
	 * Lets MopubBatchLoadFinish send its event at most once per process.
	 */
	private static boolean hadSendMopubBatchLoadFinish = false;

	static public void setAduitType(String adunit,String adtype)
	{
		if(map_adUnitType==null)
		{
			map_adUnitType = new HashMap<>();
		}
		map_adUnitType.put(adunit,adtype);
		
	}
	/**
	 * Returns null for a unit that was never recorded; "unknow" comes back only if the lookup
	 * itself throws.
	 */
	static public String getAdunitType(String adunit)
	{
		String atype = "unknow";
		try
		{
			atype = map_adUnitType.get(adunit);
		}catch (Exception e){}
		return atype;
	}
	static public void setCurrentPuid(String aPuid){
		currentPuid = aPuid;
	}
	static public void setCurrentUid(String aUid)
	{
		currentUid = aUid;
	}

	/**
	 * The advertising id is only written to the log; the event carries the base map alone.
	 */
	static public void MopubInit()
	{
		try {
			Log.i(TAG, "OnMopubInit===idfa:" + getDeviceID());
			Map map = getBaseParamsMap();
			sendEvent("MopubInit", map);
		} catch (Exception e) {
			Log.i(TAG, "MopubInit===ERR");
		}
	}
	static public void MopubInitSucc()
	{
		try {
			Log.i(TAG, "MopubInitSucc===idfa:" + getDeviceID());
			Map map = getBaseParamsMap();
			sendEvent("MopubInitSucc", map);
		} catch (Exception e) {
			Log.i(TAG, "MopubInitSucc===ERR");
		}
	}

	/**
	 * Skips the put when the key or value is null or empty, so events omit absent fields instead
	 * of carrying empty strings. The non-empty fallbacks "unknow", "adnull" and "error" from the
	 * lookups are still sent.
	 */
	static private void CheckNotNullAndAddToMap(String aKey,String aValue,Map aMap)
	{
		if(aKey!=null && aValue!=null){
			if(aKey.length()>0 && aValue.length()>0){
				aMap.put(aKey,aValue);
			}
		}
	}
	/**
	 * Reports an ad beginning to show. For the reward type, the caller's entrance is replaced by
	 * the one JDAdMasterManager recorded for the unit, while the original is kept for the
	 * cache-status lookup. Network, placement and the three prices parsed from the click-tracking
	 * URL are added when present, and the unit's queue entry moves to SHOWING. The event is sent
	 * even when those side steps fail.
	 */
	static public void MopubStartPlayAd(String adType,String adUnitId,String adEntrance,AdResponse mAdResponse)
	{
		try {
			String orign_adEntrance = adEntrance;
			// A null adType throws here, and the outer catch drops the whole event; the other
			// show, click and load callbacks behave the same way.
			if(adType.equals(AD_TYPE_VIDEO)){
				adEntrance = JDAdMasterManager.getEntryFromTemReferenceMap(adUnitId);
			}

			String adSource = "unknow";
			String adPlacementId = "unknow";
			Map map = getBaseParamsMapWithAdUnitAndAdtype(adUnitId,adType);
			adSource = getNetworkType(mAdResponse);
			adPlacementId = getPlacementId(mAdResponse);
			String bidPrice = getPriceFromAdResponse(mAdResponse,"bid_price");
			String ChargePrice = getPriceFromAdResponse(mAdResponse,"charge_price");
			String AscPrice = getPriceFromAdResponse(mAdResponse,"asc_price");
			CheckNotNullAndAddToMap("adSource", adSource, map);
			CheckNotNullAndAddToMap("adPlacementId", adPlacementId, map);
			CheckNotNullAndAddToMap("bidPrice", bidPrice, map);
			CheckNotNullAndAddToMap("chargePrice", ChargePrice, map);
			CheckNotNullAndAddToMap("ascPrice", AscPrice, map);
			CheckNotNullAndAddToMap("AdEntrance", adEntrance, map);
			try{
				// Put directly, so a null price is still stored under the key, unlike the checked
				// fields above.
				map.put("placementPrice",JDAdMasterManager.getAdunitIdCurrentCachePlacementPrice(adUnitId));
			}catch (Exception e){}
			try{
				Map cacheStatus = JDAdMasterManager.getCacheStatus(adUnitId,orign_adEntrance,adType);
				map.put("cacheStatus",cacheStatus);
				for (Map.Entry entry: (Set<Map.Entry>) cacheStatus.entrySet()) {
				}
			}catch (Exception e){
				Log.e(TAG, "MopubStartPlayAd---ERROR");
                e.printStackTrace();
			}
			try {
				JDAdMasterManager.ModifyAdsQueue(adUnitId,JDAdStatus.AD_STATUS_SHOWING,getPlacementId(mAdResponse));
			}catch (Exception e){
				elog("onRewardedVideoStarted---err---video");
			}
			sendEvent("MopubStartPlayAd", map);
			Log.i(TAG, "MopubStartPlayAd-------AdEntrance==" + adEntrance + "===adType:" + adType
					+ "===adUnit:" + adUnitId+"===adSource:"+getNetworkType(mAdResponse)+"======adPlacementId:"+getPlacementId(mAdResponse)
					+"===chargePrice:"+ChargePrice);
			
		} catch (Exception e) {
			Log.i(TAG, "MopubStartPlayAd===ERR");
		}
		
	}

	/**
	 * Routes the event to the onCustomEvent method when SetUpContext found it, passing the stored
	 * context. Otherwise it resolves JMData.onEvent once and caches it. Exceptions from the lookup
	 * or the call are caught and logged, so callers never see delivery failures and cannot tell
	 * whether an event was sent.
	 */
	public static void sendEvent(String event,Map map)
	{
		try {
			if(isSendEvenBySDK()){
				aMethodOnCustomEvent.invoke(null,getContext(),event,map);
			}else{
				if(classJMData==null)
				{
					classJMData = Class.forName("com.seldaria.jmdata.JMData");
				}
				if(onEvent==null)
				{
					onEvent = classJMData.getMethod("onEvent", String.class,Map.class);
				}
				onEvent.invoke(classJMData, event, map);
			}

		}catch (Exception e){
			elog("LManager sendEvent Error");
			e.printStackTrace();
		}
	};
	/**
	 * Reports a completed play. The unit moves to READY_TO_CLICK_OR_CLOSE in the queue, and the
	 * play-finished flag that MopubClosePlayAd later reads is set before the event is built.
	 */
	static public void MopubFinishPlayAd(String adType,String adUnitId,String adEntrance,AdResponse mAdResponse)
	{
		try {
			if(adType.equals(AD_TYPE_VIDEO)){
				adEntrance = JDAdMasterManager.getEntryFromTemReferenceMap(adUnitId);
			}
			try {
				JDAdMasterManager.ModifyAdsQueue(adUnitId,JDAdStatus.AD_STATUS_READY_TO_CLICK_OR_CLOSE,getPlacementId(mAdResponse));
			}catch (Exception err){
				elog("ModifyAdsQueue---Error---onRewardedVideoCompleted");
			}
			// The flag is set before the map is built, so a failure while building this event
			// still leaves it true for the close event.
			mark_video_play_finish(adUnitId,true);

			Map map = getBaseParamsMapWithAdUnitAndAdtype(adUnitId,adType);
			String adSource = getNetworkType(mAdResponse);
			String adPlacementId = getPlacementId(mAdResponse);
			String MpPrice = getMpPrice(mAdResponse);
			String bidPrice = getPriceFromAdResponse(mAdResponse,"bid_price");
			String ChargePrice = getPriceFromAdResponse(mAdResponse,"charge_price");
			String AscPrice = getPriceFromAdResponse(mAdResponse,"asc_price");
			CheckNotNullAndAddToMap("bidPrice", bidPrice, map);
			CheckNotNullAndAddToMap("chargePrice", ChargePrice, map);
			CheckNotNullAndAddToMap("ascPrice", AscPrice, map);
			CheckNotNullAndAddToMap("adSource", adSource, map);
			CheckNotNullAndAddToMap("adPlacementId", adPlacementId, map);
			CheckNotNullAndAddToMap("MpPrice", MpPrice, map);
			CheckNotNullAndAddToMap("AdEntrance", adEntrance, map);
			try{
				map.put("placementPrice",JDAdMasterManager.getAdunitIdCurrentCachePlacementPrice(adUnitId));
			}catch (Exception e){
				elog("MopubFinishPlayAd--get place error");
			}
			sendEvent("MopubFinishPlayAd", map);
			Log.i(TAG, "MopubFinishPlayAd-------AdEntrance==" + adEntrance + "===adType:" + adType
					+ "===adUnit:" + adUnitId+"===adSource:"+getNetworkType(mAdResponse)+"===chargePrice:"+ChargePrice
					+ "===adPlacementId:"+getPlacementId(mAdResponse));
			
		} catch (Exception e) {
			Log.i(TAG, "MopubFinishPlayAd===ERR");
		}
		
	}
	/**
	 * Reports a close. The queue entry moves to CLOSE_ADD, isFinish is sent from the flag set by
	 * MopubFinishPlayAd, and then the flag is cleared so the next show starts at false.
	 */
	static public void MopubClosePlayAd(String adType,String adUnitId,String adEntrance,AdResponse mAdResponse)
	{
		try
		{
			if(adType.equals(AD_TYPE_VIDEO)){
				adEntrance = JDAdMasterManager.getEntryFromTemReferenceMap(adUnitId);
			}
			try {
				JDAdMasterManager.ModifyAdsQueue(adUnitId,JDAdStatus.AD_STATUS_CLOSE_ADD,getPlacementId(mAdResponse));
			}catch (Exception e){
				elog("ModifyAdsQueue---err---video");
			}

			Map map = getBaseParamsMapWithAdUnitAndAdtype(adUnitId,adType);
			String adSource = getNetworkType(mAdResponse);
			String adPlacementId = getPlacementId(mAdResponse);
			String MpPrice = getMpPrice(mAdResponse);
			// For a unit whose flag was never set this value is null, and null is stored under
			// isFinish.
			Boolean isFinish = id_video_play_finish(adUnitId);
			String bidPrice = getPriceFromAdResponse(mAdResponse,"bid_price");
			String ChargePrice = getPriceFromAdResponse(mAdResponse,"charge_price");
			String AscPrice = getPriceFromAdResponse(mAdResponse,"asc_price");
			CheckNotNullAndAddToMap("bidPrice", bidPrice, map);
			CheckNotNullAndAddToMap("chargePrice", ChargePrice, map);
			CheckNotNullAndAddToMap("ascPrice", AscPrice, map);

			CheckNotNullAndAddToMap("adSource", adSource, map);
			CheckNotNullAndAddToMap("adPlacementId", adPlacementId, map);
			CheckNotNullAndAddToMap("AdEntrance", adEntrance, map);
			CheckNotNullAndAddToMap("MpPrice", MpPrice, map);
			map.put("isFinish", isFinish);
			try{
				map.put("placementPrice",JDAdMasterManager.getAdunitIdCurrentCachePlacementPrice(adUnitId));
			}catch (Exception e){
				elog("MopubClosePlayAd--get place error");
			}
			sendEvent("MopubClosePlayAd", map);
			Log.i(TAG, "MopubClosePlayAd-------AdEntrance==" + adEntrance + "===adType:" + adType
					+ "===adUnit:" + adUnitId+"===adSource:"+getNetworkType(mAdResponse)+"===chargePrice:"+ChargePrice
					+ "===adPlacementId:"+getPlacementId(mAdResponse)+"===PlayFinish:"+isFinish);
			// The flag is cleared only after the event is sent; if anything above throws, it keeps
			// its value.
			mark_video_play_finish(adUnitId,false);
		} catch (Exception e) {
			Log.i(TAG, "MopubClosePlayAd===ERR");
		}
	}
	/**
	 * Reports a click. The queue entry goes back to READY_TO_CLICK_OR_CLOSE, as after a finished
	 * play, and the same price, source and placement fields are attached.
	 */
	static public void MopubClickAd(String adType,String adUnitId,String adEntrance,AdResponse mAdResponse)
	{
		try {
			if(adType.equals(AD_TYPE_VIDEO)){
				adEntrance = JDAdMasterManager.getEntryFromTemReferenceMap(adUnitId);
			}
			try {
				JDAdMasterManager.ModifyAdsQueue(adUnitId,JDAdStatus.AD_STATUS_READY_TO_CLICK_OR_CLOSE,getPlacementId(mAdResponse));
			}catch (Exception e){
				elog("MopubClickAd---err---video");
			}

			Map map = getBaseParamsMapWithAdUnitAndAdtype(adUnitId,adType);
			String adSource = getNetworkType(mAdResponse);
			String adPlacementId = getPlacementId(mAdResponse);
			String MpPrice = getMpPrice(mAdResponse);
			String bidPrice = getPriceFromAdResponse(mAdResponse,"bid_price");
			String ChargePrice = getPriceFromAdResponse(mAdResponse,"charge_price");
			String AscPrice = getPriceFromAdResponse(mAdResponse,"asc_price");
			CheckNotNullAndAddToMap("bidPrice", bidPrice, map);
			CheckNotNullAndAddToMap("chargePrice", ChargePrice, map);
			CheckNotNullAndAddToMap("ascPrice", AscPrice, map);
			CheckNotNullAndAddToMap("adSource", adSource, map);
			CheckNotNullAndAddToMap("MpPrice", MpPrice, map);
			CheckNotNullAndAddToMap("adPlacementId", adPlacementId, map);
			CheckNotNullAndAddToMap("AdEntrance", adEntrance, map);
			try{
				map.put("placementPrice",JDAdMasterManager.getAdunitIdCurrentCachePlacementPrice(adUnitId));
			}catch (Exception e){
				elog("MopubClickAd--get place error");
			}

			sendEvent("MopubClickAd", map);
			Log.i(TAG, "MopubClickAd-------AdEntrance==" + adEntrance + "===adType:" + adType
					+ "===adUnit:" + adUnitId+"===adSource:"+getNetworkType(mAdResponse)+"===chargePrice:"+ChargePrice
					+ "===adPlacementId:"+getPlacementId(mAdResponse));
			
		} catch (Exception e) {
			Log.i(TAG, "MopubClickAd===ERR");
		}
	}
	/**
	 * Starts tracking one load of an ad unit. The success and failure callbacks read back the
	 * start time, waterfall counter and uuid stored here, so this must run first. A new start for
	 * the same unit overwrites the previous load's uuid and timestamp.
	 */
	static public void MopubStartLoadAd(String adType,String adUnitId,String uuid)
	{
		try {
			try {
				JDAdMasterManager.ModifyAdsQueue(adUnitId,JDAdStatus.AD_STATUS_LOAD_ING,"");
			}catch (Exception e){
				elog("MopubStartLoadAd---ModifyAdsQueue---err---video");
			}
			
			setAduitType(adUnitId,adType);
			MarkAdUnit_TS_StartLoad(adUnitId);
			// Clearing the counter makes waterfallLevel count only the responses delivered since
			// this start.
			reset_count_to_map_water_fall(adUnitId);
			mark_video_play_finish(adUnitId,false);
			// deliverAdapterError files errors under the uuid stored here. With overlapping loads
			// of one unit, errors go under whichever uuid was stored last.
			setCurrentNetworkRequestUUid(adUnitId,uuid);
			Map map = getBaseParamsMapWithAdUnitAndAdtype(adUnitId,adType);
			CheckNotNullAndAddToMap("adLoadingId",uuid ,map);
			totalLoad = totalLoad+1;
			sendEvent("MopubStartLoadAd", map);
			
			Log.i(TAG, String.format("MopubStartLoadAd adType:%-15s adUnitId:%-25s adLoadingId%-25s:",adType,adUnitId,uuid));
		} catch (Exception e) {
			Log.i(TAG, "MopubStartLoadAd===ERR");
		}
	}
	/**
	 * Sends the waterfall for the unit's current load as one string of "network-placement" labels
	 * in list order; two responses give "[a-1, b-2]". A null or empty list still sends "[]",
	 * because that string is non-empty.
	 */
	static public void MopubNetReturnLoadAd(String adType,String adUnitId,List<AdResponse> list)
	{
		try {
			ArrayList<String> list_waterfall = new ArrayList<String>();
			
			if(list!=null && list.size()>0){
				for (AdResponse aAdResponse:list)
				{
					String networkType = getNetworkType(aAdResponse);
					String placementId = getPlacementId(aAdResponse);
					list_waterfall.add(networkType+"-"+placementId);
				}
			}

			String uuid = getCurrentNetworkRequestUUid(adUnitId);
			Map map = getBaseParamsMapWithAdUnitAndAdtype(adUnitId,adType);
			CheckNotNullAndAddToMap("adLoadingId",uuid ,map);
			CheckNotNullAndAddToMap("waterfall",list_waterfall.toString(),map);

			sendEvent("MopubNetReturnLoadAd", map);
		} catch (Exception e) {
			Log.i(TAG, "MopubNetReturnLoadAd--Err");
			
		}
	}

	/**
	 * A null response is treated as a failed load: the queue entry is marked LOAD_FAIL when the
	 * unit id is non-empty, and no success event is sent.
	 */
	static public void MopubSuccLoadAd(String adType,String adUnitId,AdResponse mAdResponse)
	{
		try {
			if(mAdResponse==null)
			{
				Log.e(TAG, "MopubSuccLoadAd------------adUnit:"+adUnitId+"----mAdResponse is null");
				if(adUnitId!=null && adUnitId.length()!=0)
				{
					JDAdMasterManager.ModifyAdsQueue(adUnitId,JDAdStatus.AD_STATUS_LOAD_FAIL,"");
				}
				return;
			}
			try {
				JDAdMasterManager.ModifyAdsQueue(adUnitId,JDAdStatus.AD_STATUS_LOAD_SUCCESS,getPlacementId(mAdResponse));
			}catch (Exception e){
				elog("MopubSuccLoadAd---ModifyAdsQueue---err---video");
			}
			
			// Milliseconds since MopubStartLoadAd for this unit, or 0 when no start was recorded.
			Long cost_time = GET_Time_COST(adUnitId);
			// Counter bumped by deliverResponse since the last MopubStartLoadAd for this unit.
			int waterfallLevel = get_count_in_map_water_fall(adUnitId);
			String adLoadingSuccId = getNetworkType(mAdResponse)+"-"+getPlacementId(mAdResponse);

			String uuid = getCurrentNetworkRequestUUid(adUnitId);
			Map map = getBaseParamsMapWithAdUnitAndAdtype(adUnitId,adType);
			CheckNotNullAndAddToMap("adLoadingId",uuid ,map);
			// Put unconditionally after the checked put, so adLoadingId is present even when the
			// uuid is null or empty.
			map.put("adLoadingId",uuid);
			map.put("loadingTime",cost_time);
			map.put("waterfallLevel",waterfallLevel);
			map.put("loadingSucc",adLoadingSuccId);
			try{
				map.put("placementPrice",JDAdMasterManager.getAdunitIdCurrentCachePlacementPrice(adUnitId));
			}catch (Exception e){}
			try {
				// Sent for every ad type, as the array of adapter failure objects filed under this
				// load's uuid, or an empty array when none were filed.
				map.put("adapterFailure",getAdapterErrString(uuid));
			}catch (Exception e){}
			try{
				if(adType.equals(AD_TYPE_VIDEO))
				{
					map.put("adapterFailure",getAdapterErrString(uuid));
				}
			}catch (Exception e){}

			sendEvent("MopubSuccLoadAd", map);
			Log.i(TAG, String.format("MopubSuccLoadAd adType:%-15s adUnitId:%-25s adLoadingId%-25s:",adType,adUnitId,uuid));

		} catch (Exception e) {
			Log.e(TAG, "MopubSuccLoadAd===ERR");
		}
	}
	/**
	 * Reports a failed load with the same timing, waterfall and uuid fields as the success event,
	 * plus the error code text and fromStep. Adapter failures are attached only for the reward
	 * type.
	 */
	static public void MopubFailLoadAd(String adType,String adUnitId,MoPubErrorCode mpErrCode,int fromStep)
	{
		
		try {
			try {
				JDAdMasterManager.ModifyAdsQueue(adUnitId,JDAdStatus.AD_STATUS_LOAD_FAIL,"");
			}catch (Exception e){
				elog("ModifyAdsQueue---err---video");
			}

			Long cost_time = GET_Time_COST(adUnitId);
			int waterfallLevel = get_count_in_map_water_fall(adUnitId);
			
			String uuid = getCurrentNetworkRequestUUid(adUnitId);
			Map map = getBaseParamsMapWithAdUnitAndAdtype(adUnitId,adType);
			CheckNotNullAndAddToMap("adLoadingId",uuid ,map);
			map.put("adLoadingId",uuid);
			map.put("loadingTime",cost_time);
			map.put("waterfallLevel",waterfallLevel);
			try{
				map.put("reason",mpErrCode.toString());
			}catch (Exception e){}
			try{
				map.put("errorStep",fromStep);
			}catch (Exception e){}
			try{
				if(adType.equals(AD_TYPE_VIDEO))
				{
					map.put("adapterFailure",getAdapterErrString(uuid));
				}
			}catch (Exception e){}
			sendEvent("MopubFailLoadAd", map);
			// mpErrCode.toString() here is outside any inner guard, so a null code makes this log
			// line throw after the event was sent, and the outer catch logs the error.
			Log.i(TAG, String.format("MopubFailLoadAd adType:%-15s adUnitId:%-25s adLoadingId:%-25s loadingTime:%-10d errcode:%-20s",
					adType,adUnitId,uuid,cost_time
					,mpErrCode.toString()
					));
		} catch (Exception e) {
			Log.i(TAG, "MopubFailLoadAd===ERR");
		}
	}
	/**
	 * Sends one event for the whole batch: the time since JDAdMasterManager.FirstStartRefreshTs
	 * and totalLoad. The flag is set after sendEvent, which swallows its own errors, so a failed
	 * delivery is not retried.
	 */
	static public void MopubBatchLoadFinish()
	{
		try {
			if(hadSendMopubBatchLoadFinish==true)
			{
				return;
			}
			Map map = getBaseParamsMap();
			long cost_time = System.currentTimeMillis() -JDAdMasterManager.FirstStartRefreshTs;
			map.put("loadingTime",cost_time);
			map.put("adunitNumber",totalLoad);
			sendEvent("MopubBatchLoadFinish", map);
			hadSendMopubBatchLoadFinish = true;
			Log.e(TAG, "MopubBatchLoadFinish----------totalLoad:"+totalLoad+"-----loadingTime:"+cost_time);
			
		} catch (Exception e) {
			Log.i(TAG, "MopubBatchLoadFinish===ERR");
		}
	}
	static public void MopubGetConfigFailed(String reason,boolean useCache)
	{
		try {
			Map map = getBaseParamsMap();
			// A null reason is still stored under the key, because this put is unchecked.
			map.put("reason",reason);
			map.put("useCache",useCache);
			sendEvent("MopubGetConfigFailed", map);
		} catch (Exception e) {
			Log.e(TAG, "MopubGetConfigFailed===ERR");
		}
	}
	static public void MopubGetConfigSucc()
	{
		try {
			Map map = getBaseParamsMap();
			sendEvent("MopubGetConfigSucc", map);
		} catch (Exception e) {
			Log.e(TAG, "MopubGetConfigFailed===ERR");
		}
	}
	/**
	 * Counts one more response for the ad unit named in the result; the count later becomes
	 * waterfallLevel. A null result throws in both blocks: the first catch is silent and the
	 * second logs.
	 */
	static public void deliverResponse(AdResponse mAdapterResult)
	{
		try {
			elog("deliverResponse:"+mAdapterResult.getNetworkType()+"__adunit id:"+mAdapterResult.getAdUnitId());
		}catch (Exception e){}
		
		try {
			add_count_to_map_water_fall(mAdapterResult.getAdUnitId());
		} catch (Exception e) {
			Log.i(TAG, "deliverResponse===ERR");
		}
	}
	/**
	 * Files an adapter failure under the uuid of the unit's current load, so getAdapterErrString
	 * can attach it to the success or failure event. When the unit has no uuid recorded, the error
	 * is dropped and only logged.
	 */
	static public void deliverAdapterError(String adunitId,JSONObject mAdapterFailure)
	{
		try {
			elog("deliverAdapterError___adunitId:"+adunitId+"___mAdapterFailure:"+mAdapterFailure);
		}catch (Exception e){}
		
		try {
			String uuid = getCurrentNetworkRequestUUid(adunitId);
			if(uuid!=null && uuid.length()>0)
			{
				addAdapterError(uuid,mAdapterFailure);
			}else{
				Log.i(TAG, "deliverResponse===ERR---2,null uuid");
			}
		} catch (Exception e) {
			Log.i(TAG, "deliverResponse===ERR");
		}
	}
	/**
	 * Derives a placement id from the network label returned by getNetworkType and that network's
	 * server-extras keys. Networks with two keys join them as "first-second", so a missing key
	 * appears as "null" in its half. Unrecognized networks fall back to the custom event class
	 * name. Returns "adnull" for a null response and "error" when any step throws, such as a null
	 * class name on a branch that compares it.
	 */
	static public String getPlacementId(AdResponse aAdResponse)
	{
		String adPlacementId = "adnull";
		try {

			
			if (aAdResponse == null) {
				return adPlacementId;
			}
			String adSource = getNetworkType(aAdResponse);
			// For this network the key depends on the ad format, chosen by exact custom event
			// class name; any other class name yields "unknow".
			if (adSource.equals("admob")) {
				if (aAdResponse.getCustomEventClassName().equals("com.mopub.mobileads.GooglePlayServicesRewardedVideo")) {
					adPlacementId = (String)aAdResponse.getServerExtras().get("adunit");
				}else if(aAdResponse.getCustomEventClassName().equals("com.mopub.mobileads.GooglePlayServicesInterstitial")){
					adPlacementId = (String)aAdResponse.getServerExtras().get("adUnitID");
				}else{
					adPlacementId = "unknow";
				}
			} else if (adSource.equals("toutiao")) {
				adPlacementId = (String)aAdResponse.getServerExtras().get("codeid");
			} else if (adSource.equals("ironsource")) {
				String key2 = (String)aAdResponse.getServerExtras().get("instanceId");
				String key1 = (String)aAdResponse.getServerExtras().get("applicationKey");
				adPlacementId = key1 + "-" + key2;
				
			} else if (adSource.equals("facebook")) {
				adPlacementId = (String) aAdResponse.getServerExtras().get("placement_id");
			} else if (adSource.equals("applovin")) {
				adPlacementId = (String)aAdResponse.getServerExtras().get("zone_id");
			} else if (adSource.equals("adcolony")) {
				String key1 = (String)aAdResponse.getServerExtras().get("appId");
				String key2 = (String)aAdResponse.getServerExtras().get("zoneId");
				adPlacementId = key1 + "-" + key2;
			} else if (adSource.equals("vungle")) {
				String key1 = (String)aAdResponse.getServerExtras().get("appId");
				String key2 = (String)aAdResponse.getServerExtras().get("pid");
				adPlacementId = key1 + "-" + key2;
			} else if (adSource.equals("unity")) {
				String key1 = (String)aAdResponse.getServerExtras().get("gameId");
				String key2 = (String)aAdResponse.getServerExtras().get("zoneId");
				adPlacementId = key1 + "-" + key2;
			}else{
				adPlacementId = aAdResponse.getCustomEventClassName();
			}
			
		} catch (Exception e) {
			return "error";
		}
		return adPlacementId;
	}

	/**
	 * Maps each listed interstitial or rewarded-video custom event class name to the same network
	 * labels that getNetworkType produces, and anything else to "unknow". A null className throws
	 * NullPointerException, which is not caught here.
	 */
	static public String getNetworkTypeFromClassName(String className)
	{
		if(className.equals("com.mopub.mobileads.IronSourceRewardedVideo") ||
				className.equals("com.mopub.mobileads.IronSourceInterstitial"))
		{
			return "ironsource";
		}else if(className.equals("com.mopub.mobileads.FacebookRewardedVideo") ||
				className.equals("com.mopub.mobileads.FacebookInterstitial"))
		{
			return "facebook";
		}
		else if(className.equals("com.mopub.mobileads.GooglePlayServicesInterstitial")||
				className.equals("com.mopub.mobileads.GooglePlayServicesRewardedVideo"))
		{
			return "admob";
		}
		else if(className.equals("com.mopub.mobileads.VungleInterstitial")||
				className.equals("com.mopub.mobileads.VungleRewardedVideo"))
		{
			return "vungle";
		}
		else if(className.equals("com.mopub.mobileads.AppLovinInterstitial")||
				className.equals("com.mopub.mobileads.AppLovinRewardedVideo"))
		{
			return "applovin";
		}
		else if(className.equals("com.mopub.mobileads.AdColonyInterstitial")||
				className.equals("com.mopub.mobileads.AdColonyRewardedVideo"))
		{
			return "adcolony";
		}
		else if(className.equals("com.bytedance.ChuanshanjiaInterstitial")||
				className.equals("com.bytedance.ChuanshanjiaRewardedVideo"))
		{
			return "toutiao";
		}
		else if(className.equals("com.mopub.mobileads.UnityInterstitial")||
				className.equals("com.mopub.mobileads.UnityRewardedVideo"))
		{
			return "unity";
		}else
		{
			return "unknow";
		}
	}
	/**
	 * Turns the response's network type into a short network label. For "custom_native" the label
	 * comes from the custom event class name: one class-name prefix and two exact class names map
	 * to labels, any other class name is returned whole, and a null or empty one gives
	 * "null_custom_native". Unlisted network types pass through unchanged. A null response gives
	 * "adnull", and a null network type throws and gives "error".
	 */
	static public String getNetworkType(AdResponse aAdResponse)
	{
		String adSource = "adnull";
		try {
			
			if (aAdResponse == null) {
				return adSource;
			}
			String networkType = aAdResponse.getNetworkType();
			if (networkType.equals("custom_native")) {
				adSource = aAdResponse.getCustomEventClassName();
				if(adSource!=null && adSource.length()>0)
				{
					if(adSource.startsWith("com.mopub.mobileads.GooglePlayServices"))
					{
						adSource = "admob";
					}else if(adSource.equals("com.bytedance.ChuanshanjiaInterstitial")||
							adSource.equals("com.bytedance.ChuanshanjiaRewardedVideo"))
					{
						adSource = "toutiao";
					}
				}else{
					adSource = "null_custom_native";
				}

			} else if(networkType.equals("admob_native"))
			{
				adSource = "admob";
			}else if(networkType.equals("adcolony"))
			{
				adSource = "adcolony";
			}
			else if(networkType.equals("vungle"))
			{
				adSource = "vungle";
			}
			else if(networkType.equals("unity"))
			{
				adSource = "unity";
			}
			else if(networkType.equals("applovin_sdk"))
			{
				adSource = "applovin";
			}
			else if(networkType.equals("ironsource"))
			{
				adSource = "ironsource";
			}
			else if(networkType.equals("facebook"))
			{
				adSource = "facebook";
			}
			else if(networkType.equals("marketplace"))
			{
				adSource = "marketplace";
			}else{
				adSource = aAdResponse.getNetworkType();
			}
		} catch (Exception e) {
			return "error";
		}
		return adSource;
	}

	/**
	 * Uuid of the most recent load per ad unit, written by MopubStartLoadAd and read by the load
	 * result callbacks and deliverAdapterError.
	 */
	static HashMap<String,String> map_network_request_uuid = new HashMap<>();
	static public void setCurrentNetworkRequestUUid(String adunit,String uuid)
	{
		if (map_network_request_uuid == null) {
			map_network_request_uuid = new HashMap<>();
		}
		map_network_request_uuid.put(adunit, uuid);
	}

	/**
	 * Returns null, not "", for a unit with no stored uuid, because the HashMap lookup overwrites
	 * the initial value.
	 */
	static public String getCurrentNetworkRequestUUid(String adunit)
	{
		String uuid = "";
		try {
			if (map_network_request_uuid == null) {
				map_network_request_uuid = new HashMap<>();
			}
			uuid = map_network_request_uuid.get(adunit);
		} catch (Exception e) {
            Log.e(TAG, "getCurrentNetworkRequestUUid--Error");
            e.printStackTrace();
		}
		return uuid;
	}

	/**
	 * Start time of the current load per ad unit, in epoch milliseconds.
	 */
	static HashMap<String,Long> map_adunit_ts_startLoad = new HashMap<>();
	static public void MarkAdUnit_TS_StartLoad(String adunit)
	{
		if (map_adunit_ts_startLoad == null) {
			map_adunit_ts_startLoad = new HashMap<>();
		}
		map_adunit_ts_startLoad.put(adunit, System.currentTimeMillis());
	}
	/**
	 * Elapsed milliseconds since MarkAdUnit_TS_StartLoad: a start at 10000 and a current time of
	 * 12500 return 2500. With no recorded start, unboxing the null value throws and the catch
	 * returns 0.
	 */
	static public Long GET_Time_COST(String adunit)
	{
		try {
			Long res = 0L;
			Long tim = System.currentTimeMillis();
			Long preval = map_adunit_ts_startLoad.get(adunit);
			res = tim - preval;
			return res;
		} catch (Exception e) {
		}
		return 0L;
	}

	/**
	 * Per-unit flag that is true between MopubFinishPlayAd and the next MopubClosePlayAd or
	 * MopubStartLoadAd.
	 */
	static HashMap<String,Boolean> map_mark_video_play_finish = new HashMap<>();
	static public void mark_video_play_finish(String adunit,Boolean val)
	{
		if (map_mark_video_play_finish == null) {
			map_mark_video_play_finish = new HashMap<>();
		}
		map_mark_video_play_finish.put(adunit, val);
	}
	/**
	 * Returns null for a unit that was never marked, because the lookup result replaces the false
	 * default.
	 */
	static public Boolean id_video_play_finish(String adunit)
	{
		Boolean finished = false;
		try {
			finished = map_mark_video_play_finish.get(adunit);
		} catch (Exception e) {
		}
		return finished;
	}

	/**
	 * Responses delivered per ad unit since that unit's last reset.
	 */
	static HashMap<String,Integer> map_water_fall = new HashMap<>();
	static public void add_count_to_map_water_fall(String adunit)
	{
		int count = 0;
		try {
			if (map_water_fall == null) {
				map_water_fall = new HashMap<>();
			}
			count = 0;
			// A missing entry counts as 0, so the first call after a reset stores 1.
			Integer av = map_water_fall.get(adunit);
			if (av == null) {
				av = 0;
			}
			count = av + 1;
			map_water_fall.put(adunit, count);
		} catch (Exception e) {
			Log.i(TAG, "Err-add_count_to_map_water_fall");
		}
	}
	/**
	 * Adapter failure objects per load uuid; this class appends entries and never removes them.
	 */
	static public HashMap<String,JSONArray> mapAdapterError = new HashMap<>();
	/**
	 * Appends to the existing array for requestId or starts a new one; the final put is what
	 * stores a newly created array.
	 */
	static public void addAdapterError(String requestId,JSONObject aError)
	{
		try {
			if (mapAdapterError == null) {
				mapAdapterError = new HashMap<>();
			}
			JSONArray aJSONArray;
			if(mapAdapterError.containsKey(requestId))
			{
				aJSONArray = mapAdapterError.get(requestId);
			}else{
				aJSONArray = new JSONArray();
			}
			aJSONArray.put(aError);

			mapAdapterError.put(requestId,aJSONArray);
		} catch (Exception e) {
			Log.e(TAG, "addAdapterError---Error");
		}
	}
	/**
	 * Returns the stored array itself rather than a copy, or a new empty array when the uuid has
	 * no entry.
	 */
	static public JSONArray getAdapterErrString(String requestId)
	{
		JSONArray res = new JSONArray();
		try {

			if (mapAdapterError == null) {
				return res;
			}
			//当前有明细
			if(mapAdapterError.containsKey(requestId))
			{
				res = mapAdapterError.get(requestId);
			}

		} catch (Exception e) {
            Log.e(TAG, "getAdapterErrString---ERROR");
            e.printStackTrace();
		}
		return res;
	}

	/**
	 * Reads the counter, treating a unit with no entry as 0.
	 */
	static public int get_count_in_map_water_fall(String adunit)
	{
		int count = 0;
		try {
			if (map_water_fall ==null)
			{
				Log.i(TAG, "Err-get_count_in_map_water_fall===is null");
			}else{
				Integer av = map_water_fall.get(adunit);
				if (av ==null)
				{
					av =0;
				}
				count = av;
			}

		} catch (Exception e) {
			Log.i(TAG, "Err-get_count_in_map_water_fall");
			
		}
		return count;
	}	
	/**
	 * Removes the entry, so the next read gives 0 and the next add stores 1.
	 */
	static public void reset_count_to_map_water_fall(String adunit)
	{
		try {
			if (map_water_fall !=null)
			{
				map_water_fall.remove(adunit);
			}
		} catch (Exception e) {
			Log.i(TAG, "Err-get_count_in_map_water_fall");

		}
	}

	/**
	 * Reads the advertising identifier through MoPub's ClientMetadata, passing whether personal
	 * information may be collected. Returns null when the metadata is unavailable or any step
	 * throws.
	 */
	static public String  getDeviceID()
	{
		try {
			ClientMetadata clientMetadata = ClientMetadata.getInstance();
			if (clientMetadata == null) {
				return null;
			}
			return clientMetadata.getMoPubIdentifier().getAdvertisingInfo().getIdentifier(MoPub.canCollectPersonalInformation());
		} catch (Exception e) {
		}
		return null;
	}
	/**
	 * Parses the price from the response's click-tracking URL; a null response or an exception
	 * gives null.
	 */
	static public String getPriceFromAdResponse(AdResponse aAdResponse,String priceKey)
	{
		try {
			return getPriceFromAdResponse(aAdResponse.getClickTrackingUrl(),priceKey);
		}catch (Exception e){return null;}
	}
	/**
	 * Finds the first URL-encoded "key=value&" pair (%3D is "=" and %26 is "&") and trims the key,
	 * the "%3D" and the trailing "%26" from the match. For key "bid_price" in
	 * "...bid_price%3D0.42%26...", the match is "bid_price%3D0.42%26"; starting at 9+3=12 and
	 * ending at length-3 leaves "0.42". A pair at the very end of the URL, with no %26 after it,
	 * is not found and gives null.
	 */
	static public String getPriceFromAdResponse(String url,String priceKey)
	{
		if(url!=null && url.length()>0)
		{
			// priceKey goes into the regex unescaped, so it has to be a literal key with no
			// regex metacharacters.
			String regex = priceKey+"%3D(.*?)%26";
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(url);
			// The key can match inside a longer name that ends with it, since the pattern has no
			// left boundary.
			if (matcher.find()) {
				String match = matcher.group(0);
				int priceKeyLength = priceKey.length();
				match = match.substring(priceKeyLength+3,match.length()-3);
				return match;
			}
		}
		return null;
	}
	/**
	 * Returns null, so CheckNotNullAndAddToMap leaves MpPrice out of every event that asks for it.
	 */
	static public String getMpPrice(AdResponse aAdResponse)
	{
		return null;
	}
}
