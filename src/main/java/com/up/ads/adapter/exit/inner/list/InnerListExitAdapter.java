/*
 * Shows a list of exit ads, each row with a title, a description, an icon and a button, and binds
 * each row lazily in getView. Rows reuse their views through a ViewHolder stored as the view tag,
 * and layout and view ids are looked up by name at runtime. The owner must supply the bitmap cache
 * before the list is drawn. The listener, affiliate JSON and placement can be set at any time,
 * because the click handler reads them only when a button is pressed. A button press reports the
 * ad's callback URL, opens its URL, notifies the listener and sends a click analytics event.
 */
package com.up.ads.adapter.exit.inner.list;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.up.ads.adapter.exit.inner.InnerExitListener;
import com.up.ads.adapter.model.AdItem;
import com.up.ads.abtest.AdHttpRequests;
import com.up.ads.strings.ConfigKeys;
import com.up.ads.core.constants.Constants;
import com.up.ads.common.util.AnalyticsTracker;
import com.up.ads.common.util.ReflectUtils;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * List adapter for exit ads. Icons come from an externally supplied bitmap cache keyed by each
 * ad's key.
 */
public class InnerListExitAdapter extends BaseAdapter{
	private List<AdItem> ads;
	private LayoutInflater inflater;
	/**
	 * Keyed by AdItem.key; a missing key yields null, which leaves that row without an icon.
	 */
	private Map<String, Bitmap> bitmapCache;
	private Context context;
	private InnerExitListener exitListener;
	private String affJson, placement;
	
	public InnerListExitAdapter(Context ctx, List<AdItem> adList) {
		inflater = LayoutInflater.from(ctx);
		ads = adList;
		context = ctx;
	}
	
	public void setBitmapCache(Map<String, Bitmap> map) {
		bitmapCache = map;
	}
	
	public void setExitListener(InnerExitListener listener) {
		exitListener = listener;
	}
	
	public void setAffJson(String json) {
		affJson = json;
	}
	
	public void setPlacement(String p) {
		placement = p;
	}
	
	@Override
	public int getCount() {
		return ads.size();
	}

	/**
	 * Inflates a row only when no recycled view is given; otherwise it reuses the holder stored as
	 * the tag, so the id lookups by name run once per row view rather than on every bind.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(ReflectUtils.getResourceId(context, ConfigKeys.RES_TYPE_LAYOUT, "ad_activity_exit_list_item"), null);
				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(ReflectUtils.getResourceId(context, ConfigKeys.RES_TYPE_ID, "ad_inner_exit_list_item_title"));
				holder.desc = (TextView) convertView.findViewById(ReflectUtils.getResourceId(context, ConfigKeys.RES_TYPE_ID, "ad_inner_exit_list_item_desc"));
				holder.freeButton = (Button) convertView.findViewById(ReflectUtils.getResourceId(context, ConfigKeys.RES_TYPE_ID, "ad_inner_exit_list_item_free"));
				holder.icon = (ImageView) convertView.findViewById(ReflectUtils.getResourceId(context, ConfigKeys.RES_TYPE_ID, "ad_inner_exit_list_item_icon"));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			final AdItem ad = ads.get(position);
			holder.title.setText(ad.title);
			holder.desc.setText(ad.desc);
			
			// The listener is replaced on every bind because a recycled row's button must act on
			// the ad now at this position, not on the one it showed before.
			holder.freeButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					AdHttpRequests.sendAdCallbackUrl(ad.callbackUrl);
					try {
						// If no app can view the URL, an error is logged; the listener call and
						// the analytics event below still run.
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ad.url)));
					} catch (ActivityNotFoundException e) {
						AnalyticsTracker.getInstance().logError("InnerListExitAdapter click: " + e.getMessage());
					}
					if (exitListener != null) exitListener.onClicked();
					
					try {
						HashMap<String, String> params = new HashMap<String, String>();
						// The JSON is URL-encoded before it goes into the params; with no JSON
						// set, the key is left out entirely.
						if (affJson != null) params.put(ConfigKeys.KEY_AFF_JSON, URLEncoder.encode(affJson, Constants.CHARSET));
						params.put(ConfigKeys.KEY_PLACEMENT, placement);
						params.put("__click_pkg", ad.packageName);
						
						AnalyticsTracker.getInstance().event("_NEW_INNER_CLICK").setParams(params).send();
					} catch (Throwable e) {}
				}
			});
			
			// The icon is set on every bind, even to null, so a recycled row never keeps the
			// previous ad's icon.
			holder.icon.setImageBitmap(bitmapCache.get(ad.key));
			
		} catch (Throwable e) {
			// Any failure while binding is logged, and the row view is returned in whatever state
			// it reached.
			AnalyticsTracker.getInstance().logError("InnerListExitItemAdapter getView: " + e.getMessage());
		}
		return convertView;
	}
	
	static class ViewHolder {
		TextView title, desc;
		Button freeButton;
		ImageView icon;
	}
	
	@Override
	public Object getItem(int position) {
		return ads.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they stay stable only while the list is unchanged.
		return position;
	}
}
