/*
 * Gathers a device and environment profile once per process: build properties, telephony and SIM
 * details, network addresses, screen metrics, locale, storage sizes, a virtual-environment marker
 * read from files, and a VPN flag. Each value is stored in a field, with "NULL" (or 0) as the
 * fallback when a read fails or comes back empty. getFinger builds and caches one shared instance.
 * Identifiers gated by isPrivateDataCannotFetch are filled only when the registered private-data
 * listener allows it, so both static listeners and tmpIdfa must be set before the first getFinger
 * call. toJson and FromJsonString move the non-static, non-final fields to and from JSON by
 * reflection, so field names are the JSON keys.
 */
package com.seldaria.jmdata.common.model;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.seldaria.jmdata.common.IPublic;
import com.seldaria.jmdata.common.util.FileUtils;
import com.seldaria.jmdata.common.util.LogUtil;
import com.seldaria.jmdata.common.util.NetworkUtil;
import com.seldaria.jmdata.common.util.PackageUtil;
import com.seldaria.jmdata.common.util.StorageUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every getter returns the value captured when the instance was built, except getImei and
 * getAndroid_id, which can refill an empty field.
 */
public final class FingerInfo implements IPublic {

	/**
	 * The instance field names are the JSON keys used by toJsonStrong and FromJsonString, so
	 * renaming a field changes the serialized format.
	 */
	String brand;
	String model;
	String serialno;
	String os_release;
	String min_sdk;
	String os_bid;
	String manufacturer;
	String product;
	String cpu_abi;
	String rom_display;
	String device;
	String fingerprint;
	String imei;
	String imsi;
	String dsws;
	String phonenum;
	String phonetype;
	String simserialnumber;
	String simcountryiso;
	String simoperator;
	String simoperatorname;
	String simstate;
	String voicemailnumber;
	String networkcountryiso;
	String networkoperator;
	String networkoperatorname;
	String networktype;
	String wifiadess;
	String bluetoothadess;
	String screensize;
	String screendensity;
	String isWifi;
	String getcid;
	String getlac;
	float mPkgName;
	String android_id;
	String uid;
	String board;
	String bootloader;
	String country;
	String lang;
	String inV;
	String selfpn; // 自己apk package name
	String selfvc; // 自己apk version code
	String idfa; // google idfa
	String allow3rdInstall; //是否允许非google play安装，数值：0/1
	String externalStoragePermissionState;
	String locale;
	/**
	 * The storage sizes start at 0 and are reset to 0 whenever the matching StorageUtil call
	 * throws.
	 */
	long innerSDcardTotalSize = 0;
	long innerSDcardAvailableSize = 0;
	long extSDcardTotalSize = 0;
	long extSDcardAvailableSize = 0;
	String zg;
	String zl;
	String zt;
	/**
	 * Copied into idfa only while an instance is being constructed, so setting it after getFinger
	 * has built the shared instance leaves that instance's idfa unchanged; setIdfa changes it
	 * directly.
	 */
	public static String tmpIdfa = null;
	boolean isVPN = false;
	/**
	 * Guarded by the synchronized getFinger; constructing FingerInfo directly does not touch it.
	 */
	private static FingerInfo mInstance = null;
	/**
	 * Read during construction; when it is null, uid becomes "NULL".
	 */
	private static SetPuidListner setPuidListner = null;
	/**
	 * Read during construction; when it is null, isPrivateDataCannotFetch returns true and every
	 * gated identifier becomes "NULL".
	 */
	private static SetPrivateDataListener setPrivateDataListener = null;

	/**
	 * Leaves every field at its default so that FromJsonString can fill only the keys present in
	 * the JSON.
	 */
	FingerInfo() {

	}

	public String getLocale() {
		return locale;
	}

	/**
	 * Collects the whole profile immediately and does not register the result as the shared
	 * instance.
	 */
	public FingerInfo(Context ctx) {
		initFinger(ctx);
	}

