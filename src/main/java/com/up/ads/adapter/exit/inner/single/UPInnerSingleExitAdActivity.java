/*
 * Full-screen exit screen that shows one ad image, with buttons to confirm the exit, cancel it, or
 * open a list of more apps. onCreate reads the instance id and options from the intent extras,
 * fetches the InnerSingleExitAd registered under that id, copies its ad and bitmaps, and asks it
 * to load the next ad. The layout is built next; then the listener hears onShown and a show
 * analytics event is sent. Each choice is reported through the same listener, and onDestroy
 * reports onClosed however the screen ends. Any failure in onCreate or while building the layout
 * is logged and finishes the activity.
 */
package com.up.ads.adapter.exit.inner.single;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.up.ads.abtest.AdHttpRequests;
import com.up.ads.adapter.exit.inner.InnerExitListener;
import com.up.ads.adapter.exit.inner.UPAppsAdsActivity;
import com.up.ads.adapter.model.AdItem;
import com.up.ads.strings.ConfigKeys;
import com.up.ads.core.constants.Constants;
import com.up.ads.common.util.AnalyticsTracker;
import com.up.ads.common.util.DeviceInfo;
import com.up.ads.common.util.ReflectUtils;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class UPInnerSingleExitAdActivity extends Activity implements View.OnClickListener{
	private ImageView imageView;
	private Button moreButton, yesButton, cancelButton;
	/**
	 * These fields are copied from the InnerSingleExitAd in onCreate and stay null when no
	 * instance is registered under the given name.
	 */
	private InnerExitListener exitListener;
	private boolean showMore;
	private InnerSingleExitAd singleAd;
	private AdItem adItem;
	private Bitmap portraitBitmap, landscapeBitmap;
	private String affJson, placement, requestId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		try {
			String adName = getIntent().getStringExtra("name");
			showMore = getIntent().getBooleanExtra("showMore", false);
			affJson = getIntent().getStringExtra("affJson");
			placement = getIntent().getStringExtra("placement");
			requestId = getIntent().getStringExtra("requestId");
			
			singleAd = InnerSingleExitAd.getInstance(adName);
			
			if (singleAd != null) {
				exitListener = singleAd.getExitListener();
				adItem = singleAd.getAdInfo();
				// loadImages reassigns these fields on singleAd, so the copies taken here are what
				// this screen displays and what its click handling uses.
				portraitBitmap = singleAd.getPortraitBitmap();
				landscapeBitmap = singleAd.getLandscapeBitmap();
				// The next ad is loaded once this screen holds its own.
				singleAd.loadImages();
			}
			initLayout();
			
			// onShown fires after initLayout, unless initLayout called finish() on a layout error.
			if (exitListener != null && !isFinishing()) exitListener.onShown();
			
			// The show event lists a single offer: an array of one object holding the package and
			// order 1, sent as a JSON string.
			JSONArray array = new JSONArray();
			JSONObject object = new JSONObject();
			object.put("__show_pkg", adItem.packageName);
			object.put("__show_order", 1);
			array.put(object);
			
			HashMap<String, String> params = new HashMap<String, String>();
			if (affJson != null) params.put(ConfigKeys.KEY_AFF_JSON, URLEncoder.encode(affJson, Constants.CHARSET));
			params.put(ConfigKeys.KEY_PLACEMENT, placement);
			params.put("__show_offer", array.toString());
			params.put(ConfigKeys.KEY_REQUEST_ID, requestId);
			
			AnalyticsTracker.getInstance().event("_NEW_INNER_SHOW").setParams(params).send();
		} catch (Throwable e) {
			AnalyticsTracker.getInstance().logError("UPInnerSingleExitAdActivity onCreate: " + e.getMessage());
			finish();
		}
	}
	
	/**
	 * Called from onCreate and again on configuration changes; setContentView rebuilds the views,
	 * so the click listeners and the image are attached again each time.
	 */
	private void initLayout() {
		try {
			setContentView(ReflectUtils.getResourceId(this, ConfigKeys.RES_TYPE_LAYOUT, "ad_activity_exit_single"));
			imageView = (ImageView) findViewById(ReflectUtils.getResourceId(this, ConfigKeys.RES_TYPE_ID, "ad_inner_exit_single_image"));
			moreButton = (Button) findViewById(ReflectUtils.getResourceId(this, ConfigKeys.RES_TYPE_ID, "ad_inner_exit_single_button_more"));
			yesButton = (Button) findViewById(ReflectUtils.getResourceId(this, ConfigKeys.RES_TYPE_ID, "ad_inner_exit_single_button_yes"));
			cancelButton = (Button) findViewById(ReflectUtils.getResourceId(this, ConfigKeys.RES_TYPE_ID, "ad_inner_exit_single_button_cancel"));
			
			imageView.setOnClickListener(this);
			moreButton.setOnClickListener(this);
			yesButton.setOnClickListener(this);
			cancelButton.setOnClickListener(this);
			
			// The value "l" from DeviceInfo selects the landscape bitmap; any other value gets the
			// portrait one.
			if (DeviceInfo.getOrientation(this).equals("l"))
				imageView.setImageBitmap(landscapeBitmap);
			else
				imageView.setImageBitmap(portraitBitmap);
			
			// INVISIBLE, not GONE, keeps the button's space in the layout when it is hidden.
			if (showMore) moreButton.setVisibility(View.VISIBLE);
			else moreButton.setVisibility(View.INVISIBLE);
		} catch (Throwable e) {
			AnalyticsTracker.getInstance().logError("UPInnerSingleExitAdActivity layout: " + e.getMessage());
			finish();
		}
	}

	/**
	 * Ids are resolved by name on every click and compared in turn; the image opens the ad, and
	 * the three buttons handle more, yes and cancel.
	 */
	@Override
	public void onClick(View view) {
		if (view.getId() == ReflectUtils.getResourceId(this, ConfigKeys.RES_TYPE_ID, "ad_inner_exit_single_image")) {
			AdHttpRequests.sendAdCallbackUrl(adItem.callbackUrl);
			try {
				// If no app can open the URL, an error is logged; the listener call and the click
				// event below still run.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(adItem.url)));
			} catch (ActivityNotFoundException e) {
				AnalyticsTracker.getInstance().logError("UPInnerSingleExitAdActivity click: " + e.getMessage());
			}
			if (exitListener != null) exitListener.onClicked();
			
			try {
				HashMap<String, String> params = new HashMap<String, String>();
				if (affJson != null) params.put(ConfigKeys.KEY_AFF_JSON, URLEncoder.encode(affJson, Constants.CHARSET));
				params.put(ConfigKeys.KEY_PLACEMENT, placement);
				params.put("__click_pkg", adItem.packageName);
				// Unlike the list adapter's click event, this one also carries the request id that
				// show passed in.
				params.put(ConfigKeys.KEY_REQUEST_ID, requestId);
				
				AnalyticsTracker.getInstance().event("_NEW_INNER_CLICK").setParams(params).send();
			} catch (Throwable e) {}
		} else if (view.getId() == ReflectUtils.getResourceId(this, ConfigKeys.RES_TYPE_ID, "ad_inner_exit_single_button_more")) {
			// More opens the app list but leaves this screen open underneath it.
			startActivity(new Intent(this, UPAppsAdsActivity.class));
			if (exitListener != null) exitListener.onMore();
		} else if (view.getId() == ReflectUtils.getResourceId(this, ConfigKeys.RES_TYPE_ID, "ad_inner_exit_single_button_yes")) {
			// The listener hears the choice before finish; onDestroy then adds onClosed.
			if (exitListener != null) exitListener.onConfirmed();
			finish();
		} else if (view.getId() == ReflectUtils.getResourceId(this, ConfigKeys.RES_TYPE_ID, "ad_inner_exit_single_button_cancel")) {
			if (exitListener != null) exitListener.onCancelled();
			finish();
		}
	}
	
	/**
	 * Android calls this instead of recreating the activity only for changes the manifest declares
	 * as handled; rebuilding the layout picks the bitmap for the new orientation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		initLayout();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This runs however the screen ends, so a yes, cancel or back press is always followed by
		// onClosed.
		if (exitListener != null) exitListener.onClosed();
	}
	
	@Override
	public void onBackPressed() {
		// onCancelled comes first; the default back handling then finishes the activity, which
		// leads to onClosed.
		if (exitListener != null) exitListener.onCancelled();
		super.onBackPressed();
	}
}
