/*
 * Holds one exit ad, picked at random by weight from the SDK's ad list, together with its portrait
 * and landscape images decoded from cached files. Each instance registers itself under a random
 * UUID in a static map of weak references. show passes that id to the full-screen activity, which
 * finds the instance through getInstance and reads its ad and bitmaps. Callers set the listener
 * and options, call loadImages, check isLoaded, then call show.
 */
package com.up.ads.adapter.exit.inner.single;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.up.ads.resource.CacheDirs;
import com.up.ads.adapter.exit.inner.InnerExitListener;
import com.up.ads.adapter.model.AdItem;
import com.up.ads.core.settings.SdkConfig;
import com.up.ads.common.util.AnalyticsTracker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.UUID;

public class InnerSingleExitAd {
	/**
	 * Weak references let an instance be collected even while it is registered; a collected entry
	 * makes getInstance return null.
	 */
	private static HashMap<String, WeakReference<InnerSingleExitAd>> instances = new HashMap<String, WeakReference<InnerSingleExitAd>>();
	/**
	 * Only a weak reference to the context is held; once the context is gone, show throws inside
	 * its try and just logs an error.
	 */
	private WeakReference<Context> context;
	private Bitmap portraitBitmap, landscapeBitmap;
	private boolean loaded;
	private AdItem adInfo;
	private String instanceId, affJson, placement;
	private InnerExitListener exitListener;
	private boolean showMore;
	
	public InnerSingleExitAd(Context ctx) {
		context = new WeakReference<Context>(ctx);
		
		instanceId = UUID.randomUUID().toString();
		if (instances == null)
			instances = new HashMap<String, WeakReference<InnerSingleExitAd>>();
		instances.put(instanceId, new WeakReference<InnerSingleExitAd>(this));
	}
	
	/**
	 * For an unknown name the map returns null and the chained get throws; the throw is caught,
	 * logged and turned into a null result.
	 */
	public static InnerSingleExitAd getInstance(String name) {
		try {
			return instances.get(name).get();
		} catch (Throwable e) {
			AnalyticsTracker.getInstance().logError("InnerSingleExitAd newInstance: " + e.getMessage());
		}
		return null;
	}
	
	public void loadImages() {
		// Cleared first so isLoaded reports false while a reload is under way and after any failed
		// load.
		loaded = false;
		try {
			adInfo = pickRandomAd();
			if (adInfo != null) {
				portraitBitmap = BitmapFactory.decodeFile(CacheDirs.getResourceFile(adInfo.portraitImage).getAbsolutePath());
				landscapeBitmap = BitmapFactory.decodeFile(CacheDirs.getResourceFile(adInfo.landscapeImage).getAbsolutePath());
			}
			// Having no ad, or either image failing to decode, counts as a failed load with code
			// 0; the ad is marked loaded only when both bitmaps exist.
			if (adInfo == null || landscapeBitmap == null || portraitBitmap == null) {
				if (exitListener != null) exitListener.onLoadFailed(0);
			} else {
				loaded = true;
				if (exitListener != null) {
					exitListener.onLoaded();
				}
			}
		} catch (Throwable e) {
			// An exception here is logged, and neither listener method is called.
			AnalyticsTracker.getInstance().logError("InnerSingleExitAd load: " + e.getMessage());
		}
	}
	
	public boolean isLoaded() {
		return loaded;
	}
	
	public void show(String requestId) {
		try {
			Intent intent = new Intent(context.get(), UPInnerSingleExitAdActivity.class);
			// This flag lets the activity start from a context that is not an Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("name", instanceId);
			intent.putExtra("showMore", showMore);
			intent.putExtra("affJson", affJson);
			intent.putExtra("placement", placement);
			intent.putExtra("requestId", requestId);
			context.get().startActivity(intent);
		} catch (Throwable e) {
			AnalyticsTracker.getInstance().logError("InnerSingleExitAd show: " + e.getMessage());
		}
	}
	
	public void setExitListener(InnerExitListener l) {
		exitListener = l;
	}
	
	public InnerExitListener getExitListener() {
		return exitListener;
	}
	
	public AdItem getAdInfo() {
		return adInfo;
	}
	
	public Bitmap getPortraitBitmap() {
		return portraitBitmap;
	}
	
	public Bitmap getLandscapeBitmap() {
		return landscapeBitmap;
	}
	
	public void setShowMore(boolean m) {
		showMore = m;
	}
	
	public void setAffJson(String json) {
		affJson = json;
	}
	
	public void setPlacement(String p) {
		placement = p;
	}
	
	// Picks an ad at random, weighted by each ad's weight; falls back to the first ad.
	private AdItem pickRandomAd() {
		ArrayList<AdItem> adList = SdkConfig.getInstance().getAdItems();
		if (adList == null || adList.isEmpty()) return null;
		
		try {
			// With weights 2, 3 and 5, the total is 10 and base falls in 0..9: 0-1 picks the first
			// ad, 2-4 the second and 5-9 the third.
			int total = 0;
			for (AdItem item : adList) {
				total += item.weight;
			}
			
			// nextInt needs a positive bound, so a total of zero or less uses base 0; if every
			// weight is zero, no running sum exceeds it and the first ad is returned below.
			int base = (total > 0) ? (new Random().nextInt(total)) : 0;
			int sum = 0;
			for (AdItem item : adList) {
				sum += item.weight;
				if (base < sum) {
					return item;
				}
			}
		} catch (Throwable e) {
			AnalyticsTracker.getInstance().logError("InnerSingleExitAd getRandomAdInfo: " + e.getMessage());
		}
		return adList.get(0);
	}
}