	/**
	 * The withhold decision is computed once here and reused by each gated block below, so the
	 * listener is consulted only at this point during construction.
	 */
	private void initFinger(Context ctx) {
		boolean withholdPrivateData = isPrivateDataCannotFetch(ctx);
		TelephonyManager tm = null;
		try {
			brand = Build.BRAND;
			if (TextUtils.isEmpty(brand))
				brand = "NULL";
		} catch (Exception e) {
			brand = "NULL";
		}

		try {
			model = Build.MODEL;
			if (TextUtils.isEmpty(model))
				model = "NULL";
		} catch (Exception e) {
			model = "NULL";
		}

		try {
			// Reads a system property through a hidden class by reflection; a missing class,
			// method or access failure is caught and stored as "NULL".
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class);
			serialno = (String) (get.invoke(c, "ro.serialno"));
			if (TextUtils.isEmpty(serialno))
				serialno = "NULL";
		} catch (Exception e) {
			serialno = "NULL";
		}

		try {
			// Unlike the other fields, locale has no "NULL" fallback and stays null if this
			// throws.
			locale = Locale.getDefault().toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 1.android_id
		if (withholdPrivateData) {
			android_id = "NULL";
		} else {
			// The secure settings lookup can return null; TextUtils.isEmpty covers both null and
			// "".
			try {
				android_id = Settings.Secure.getString(ctx.getContentResolver(),
						Settings.Secure.ANDROID_ID);
				if (TextUtils.isEmpty(android_id))
					android_id = "NULL";
			} catch (Exception e) {
				android_id = "NULL";
			}
		}
		// os_release
		try {
			os_release = Build.VERSION.RELEASE;
			if (TextUtils.isEmpty(os_release))
				os_release = "NULL";
		} catch (Exception e) {
			os_release = "NULL";
		}

		// min_sdk
		try {
			min_sdk = Build.VERSION.SDK;
			if (TextUtils.isEmpty(min_sdk))
				min_sdk = "NULL";
		} catch (Exception e) {
			min_sdk = "NULL";
		}

		// os_bid
		try {
			os_bid = Build.ID;
			if (TextUtils.isEmpty(os_bid))
				os_bid = "NULL";
		} catch (Exception e) {
			os_bid = "NULL";
		}

		// manufacturer
		try {
			manufacturer = Build.MANUFACTURER;
			if (TextUtils.isEmpty(manufacturer))
				manufacturer = "NULL";
		} catch (Exception e) {
			manufacturer = "NULL";
		}

		// product
		try {
			product = Build.PRODUCT;
			if (TextUtils.isEmpty(product))
				product = "NULL";
		} catch (Exception e) {
			product = "NULL";
		}

		// cpu_abi
		try {
			cpu_abi = Build.CPU_ABI;
			if (TextUtils.isEmpty(cpu_abi))
				cpu_abi = "NULL";
		} catch (Exception e) {
			cpu_abi = "NULL";
		}

		// rom_display
		try {
			rom_display = Build.DISPLAY;
			if (TextUtils.isEmpty(rom_display))
				rom_display = "NULL";
		} catch (Exception e) {
			rom_display = "NULL";
		}

		// device
		try {
			device = Build.DEVICE;
			if (TextUtils.isEmpty(device))
				device = "NULL";
		} catch (Exception e) {
			device = "NULL";
		}
		// fingerprint
		try {
			fingerprint = Build.FINGERPRINT;
			if (TextUtils.isEmpty(fingerprint))
				fingerprint = "NULL";
		} catch (Exception e) {
			fingerprint = "NULL";
		}

		// When data is withheld, tm is never assigned and stays null, so each telephony read below
		// throws NullPointerException and its catch stores "NULL"; this is how imei through
		// networktype are all blanked.
		if (withholdPrivateData) {
			imei = "NULL";
		} else {
			try {
				tm = (TelephonyManager) ctx
						.getSystemService(Context.TELEPHONY_SERVICE);
			} catch (Exception e) {
				tm = null;
			}
		}
		// imei
		try {
			imei = tm.getDeviceId();
			if (TextUtils.isEmpty(imei))
				imei = "NULL";
		} catch (Exception e) {
			imei = "NULL";
		}

		// imsi
		try {
			imsi = tm.getSubscriberId();
			if (TextUtils.isEmpty(imsi))
				imsi = "NULL";
		} catch (Exception e) {
			imsi = "NULL";
		}

		// dsws
		try {
			dsws = tm.getDeviceSoftwareVersion();
			if (TextUtils.isEmpty(dsws))
				dsws = "NULL";
		} catch (Exception e) {
			dsws = "NULL";
		}

		// phonenum
		try {
			phonenum = tm.getLine1Number();
			if (TextUtils.isEmpty(phonenum))
				phonenum = "NULL";
		} catch (Exception e) {
			phonenum = "NULL";
		}

		// phonetype
		try {
			// The phone type is an int turned into text, so it is never empty and only an
			// exception yields "NULL"; for example, a type of 1 is stored as "1".
			phonetype = Integer.toString(tm.getPhoneType());
			if (TextUtils.isEmpty(phonetype))
				phonetype = "NULL";
		} catch (Exception e) {
			phonetype = "NULL";
		}

		// simserialnumber
		try {
			simserialnumber = tm.getSimSerialNumber();
			if (TextUtils.isEmpty(simserialnumber))
				simserialnumber = "NULL";
		} catch (Exception e) {
			simserialnumber = "NULL";
		}

		// simcountryiso
		try {
			simcountryiso = tm.getSimCountryIso();
			if (TextUtils.isEmpty(simcountryiso))
				simcountryiso = "NULL";
		} catch (Exception e) {
			simcountryiso = "NULL";
		}

		// simoperator
		try {
			simoperator = tm.getSimOperator();
			if (TextUtils.isEmpty(simoperator))
				simoperator = "NULL";
		} catch (Exception e) {
			simoperator = "NULL";
		}

		// simoperatorname
		try {
			simoperatorname = tm.getSimOperatorName();
			if (TextUtils.isEmpty(simoperatorname))
				simoperatorname = "NULL";
		} catch (Exception e) {
			simoperatorname = "NULL";
		}

		// simstate
		try {
			simstate = Integer.toString(tm.getSimState());
			if (TextUtils.isEmpty(simstate))
				simstate = "NULL";
		} catch (Exception e) {
			simstate = "NULL";
		}

		// voicemailnumber
		try {
			voicemailnumber = tm.getVoiceMailNumber();
			if (TextUtils.isEmpty(voicemailnumber))
				voicemailnumber = "NULL";
		} catch (Exception e) {
			voicemailnumber = "NULL";
		}

		// networkcountryiso
		try {
			networkcountryiso = tm.getNetworkCountryIso();
			if (TextUtils.isEmpty(networkcountryiso))
				networkcountryiso = "NULL";
		} catch (Exception e) {
			networkcountryiso = "NULL";
		}

		// networkoperator
		try {
			networkoperator = tm.getNetworkOperator();
			if (TextUtils.isEmpty(networkoperator))
				networkoperator = "NULL";
		} catch (Exception e) {
			networkoperator = "NULL";
		}

		// networkoperatorname
		try {
			networkoperatorname = tm.getNetworkOperatorName();
			if (TextUtils.isEmpty(networkoperatorname))
				networkoperatorname = "NULL";
		} catch (Exception e) {
			networkoperatorname = "NULL";
		}

		// networktype
		try {
			networktype = Integer.toString(tm.getNetworkType());
			if (TextUtils.isEmpty(networktype))
				networktype = "NULL";
		} catch (Exception e) {
			networktype = "NULL";
		}

		// Stored as "<SDK_INT>-<granted>". For example, API 30 with the permission denied gives
		// "30-false". Below API 23 there is no runtime check and the text is always "true", for
		// example "22-true".
		externalStoragePermissionState = Build.VERSION.SDK_INT+"-";
		if (Build.VERSION.SDK_INT >= 23) {
			externalStoragePermissionState += ( ctx.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
		} else {
			externalStoragePermissionState += "true";
		}

		// wifiadess
		if (withholdPrivateData) {
			wifiadess = "NULL";
		} else {
			try {
				WifiManager wifi = (WifiManager) ctx
						.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wi = wifi.getConnectionInfo();
				wifiadess = wi.getMacAddress();
				if (TextUtils.isEmpty(wifiadess))
					wifiadess = "NULL";
			} catch (Exception e) {
				wifiadess = "NULL";
			}
		}

		// WIFI状态
		try {

			// Stored as "1" or "0", and a failure is counted as not connected.
			if (NetworkUtil.isWifiConnected(ctx)) {
				isWifi = "1";
			} else {
				isWifi = "0";
			}
		} catch (Exception e) {
			isWifi = "0";
		}

		// bluetoothadess
		if (withholdPrivateData) {
			bluetoothadess = "NULL";
		} else {
			try {
				bluetoothadess = BluetoothAdapter.getDefaultAdapter()
						.getAddress();
				if (TextUtils.isEmpty(bluetoothadess))
					bluetoothadess = "NULL";
			} catch (Exception e) {
				bluetoothadess = "NULL";
			}
		}
		// dm stays null if the window manager lookup fails; the size and density blocks then throw
		// on dm and store "NULL".
		DisplayMetrics dm = null;
		try {
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager wm = (WindowManager) ctx
					.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(metrics);
			dm = metrics;
		} catch (Exception e) {

		}

		// screensize 屏幕尺寸
		try {
			// 分辨率：dm.widthPixels * dm.heightPixels
			int screenWidth = dm.widthPixels;
			int screenHeight = dm.heightPixels;
			// A 1080 by 2340 display is stored as "1080*2340", so the isEmpty check below can
			// never be true.
			screensize = Integer.toString(screenWidth) + "*"
					+ Integer.toString(screenHeight);
			if (TextUtils.isEmpty(screensize))
				screensize = "NULL";
		} catch (Exception e) {
			screensize = "NULL";
		}

		// screendensity 密度
		try {
			screendensity = Float.toString(dm.density);
			if (TextUtils.isEmpty(screendensity))
				screendensity = "NULL";
		} catch (Exception e) {
			screendensity = "NULL";
		}

		if (withholdPrivateData) {
			getcid = "NULL";
			getlac = "NULL";

		} else {
			// getcid /getlac
			try {
				// A non-GSM cell location fails the cast and a null location fails on the call;
				// both land in the catch as "NULL". The cid and lac lookups run in separate try
				// blocks so a failure in one does not skip the other.
				GsmCellLocation gsmCellLocation = (GsmCellLocation) ((TelephonyManager) ctx
						.getSystemService(Context.TELEPHONY_SERVICE))
						.getCellLocation();
				getcid = Integer.toString(gsmCellLocation.getCid());
				if (TextUtils.isEmpty(getcid))
					getcid = "NULL";
			} catch (Exception e) {
				getcid = "NULL";
			}
			try {
				GsmCellLocation gsmCellLocation = (GsmCellLocation) ((TelephonyManager) ctx
						.getSystemService(Context.TELEPHONY_SERVICE))
						.getCellLocation();
				getlac = Integer.toString(gsmCellLocation.getLac());
				if (TextUtils.isEmpty(getlac))
					getlac = "NULL";
			} catch (Exception e) {
				getlac = "NULL";
			}
		}

		// 全渠道唯一用户id
		try {
			// An exception thrown inside the listener is also stored as "NULL".
			if (setPuidListner != null) {
				uid = setPuidListner.getPuid(ctx);
			} else {
				uid = "NULL";
			}
		} catch (Exception e) {
			uid = "NULL";
		}
		// 主板
		try {
			board = Build.BOARD;
			if (TextUtils.isEmpty(board))
				board = "NULL";
		} catch (Exception e) {
			board = "NULL";
		}

		// 引导
		try {
			bootloader = Build.BOOTLOADER;
			if (TextUtils.isEmpty(bootloader))
				bootloader = "NULL";
		} catch (Exception e) {
			bootloader = "NULL";
		}

		// 国家、语言
		try {
			final Locale defaultLocale = Locale.getDefault();
			country = defaultLocale.getCountry();
			lang = defaultLocale.getLanguage();
			if (TextUtils.isEmpty(country))
				country = "NULL";

			if (TextUtils.isEmpty(lang))
				lang = "NULL";
		} catch (Exception e) {
			country = "NULL";
			lang = "NULL";
		}

		// 自己的package
		try {
			// The stored name is used as the lookup key for selfvc below.
			selfpn = ctx.getPackageName();
		} catch (Exception e) {
			selfpn = "NULL";
		}

		// 自己的版本
		try {
			// The integer versionCode becomes text; if the lookup fails or returns null, the catch
			// stores "NULL".
			selfvc = String.valueOf(PackageUtil.getPackageInfo(ctx, selfpn).versionCode);
		} catch (Exception e) {
			selfvc = "NULL";
		}

		// idfa
		try {
			if (tmpIdfa != null) {
				idfa = tmpIdfa;
			}else {
				idfa = "NULL";
			}
		} catch (Exception e) {

		}

		// 外部来源安装
		try {
			// Reads the non-market install setting with a default of 0, giving "1" or "0"; an
			// unreadable setting also gives "0".
			allow3rdInstall = String.valueOf(Settings.Secure.getInt(ctx.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0));
		} catch (Exception e) {
			allow3rdInstall = "0";
		}
		// The package data file is read first and the cache file second, so a non-empty cache file
		// wins. markerExists records that either file exists even if it is empty. That distinguishes "InV"
		// (a file exists but has no usable text) from "notInV" (no file). Any unexpected failure
		// yields "unknow".
		try{
			boolean markerExists = false;
			if(TextUtils.isEmpty(inV)) {
				// The first candidate file is in the package's data directory; the second, in the
				// cache directory, is checked afterwards.
				File dataFile = new File("/data/data/" + ctx.getPackageName(), "FG_AV");
				if (dataFile.exists()) {
					try {
						String content = FileUtils.readFileAsString(dataFile.getAbsolutePath());
						if (!TextUtils.isEmpty(content)) {
							inV = content;
						}
					}catch (Exception e){
						e.printStackTrace();
					}
					markerExists = true;
				}
				File file = new File(ctx.getCacheDir(), "FG_AV");
				if (file.exists()) {
					try {
						String content = FileUtils.readFileAsString(file.getAbsolutePath());
						if (!TextUtils.isEmpty(content)) {
							inV = content;
						}
					}catch (Exception e){
						e.printStackTrace();
					}
					markerExists = true;
				}

				if (TextUtils.isEmpty(inV)) {
					if (markerExists) {
						inV = "InV";
					} else {
						inV = "notInV";
					}
				}
			}
		}catch (Exception e){
			inV ="unknow";
		}
		// Each size is fetched in its own try block, so one failing call does not zero the others.
		try {
			innerSDcardTotalSize = StorageUtil.getInnerSDcardTotalSize(ctx);
		} catch (Exception e) {
			innerSDcardTotalSize = 0;
		}
		try {
			innerSDcardAvailableSize = StorageUtil.getInnerSDcardAvailableSize(ctx);
		} catch (Exception e) {
			innerSDcardAvailableSize = 0;
		}
		try {
			extSDcardTotalSize = StorageUtil.getExtSDcardTotalSize(ctx);
		} catch (Exception e) {
			extSDcardTotalSize = 0;
		}
		try {
			extSDcardAvailableSize = StorageUtil.getExtSDcardAvailableSize(ctx);
		} catch (Exception e) {
			extSDcardAvailableSize = 0;
		}
		try{
			// isVPN keeps its default of false if the check throws.
			isVPN = isVpnConnected();
		}catch (Exception e){

		}

	}


	/**
	 * Returns the marker held by the shared instance and builds that instance first if needed. It
	 * returns "e" if anything throws, for example getFinger failing on a null context.
	 */
	public static String inVa(Context ctx) {
		try {
			return getFinger(ctx).inV;
		}catch (Exception e) {
			return "e";
		}
	}
	/**
	 * Returns the text before the last underscore of the marker, for example "x_y_57" gives "x_y".
	 * It returns null for an empty marker, for any of the four sentinel values, or on any
	 * exception.
	 */
	public static String getVaPn(Context ctx) {
		try {
			String marker = inVa(ctx);
			if (TextUtils.isEmpty(marker)) {
				return null;
			}
			if (marker.equals("e") || marker.equals("notInV") || marker.equals("unknow") || marker.equals("InV")) {
				return null;
			}
			// The lookahead matches only the underscore that has no further underscore after it,
			// so the result has at most two parts.
			String[] parts = marker.split("_(?=[^_]*$)");
			return parts[0];
		}catch (Exception e){
			return null;
		}
	}

	/**
	 * Returns the number after the last underscore, so "x_y_57" gives 57. A marker with no
	 * underscore yields one part, and parts[1] throws, giving 0. A non-numeric tail such as
	 * "x_abc" throws NumberFormatException, also giving 0.
	 */
	public static int getVaShellVc(Context ctx) {
		try {
			String marker = inVa(ctx);
			if (TextUtils.isEmpty(marker)) {
				return 0;
			}
			if (marker.equals("e") || marker.equals("notInV") || marker.equals("unknow") || marker.equals("InV")) {
				return 0;
			}
			String[] parts = marker.split("_(?=[^_]*$)");
			return Integer.parseInt(parts[1]);
		}catch (Exception e){
			return 0;
		}
	}


	/**
	 * The context from the first call builds the shared instance; later contexts are ignored, and
	 * the profile is not rebuilt.
	 */
	public static synchronized FingerInfo getFinger(Context ctx) {
		if (null == mInstance) {
			mInstance = new FingerInfo(ctx);
		}
		return mInstance;
	}




	/**
	 * Walks the fields declared on FingerInfo, skips static and final ones, and puts each value of
	 * the given instance under the field name. Primitives are boxed. A failure on one field is
	 * logged and that key is skipped. With org.json, a null value removes the key, so unset fields
	 * such as zg are absent from the output.
	 */
	public String toJsonStrong(FingerInfo self) {
		JSONObject obj = new JSONObject();
		for (Field field : FingerInfo.class.getDeclaredFields()) {

			if (Modifier.isStatic(field.getModifiers())) {
				// 如果是static变量
				continue;
			}
			if (Modifier.isFinal(field.getModifiers())) {
				// 如果是final变量
				continue;
			}
			field.setAccessible(true);
			String name = field.getName();
			try {
				obj.put(name, field.get(self));
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return obj.toString();
	}

	public String toJson() {
		return toJsonStrong(this);
	}

	/**
	 * Sets each non-static, non-final field whose name is a key in the JSON, using the value
	 * exactly as JSONObject.get returns it. Missing keys leave defaults. Malformed JSON is logged,
	 * and the empty instance is still returned, not null.
	 */
	public static FingerInfo FromJsonString(String content) {
		FingerInfo fingerInfo = new FingerInfo();
		try {
			JSONObject jsonObject = new JSONObject(content);
			for (Field field : FingerInfo.class.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers())
						|| Modifier.isFinal(field.getModifiers())) {
					continue;
				}
				field.setAccessible(true);
				String fieldName = field.getName();
				if (jsonObject.has(fieldName)) {
					Object value = jsonObject.get(fieldName);
					try {
						field.set(fingerInfo, value);
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return fingerInfo;
	}

	/**
	 * Returns null only when an exception escapes FromJsonString; malformed JSON alone still
	 * yields an empty instance.
	 */
	public static FingerInfo fromJson(String json) {
		try {
			return FingerInfo.FromJsonString(json);
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Re-reads only when imei is null or "" and the listener allows private data. An instance
	 * built by the constructor already holds at least "NULL", so this path mainly serves instances
	 * rebuilt from JSON without an imei key.
	 */
	public String getImei(Context ctx) {
		if (TextUtils.isEmpty(imei) && !isPrivateDataCannotFetch(ctx)) {
			try {
				TelephonyManager tm = (TelephonyManager) ctx
						.getSystemService(Context.TELEPHONY_SERVICE);
				imei = tm.getDeviceId();
				if (TextUtils.isEmpty(imei))
					imei = "NULL";
			} catch (Exception e) {
				imei = "NULL";
			}

		}
		return imei;
	}

	/**
	 * Same refill rule as getImei: an empty android_id is read again only when private data is
	 * allowed, and an empty or failed read is stored as "NULL".
	 */
	public String getAndroid_id(Context ctx) {
		if (TextUtils.isEmpty(android_id) && !isPrivateDataCannotFetch(ctx)) {
			try {
				android_id = android.provider.Settings.Secure.getString(
						ctx.getContentResolver(),
						android.provider.Settings.System.ANDROID_ID);
				if (TextUtils.isEmpty(android_id))
					android_id = "NULL";
			} catch (Exception e) {
				android_id = "NULL";
			}

		}
		return android_id;
	}

	public String getMobileSummary() {
		// For example, brand "B", model "M", simoperatorname "NULL" and uid "42" give
		// "B_M_NULL_42". A field that is still null prints as "null".
		return String.format("%s_%s_%s_%s", brand, model, simoperatorname, uid);
	}

	/**
	 * The context is not used; the uid captured at construction is returned.
	 */
	public String getUid(Context ctx) {
		return uid;
	}

	public String getBrand() {
		return brand;
	}

	public String getModel() {
		return model;
	}

	public String getSerialno() {
		return serialno;
	}

	public String getOs_release() {
		return os_release;
	}

	public String getMin_sdk() {
		return min_sdk;
	}

	public String getOs_bid() {
		return os_bid;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public String getProduct() {
		return product;
	}

	public String getCpu_abi() {
		return cpu_abi;
	}

	public String getRom_display() {
		return rom_display;
	}

	public String getDevice() {
		return device;
	}

	public String getFingerprint() {
		return fingerprint;
	}

	public String getImsi() {
		return imsi;
	}

	public String getDsws() {
		return dsws;
	}

	public String getPhonenum() {
		return phonenum;
	}

	public String getPhonetype() {
		return phonetype;
	}

	public String getSimserialnumber() {
		return simserialnumber;
	}

	public String getSimcountryiso() {
		return simcountryiso;
	}

	public String getSimoperator() {
		return simoperator;
	}

	public String getSimoperatorname() {
		return simoperatorname;
	}

	public String getSimstate() {
		return simstate;
	}

	public String getVoicemailnumber() {
		return voicemailnumber;
	}

	public String getNetworkcountryiso() {
		return networkcountryiso;
	}

	public String getNetworkoperator() {
		return networkoperator;
	}

	public String getNetworkoperatorname() {
		return networkoperatorname;
	}

	public String getNetworktype() {
		return networktype;
	}

	public String getWifiadess() {
		return wifiadess;
	}

	public String getBluetoothadess() {
		return bluetoothadess;
	}

	public String getScreensize() {
		return screensize;
	}

	public String getScreendensity() {
		return screendensity;
	}

	public String getGetcid() {
		return getcid;
	}

	public String getGetlac() {
		return getlac;
	}

	public String getExternalStoragePermissionState(){
		return externalStoragePermissionState;
	}

	public String getWifi() {
		return isWifi;
	}

	/**
	 * Returns the float field as held; the constructor never assigns it, so on a built instance it
	 * is 0.0.
	 */
	public float getmPkgName() {
		return mPkgName;
	}

	public String getBoard() {
		return board;
	}

	public String getBootloader() {
		return bootloader;
	}

	public String getCountry() {
		return country;
	}

	public String getLang() {
		return lang;
	}

	public String getZg() {
		return zg;
	}

	public void setZg(String zg) {
		this.zg = zg;
	}

	public String getZl() {
		return zl;
	}

	public void setZl(String zl) {
		this.zl = zl;
	}

	public String getZt() {
		return zt;
	}

	public void setZt(String zt) {
		this.zt = zt;
	}

	public String getSelfpn() {
		return selfpn;
	}

	public String getSelfvc() {
		return selfvc;
	}

	public String getIdfa() {
		return idfa;
	}

	/**
	 * Queries the content provider with "android_id" as the selection argument and parses column 1
	 * of the first row as a decimal long returned in hex, so "255" gives "ff". It returns null
	 * when there is no cursor, no row, fewer than two columns, or non-numeric text.
	 */
	private String getGsfId(Context context) {

		Cursor cursor = context.getContentResolver().query(
				Uri.parse("content://com.google.android.gsf.gservices"), null,
				null, new String[]{"android_id"}, null);
		if (cursor == null || !cursor.moveToFirst() || cursor.getColumnCount() < 2) {
			return null;
		}
		try {
			return Long.toHexString(Long.parseLong(cursor.getString(1)));
		} catch (NumberFormatException e) {
			return null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Returns the "value" column of the first row whose name is "logging_id2", or "" when there is
	 * no cursor or no row.
	 */
	private String getLoggingId(Context context) {

		Cursor cursor = context.getContentResolver().query(
				Uri.parse("content://com.google.settings/partner"),
				new String[]{"value"}, "name=?",
				new String[]{"logging_id2"}, null);
		String id = "";
		if (cursor != null && cursor.moveToNext()) {
			id = cursor.getString(0);

		}
		return id;

	}

	public void setIdfa(String idfa) {
		this.idfa = idfa;
	}
	/**
	 * True means withhold. With no listener it is always true. Otherwise it is true only when the
	 * listener reports a new game package and the package check also succeeds; a new game package
	 * without that package installed gives false, so data is fetched.
	 */
	private boolean isPrivateDataCannotFetch(Context ctx) {
		if (setPrivateDataListener == null) {
			return true;
		}
		boolean newGamePackage = setPrivateDataListener.isNewGamePackage(ctx);
		boolean serviceReachable = isGoogleServiceReachAble(ctx);
		// The two flags are logged as "1" or "0" after the name of each check.
		LogUtil.d("isPrivateDataCannotFetch:isNewGamePackage"+(newGamePackage?"1":"0"));
		LogUtil.d("isPrivateDataCannotFetch:isGoogleServiceReachAble"+(serviceReachable?"1":"0"));
		return setPrivateDataListener.isNewGamePackage(ctx) && isGoogleServiceReachAble(ctx);

	}

	/**
	 * Checks whether a package is installed, not whether a network service responds; which package
	 * name is queried depends on the listener's isInVa. The listener must already be set, since it
	 * is called here without a null check.
	 */
	public boolean isGoogleServiceReachAble(Context ctx) {
		PackageManager pm = ctx.getPackageManager();
		try {
			pm.getPackageInfo(setPrivateDataListener.isInVa(ctx)?"com.googlecorror.android.gms":"com.google.android.gms", PackageManager.GET_SIGNATURES);
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.d("isGoogleServiceReachAble-false");
			return false;
		}
		LogUtil.d("isGoogleServiceReachAble-true");
		return true;
	}

	/**
	 * Reports a VPN when any interface that is up and has at least one address is named "tun0" or
	 * "ppp0". Any Throwable during enumeration is logged, and false is returned.
	 */
	public boolean isVpnConnected() {
		try {
			Enumeration<NetworkInterface> niList = NetworkInterface.getNetworkInterfaces();
			if (niList != null) {
				for (NetworkInterface intf : Collections.list(niList)) {
					if (!intf.isUp() || intf.getInterfaceAddresses().size() == 0) {
						continue;
					}
					if ("tun0".equals(intf.getName()) || "ppp0".equals(intf.getName())) {
						return true;
					}
				}
			}
		}catch (Throwable e){
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Takes effect only for instances constructed after the call, because uid is read once during
	 * construction.
	 */
	public static void setSetPuidListner(SetPuidListner setPuidListner) {
		FingerInfo.setPuidListner = setPuidListner;
	}

	/**
	 * Takes effect only for instances constructed after the call, and for later getImei and
	 * getAndroid_id refills.
	 */
	public static void setSetPrivateDataListener(SetPrivateDataListener setPrivateDataListener) {
		FingerInfo.setPrivateDataListener = setPrivateDataListener;
	}

	/**
	 * Supplies the value stored in uid during construction.
	 */
	public interface SetPuidListner{
		public String getPuid(Context ctx);
	}

	/**
	 * isInVa chooses the package name checked by isGoogleServiceReachAble, and isNewGamePackage is
	 * one of the two conditions for withholding private data.
	 */
	public interface SetPrivateDataListener{
         boolean isInVa(Context ctx);
		 boolean isVaDealWith(Context ctx);
         boolean isNewGamePackage(Context ctx);
         boolean isOldGamePackage(Context ctx);
	}




}
