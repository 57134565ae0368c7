/*
 * Full-screen portrait page that lists more apps in a WebView. onCreate inflates its layout and
 * finds views by resource name. It sets the title from the SDK config or a string resource, and
 * loads the SDK base URL with the analytics base parameters plus the app key as query parameters.
 * The WebView client keeps navigation inside the view, hands store links to an installed app, and
 * shows a progress dialog while pages load. Any failure during setup is logged and the activity
 * finishes.
 */
package com.up.ads.adapter.exit.inner;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.up.ads.common.util.AnalyticsTracker;
import com.up.ads.common.util.ReflectUtils;
import com.up.ads.core.settings.SdkConfig;
import com.up.ads.strings.ConfigKeys;
import com.up.ads.tool.http.UrlQuery;

import java.util.HashMap;

public class UPAppsAdsActivity extends Activity {

    ImageView closeButton;
    TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The check skips a redundant request when portrait is already set.
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            // Resources are resolved by name at run time, so the layout and ids must exist under
            // these names in the host app.
            setContentView(ReflectUtils.getResourceId(this, ConfigKeys.RES_TYPE_LAYOUT,
                    "ad_activity_apps_ads"));

            final ProgressDialog progressDialog = new ProgressDialog(this);

            WebView webView = (WebView) findViewById(ReflectUtils.getResourceId(this, ConfigKeys.RES_TYPE_ID,
                    "ad_apps_ads_webview"));
            closeButton = (ImageView) findViewById(ReflectUtils.getResourceId(this, ConfigKeys.RES_TYPE_ID,
                    "ad_apps_ads_close"));
            titleView = (TextView) findViewById(ReflectUtils.getResourceId(this, ConfigKeys.RES_TYPE_ID,
                    "ad_apps_ads_title"));

            String title = getResources().getString(ReflectUtils.getResourceId(this, "string", "ad_apps_title"));
            // A non-empty app title from the SDK config overrides the bundled string resource.
            if (!TextUtils.isEmpty(SdkConfig.getInstance().getAppTitle())) {
                title = SdkConfig.getInstance().getAppTitle();
            }
            titleView.setText(title);

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            webView.getSettings().setJavaScriptEnabled(true);
            // The page sees the bridge as a JavaScript object named activity.
            webView.addJavascriptInterface(new JsBridge(), "activity");
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url.startsWith("market:")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivity(intent);
                        } else {
                            view.loadUrl("https://play.google.com/store/apps/" + url.substring(9));
                        }
                        return true;
                    } else {
                        // Every other URL loads in this WebView, and returning true keeps the
                        // system from opening it elsewhere.
                        view.loadUrl(url);
                        return true;
                    }
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);

                    // The dialog appears at each page start and is dismissed when that page
                    // finishes.
                    progressDialog.show();
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    progressDialog.dismiss();
                }
            });

            // Copying into a new map means adding the app key leaves AnalyticsTracker.baseParams
            // unchanged.
            HashMap<String, String> params = new HashMap<>();
            params.putAll(AnalyticsTracker.baseParams);
            params.put(ConfigKeys.PARAM_APP_KEY, SdkConfig.getInstance().getAppKey());
            webView.loadUrl(new UrlQuery()
                    .addParams(params)
                    .appendToUrl(SdkConfig.getInstance().getBaseUrl()));
        } catch (Throwable t) {
            // Any failure, such as a missing resource, is logged and the screen closes rather than
            // staying half built.
            AnalyticsTracker.getInstance().logError("UPAppsAdsActivity onCreate: " + t.getMessage());
            finish();
        }
    }

    // Registered with the page as "activity"; declares no methods.
    private final class JsBridge {
    }
}
