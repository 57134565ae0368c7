/*
 * Checks both exit ad networks and the apps catalogue screen under Robolectric. Each test writes
 * promo items straight into SdkConfig, with PNGs placed where CacheDirs looks. It loads a network
 * through AdLoadManager by driving the main looper until the listener answers, then shows the
 * screen from the recorded start intent and clicks its views. An ExitCallback attached after
 * loading appends each event to events, which the tests compare in order, while UpServerStandIn
 * logs click callbacks and analytics reports. setUp clears the library's statics and points it at
 * a new server, and tearDown restores the shared app id.
 */
package com.up.ads.adapter.exit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norterex.planets.merge.evolve.R;
import com.up.ads.UpBaseSdk;
import com.up.ads.abtest.ServerUrls;
import com.up.ads.adapter.exit.impl.ExitAdapter;
import com.up.ads.adapter.exit.impl.ExitListAdapter;
import com.up.ads.adapter.exit.impl.ExitSingleAdapter;
import com.up.ads.adapter.exit.inner.InnerExitListener;
import com.up.ads.adapter.exit.inner.UPAppsAdsActivity;
import com.up.ads.adapter.exit.inner.list.InnerListAd;
import com.up.ads.adapter.exit.inner.single.InnerSingleExitAd;
import com.up.ads.adapter.model.AdItem;
import com.up.ads.adapter.model.AdNetwork;
import com.up.ads.adapter.model.AdType;
import com.up.ads.adapter.model.PromoItem;
import com.up.ads.common.util.AnalyticsTracker;
import com.up.ads.config.ExitConfig;
import com.up.ads.core.constants.Constants;
import com.up.ads.core.settings.SdkConfig;
import com.up.ads.loader.AdLoadListener;
import com.up.ads.loader.AdLoadManager;
import com.up.ads.resource.CacheDirs;
import com.up.ads.server.UpServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;

