/*
 * Shows a list exit dialog for one InnerListAd. onCreate reads the ad id and settings from the
 * intent and finds the ad to share its selected ads, bitmaps and listener. It then builds the
 * layout, reports onShown and sends a show analytics event listing the displayed packages. Button
 * clicks map to the more, confirm and cancel callbacks, back counts as cancel, and onDestroy
 * reports onClosed, so confirm or cancel is followed by close when the screen goes away. Without a
 * matching ad the list is empty and no callbacks fire.
 */
package com.up.ads.adapter.exit.inner.list;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.up.ads.adapter.model.AdItem;
import com.up.ads.adapter.exit.inner.InnerExitListener;
import com.up.ads.adapter.exit.inner.UPAppsAdsActivity;
import com.up.ads.core.constants.Constants;
import com.up.ads.common.util.AnalyticsTracker;
import com.up.ads.common.util.ReflectUtils;
import com.up.ads.strings.ConfigKeys;
import com.up.ads.tool.ToolLog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UPInnerListExitAdActivity extends Activity implements View.OnClickListener {

    private String requestId;
    private InnerListAd ad;
    private InnerExitListener listener;
    private boolean showMore;
    private String affJson;
    private String placement;

    private Button cancelButton;
    private Button yesButton;
    private ImageView closeButton;
    private ListView listView;
    private Button moreButton;

    private ArrayList<AdItem> ads = new ArrayList<>();
    private Map<String, Bitmap> bitmapCache = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        try {
            String instanceId = getIntent().getStringExtra("name");
            // Missing extras fall back to false for showMore and null for the strings.
            showMore = getIntent().getBooleanExtra("showMore", false);
            affJson = getIntent().getStringExtra("affJson");
            placement = getIntent().getStringExtra("placement");
            requestId = getIntent().getStringExtra("requestId");

            // If the ad was collected or the id is unknown, ads stays an empty list and listener
            // stays null, so the screen shows no rows and sends no callbacks.
            ad = InnerListAd.findInstance(instanceId);
            if (ad != null) {
                listener = ad.getListener();
                // The ad's own collections, not copies; a reload puts its picks in a new list.
                ads = ad.getSelectedAds();
                bitmapCache = ad.getBitmapCache();
            }

            initLayout();

            if (listener != null) {
                listener.onShown();
            }

            JSONArray jsonArray = new JSONArray();
            // Positions are 1-based, e.g. two ads give
            // [{"__show_pkg":a,"__show_order":1},{"__show_pkg":b,"__show_order":2}].
            for (int i = 0, size = ads.size(); i < size; i++) {
                AdItem info = ads.get(i);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("__show_pkg", info.packageName);
                jsonObject.put("__show_order", i + 1);
                jsonArray.put(jsonObject);
            }
            HashMap<String, String> map = new HashMap<>();
            // affJson is URL-encoded before it goes into the event and is left out when absent,
            // while placement and request id are put even when null.
            if (affJson != null) {
                map.put(ConfigKeys.KEY_AFF_JSON, URLEncoder.encode(affJson, Constants.CHARSET));
            }
            map.put(ConfigKeys.KEY_PLACEMENT, placement);
            map.put("__show_offer", jsonArray.toString());
            map.put(ConfigKeys.KEY_REQUEST_ID, requestId);
            AnalyticsTracker.getInstance().event("_NEW_INNER_SHOW").setParams(map).send();
        } catch (Throwable t) {
            AnalyticsTracker.getInstance().logError("UPInnerListExitAdActivity onCreate: " + t.getMessage());
            finish();
        }
    }

    /**
     * Also called on configuration change to inflate the layout again; the adapter gets the same
     * shared list and bitmaps, so the rows stay the same.
     */
    private void initLayout() {
        try {
            setContentView(ReflectUtils.getResourceId(this, ConfigKeys.RES_TYPE_LAYOUT,
                    "ad_activity_exit_list"));
            closeButton = (ImageView) findViewById(ReflectUtils.getResourceId(this, ConfigKeys.RES_TYPE_ID,
                    "ad_inner_exit_list_close"));
            listView = (ListView) findViewById(ReflectUtils.getResourceId(this, ConfigKeys.RES_TYPE_ID, "ad_inner_exit_list_list"));
            moreButton = (Button) findViewById(ReflectUtils.getResourceId(this, ConfigKeys.RES_TYPE_ID, "ad_inner_exit_list_button_more"));
            yesButton = (Button) findViewById(ReflectUtils.getResourceId(this, ConfigKeys.RES_TYPE_ID, "ad_inner_exit_list_button_yes"));
            cancelButton = (Button) findViewById(ReflectUtils.getResourceId(this, ConfigKeys.RES_TYPE_ID, "ad_inner_exit_list_button_cancel"));

            closeButton.setOnClickListener(this);
            moreButton.setOnClickListener(this);
            yesButton.setOnClickListener(this);
            cancelButton.setOnClickListener(this);

            InnerListExitAdapter innerAdapter = new InnerListExitAdapter(this, ads);
            innerAdapter.setBitmapCache(bitmapCache);
            innerAdapter.setExitListener(listener);
            innerAdapter.setAffJson(affJson);
            innerAdapter.setPlacement(placement);
            listView.setAdapter(innerAdapter);

            if (showMore) {
                moreButton.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the button's space in the layout, unlike GONE.
                moreButton.setVisibility(View.INVISIBLE);
            }
        } catch (Throwable e) {
            ToolLog.logError(e.getMessage());
            AnalyticsTracker.getInstance().logError("UPInnerListExitAdActivity layout: " + e.getMessage());
            finish();
        }

    }

    @Override
    public void onClick(View v) {
        // Ids are resolved by resource name on each click, because the layout comes from the host
        // app's resources.
        if (v.getId() == ReflectUtils.getResourceId(this, ConfigKeys.RES_TYPE_ID, "ad_inner_exit_list_button_more")) {
            // More opens the apps page on top of this screen, which stays open.
            Intent intent = new Intent(this, UPAppsAdsActivity.class);
            startActivity(intent);
            if (listener != null) {
                listener.onMore();
            }
        } else if (v.getId() == ReflectUtils.getResourceId(this, ConfigKeys.RES_TYPE_ID, "ad_inner_exit_list_button_yes")) {
            if (listener != null) {
                listener.onConfirmed();
            }
            finish();
        } else if (v.getId() == ReflectUtils.getResourceId(this, ConfigKeys.RES_TYPE_ID, "ad_inner_exit_list_button_cancel") ||
                v.getId() == ReflectUtils.getResourceId(this, ConfigKeys.RES_TYPE_ID, "ad_inner_exit_list_close")) {
            // Reached from the cancel button or the close icon; both count as cancel.
            if (listener != null) {
                listener.onCancelled();
            }
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        initLayout();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs however the screen ends, including after confirm, cancel, back or a failed setup.
        if (listener != null) {
            listener.onClosed();
        }
    }

    @Override
    public void onBackPressed() {
        // Cancel is reported before the default handling finishes the activity, so onCancelled
        // comes before onClosed.
        if (listener != null) {
            listener.onCancelled();
        }
        super.onBackPressed();
    }
}