/** The exit ads loaded through AdLoadManager, their screens, pickers and the apps catalogue. */
@RunWith(RobolectricTestRunner.class)
public class ExitAdsTest {
    private Application app;
    private UpServerStandIn server;
    private final List<String> events = new ArrayList<>();
    /**
     * Read when JUnit creates the instance for a test, before the test touches baseParams;
     * tearDown puts this value back, or leaves the key absent when it was null.
     */
    private final String appId = AnalyticsTracker.baseParams.get(Constants.KEY_APP_ID);

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowBitmapFactory.setAllowInvalidImageData(false); // a missing image is no image
        // The library keeps its context and adapters in statics: start each test afresh.
        ReflectionHelpers.setStaticField(UpBaseSdk.class, "context", app);
        for (Class<?> c : Arrays.asList(AdLoadManager.class, ExitSingleAdapter.class, ExitListAdapter.class)) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        server = new UpServerStandIn();
        // Library requests, and the image and click URLs built in promo(), all go to this test's
        // server.
        ServerUrls.baseUrl = server.url();
    }

    @After
    public void tearDown() {
        server.stop();
        // The catalogue test sets its own app id; removing first and putting back only a non-null
        // value leaves the map as the test found it.
        AnalyticsTracker.baseParams.remove(Constants.KEY_APP_ID);
        if (appId != null) AnalyticsTracker.baseParams.put(Constants.KEY_APP_ID, appId);
    }

    @Test
    public void singleExitAdLoadsShowsAndAnswersEachButton() throws Exception {
        // Promo a is the only candidate, so the single ad loads with a's image.
        promos(promo("a", 1, true));
        ExitAdapter ad = load(network(AdNetwork.EXIT_INNER_SINGLE), "loaded");
        promos(promo("b", 1, true)); // the next pick: the screen still shows the loaded "a"
        ActivityController<? extends Activity> controller = show(ad);
        Activity screen = controller.get();
        assertEquals(Arrays.asList("shown"), events);
        // The shown bitmap was decoded from the cached file of a's image URL, though b is now the
        // only promo.
        Bitmap image = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.ad_inner_exit_single_image)).getDrawable()).getBitmap();
        assertEquals(CacheDirs.getResourceFile(server.url() + "/img/a.png").getPath(), shadowOf(image).getCreatedFromPath());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ad_inner_exit_single_button_more).getVisibility());

        click(screen, R.id.ad_inner_exit_single_image);
        // Tapping the image starts a's market link and calls a's callback URL, whose query names
        // the ad.
        assertEquals(Uri.parse("market://details?id=com.example.a"), shadowOf(screen).getNextStartedActivity().getData());
        assertEquals("ad=a", server.await("/click", "").query);
        click(screen, R.id.ad_inner_exit_single_button_more);
        assertEquals(UPAppsAdsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        click(screen, R.id.ad_inner_exit_single_button_yes);
        assertTrue(screen.isFinishing());
        controller.pause().stop().destroy();
        click(show(ad).get(), R.id.ad_inner_exit_single_button_cancel);
        show(ad).get().onBackPressed();
        // Yes gives confirmed then closed, while cancel and the back key each give cancelled
        // alone, each screen starting with its own shown.
        assertEquals(Arrays.asList("shown", "clicked", "more", "confirmed", "closed", "shown", "cancelled", "shown", "cancelled"), events);
        assertTrue(server.await("/report", "_NEW_INNER_SHOW").body.contains("placement=exit"));
        assertNotNull(server.await("/report", "_NEW_INNER_CLICK"));
    }

    @Test
    public void listExitAdShowsTheChosenAdsAndAnswersEachButton() throws Exception {
        // The test expects z, of weight 0, never to appear; rows are compared as a set because
        // their order is not fixed.
        promos(promo("z", 0, true), promo("a", 1, true), promo("b", 1, true));
        ExitAdapter ad = load(network(AdNetwork.EXIT_INNER_LIST), "loaded");
        ActivityController<? extends Activity> controller = show(ad);
        Activity screen = controller.get();
        ListView list = screen.findViewById(R.id.ad_inner_exit_list_list);
        assertEquals(new HashSet<>(Arrays.asList("Title a", "Title b")), titles(list));

        // Row 1's item supplies the key, since the set comparison above leaves open which ad sits
        // in that row.
        View row = list.getAdapter().getView(1, null, list);
        row.findViewById(R.id.ad_inner_exit_list_item_free).performClick();
        String key = ((AdItem) list.getAdapter().getItem(1)).key;
        assertEquals(Uri.parse("market://details?id=com.example." + key), shadowOf(app).getNextStartedActivity().getData());
        assertEquals("ad=" + key, server.await("/click", "").query);
        click(screen, R.id.ad_inner_exit_list_button_more);
        assertEquals(UPAppsAdsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // A later pick leaves the open screen's rows as they are.
        promos(promo("c", 1, true), promo("d", 1, true));
        Activity second = show(ad).get();
        assertEquals(new HashSet<>(Arrays.asList("Title c", "Title d")), titles(second.findViewById(R.id.ad_inner_exit_list_list)));
        assertEquals(new HashSet<>(Arrays.asList("Title a", "Title b")), titles(list));

        // Yes is pressed on the first screen while the second is still open, so confirmed and
        // closed follow the second screen's shown in events.
        click(screen, R.id.ad_inner_exit_list_button_yes);
        assertTrue(screen.isFinishing());
        controller.pause().stop().destroy();
        click(second, R.id.ad_inner_exit_list_button_cancel);
        show(ad).get().onBackPressed();
        controller = show(ad);
        click(controller.get(), R.id.ad_inner_exit_list_close);
        controller.pause().stop().destroy();
        // The close icon gives cancelled then closed, unlike the cancel button and back key, which
        // give cancelled alone.
        assertEquals(Arrays.asList("shown", "clicked", "more", "shown", "confirmed", "closed", "cancelled", "shown", "cancelled",
                "shown", "cancelled", "closed"), events);
        // The click report's aff_json carries aff, the rawConfig set in network().
        assertTrue(server.await("/report", "_NEW_INNER_CLICK").body.contains("aff_json=aff"));
        assertTrue(server.await("/report", "_NEW_INNER_SHOW").body.contains("placement=exit"));
    }

    /** The rows' titles; each row shows its icon. */
    private static HashSet<String> titles(ListView list) {
        // A set, so row order does not matter; each row is built through the adapter, and one
        // without a bitmap icon fails the test.
        HashSet<String> titles = new HashSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            titles.add(((TextView) row.findViewById(R.id.ad_inner_exit_list_item_title)).getText().toString());
            assertNotNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.ad_inner_exit_list_item_icon)).getDrawable()).getBitmap());
        }
        return titles;
    }

    @Test
    public void tappingAnAdWithNoAppForItsLinkKeepsTheScreen() throws Exception {
        promos(promo("a", 1, true), promo("b", 1, true));
        Activity single = show(load(network(AdNetwork.EXIT_INNER_SINGLE), "loaded")).get();
        ListView list = show(load(network(AdNetwork.EXIT_INNER_LIST), "loaded")).get().findViewById(R.id.ad_inner_exit_list_list);
        // With activity checking on, starting an intent that nothing resolves throws
        // ActivityNotFoundException, so both taps must survive it and still report clicked.
        shadowOf(app).checkActivities(true); // no installed app handles market links
        click(single, R.id.ad_inner_exit_single_image);
        list.getAdapter().getView(0, null, list).findViewById(R.id.ad_inner_exit_list_item_free).performClick();
        // Both screens were shown before the taps, so their two shown events come first.
        assertEquals(Arrays.asList("shown", "shown", "clicked", "clicked"), events);
    }

    @Test
    public void loadWithoutUsableImageFailsThroughOnError() throws Exception {
        // a has no image files, so both loads must answer with these exact error messages, and
        // load returns null because no ad is kept.
        promos(promo("a", 1, false));
        assertNull(load(network(AdNetwork.EXIT_INNER_SINGLE), "InnerSingleExitAdapter failed with code: 0"));
        assertNull(load(network(AdNetwork.EXIT_INNER_LIST), "InnerListExitAdapter failed with code: 0"));
    }

    @Test
    public void answeredLoadListenersAreDropped() throws Exception {
        promos(promo("a", 1, true));
        AdItem network = network(AdNetwork.EXIT_INNER_SINGLE);
        load(network, "loaded");
        // The second load finds the ad already loaded; afterwards no listener may remain in the
        // manager's listeners map for the key.
        load(network, "loaded"); // answered at once from the loaded ad
        List<?> left = ReflectionHelpers.<java.util.Map<String, List<?>>>getField(AdLoadManager.getInstance(), "listeners").get(network.getKey());
        assertTrue(left == null || left.isEmpty());
    }

    @Test
    public void picksFollowTheWeights() throws Exception {
        // The single ad must pick both a and b over 30 rounds, never z of weight 0, and the
        // two-slot list must hold exactly a and b in every round.
        promos(promo("z", 0, true), promo("a", 1, true), promo("b", 2, true));
        InnerSingleExitAd single = new InnerSingleExitAd(app);
        // The empty anonymous class compiles because every InnerExitListener method has a default
        // body.
        single.setExitListener(new InnerExitListener() { });
        InnerListAd list = new InnerListAd(app);
        list.setListener(new InnerExitListener() { });
        // Two slots against two ads of nonzero weight, so each list load must select both.
        list.setAdCount(2);
        HashSet<String> singlePicks = new HashSet<>();
        for (int i = 0; i < 30; i++) {
            single.loadImages();
            singlePicks.add(single.getAdInfo().key);
            list.load();
            HashSet<String> listPicks = new HashSet<>();
            for (AdItem item : list.getSelectedAds()) listPicks.add(item.key);
            assertEquals(new HashSet<>(Arrays.asList("a", "b")), listPicks);
        }
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), singlePicks);
    }

    @Test
    public void appsCatalogueOpensTheConfiguredPageAndRoutesMarketLinks() {
        // The catalogue's page URL must carry this id as app_key; tearDown restores the original.
        AnalyticsTracker.baseParams.put(Constants.KEY_APP_ID, "app9");
        Activity screen = Robolectric.buildActivity(UPAppsAdsActivity.class).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
        assertEquals("More Games", ((TextView) screen.findViewById(R.id.ad_apps_ads_title)).getText().toString());
        WebView web = screen.findViewById(R.id.ad_apps_ads_webview);
        String page = shadowOf(web).getLastLoadedUrl();
        assertTrue(page, page.startsWith(SdkConfig.getInstance().getBaseUrl() + "?") && page.contains("app_key=app9"));

        WebViewClient client = shadowOf(web).getWebViewClient();
        // No app handles market links yet, so the link is taken over and the same id is loaded as
        // a Play Store web page in the WebView.
        assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=x"));
        assertEquals("https://play.google.com/store/apps/details?id=x", shadowOf(web).getLastLoadedUrl());
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=x"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "store.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, store);
        // Once a resolver is registered for the market intent, the link is started as an activity
        // instead, with the same data.
        assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=x"));
        assertEquals(market.getData(), shadowOf(screen).getNextStartedActivity().getData());
        // Other URLs are taken over as well and loaded in the WebView itself.
        assertTrue(client.shouldOverrideUrlLoading(web, server.url() + "/game"));
        assertEquals(server.url() + "/game", shadowOf(web).getLastLoadedUrl());
        click(screen, R.id.ad_apps_ads_close);
        assertTrue(screen.isFinishing());
    }

    private AdItem network(AdNetwork type) {
        AdItem network = new AdItem(AdType.EXIT);
        network.networkName = type.getName();
        network.configId = "exit";
        network.rawConfig = "aff";
        network.singleRequestLimit = 2;
        network.higherCount = true;
        return network;
    }

    private PromoItem promo(String key, int weight, boolean withImages) throws Exception {
        PromoItem promo = new PromoItem();
        promo.key = key;
        promo.title = "Title " + key;
        promo.packageName = "com.example." + key;
        promo.url = "market://details?id=com.example." + key;
        promo.callbackUrl = server.url() + "/click?ad=" + key;
        // One image URL serves as portrait, landscape and url1; imageName is the icon's path among
        // the extracted resources.
        promo.portraitImage = promo.landscapeImage = promo.url1 = server.url() + "/img/" + key + ".png";
        promo.imageName = "icons/" + key + ".png";
        promo.weight = weight;
        // Writes PNGs at the cache paths for the image URL and the icon, so a load finds them
        // without downloading; without them loads fail.
        if (withImages) {
            png(CacheDirs.getResourceFile(promo.url1));
            png(CacheDirs.getExtractedFile(promo.imageName));
        }
        return promo;
    }

    private static void png(File file) throws Exception {
        file.getParentFile().mkdirs();
        // An 8 by 8 black PNG; the parent directories are created first because the cache folders
        // may not exist yet.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", file);
    }

    private static void promos(PromoItem... items) {
        // A mutable copy, since Arrays.asList gives a fixed-size list.
        SdkConfig.getInstance().setPromoItems(new ArrayList<>(Arrays.asList(items)));
    }

    /** Loads through AdLoadManager; the loaded adapter, with the listener's answer checked. */
    private ExitAdapter load(AdItem network, String expected) throws Exception {
        CompletableFuture<String> answer = new CompletableFuture<>();
        ExitConfig config = new ExitConfig();
        config.setId("exit");
        AdLoadManager.getInstance().putAdToLoad2(app, config, network, new AdLoadListener<AdItem>() {
            public void onLoaded(AdItem key) { answer.complete("loaded"); }
            // Success becomes loaded and an error its message, so expected can match either
            // exactly.
            public void onError(AdItem key, String message) { answer.complete(message); }
            public void onProgress(AdItem key, double ratio) { }
        });
        // AdLoadManager answers on its worker thread after a delay on the looper clock.
        for (long end = System.currentTimeMillis() + 10000; !answer.isDone() && System.currentTimeMillis() < end; ) {
            // At most 10 s of real time, each round moving the looper clock on by 100 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // getNow yields no answer when the listener was not called in time, failing the
        // comparison.
        assertEquals(expected, answer.getNow("no answer"));
        ExitAdapter ad = (ExitAdapter) AdLoadManager.getInstance().getLoadedAd(network.getKey());
        // The event recorder is attached only to a loaded ad; failed loads return null.
        if (ad != null) ad.setListener(new ExitCallback() {
            public void onShown() { events.add("shown"); }
            public void onClosed() { events.add("closed"); }
            public void onClicked() { events.add("clicked"); }
            public void onMore() { events.add("more"); }
            public void onConfirmed() { events.add("confirmed"); }
            public void onCancelled() { events.add("cancelled"); }
        });
        return ad;
    }

    private ActivityController<? extends Activity> show(ExitAdapter ad) throws Exception {
        // The start is recorded rather than launched, so the activity is built from that intent
        // and set up to the resumed state.
        ad.show();
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup();
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }
}
