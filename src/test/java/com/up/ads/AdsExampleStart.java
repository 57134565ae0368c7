/*
 * Runs the ad library end to end inside one Robolectric test, launched from main through
 * JUnitCore. The test serves three solid-colour PNGs and a zip of them from UpServerStandIn, along
 * with an encoded config. That config lists promo items carrying their MD5 checksums and an exit
 * entry naming the single and list networks. After UPAdsSdk.init it polls until the exit config,
 * every image and every extracted icon are on disk. For each network it then loads the ad, shows
 * its screen from the recorded start intent and presses its buttons with Printer attached, and
 * finally lists the click callbacks and analytics reports the server logged.
 */
package com.up.ads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.norterex.planets.merge.evolve.R;
import com.sm.up.decode.UpDecode;
import com.up.ads.abtest.ServerUrls;
import com.up.ads.adapter.exit.ExitCallback;
import com.up.ads.adapter.exit.impl.ExitAdapter;
import com.up.ads.adapter.exit.inner.UPAppsAdsActivity;
import com.up.ads.adapter.model.AdItem;
import com.up.ads.adapter.model.AdType;
import com.up.ads.config.ExitConfig;
import com.up.ads.config.OnlineConfig;
import com.up.ads.loader.AdLoadListener;
import com.up.ads.loader.AdLoadManager;
import com.up.ads.resource.CacheDirs;
import com.up.ads.server.UpServerStandIn;
import com.up.ads.strings.ConfigKeys;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * The ad library's example: starts it against the local server stand-in, waits for the config and
 * the promo resources, loads each kind of exit ad through AdLoadManager, shows it and presses its
 * buttons, printing the ExitCallback events and what the server received.
 * Run: mvn -q test-compile exec:java -Dstart=com.up.ads.AdsExampleStart
 */
@RunWith(RobolectricTestRunner.class)
public class AdsExampleStart {
    /**
     * Index i ties each name to COLORS[i], the image /img/i.png, the zip entry icons/i.png, the
     * item id app+i and the weight i+1, so the weights run 1, 2, 3.
     */
    private static final String[] APPS = {"Moon Miner", "Comet Chase", "Star Farm"};
    private static final int[] COLORS = {0xE53935, 0x43A047, 0x1E88E5};

    public static void main(String[] args) {
        // Running through JUnitCore lets RobolectricTestRunner set up the Android environment; the
        // exit code is 0 only when every test passed.
        Result result = JUnitCore.runClasses(AdsExampleStart.class);
        for (Failure f : result.getFailures()) System.out.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        UpServerStandIn server = new UpServerStandIn();
        // Points the library at the local server; the config reply and every URL in the items
        // below are built on the same base.
        ServerUrls.baseUrl = server.url();
        StringBuilder items = new StringBuilder();
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // Closing the ZipOutputStream at the end of this block writes the archive's central
        // directory, so zip.toByteArray() is read only after it.
        try (ZipOutputStream icons = new ZipOutputStream(zip)) {
            for (int i = 0; i < APPS.length; i++) {
                // The same PNG bytes are served, written into the zip and hashed, so the image
                // download matches the item's checksum.
                byte[] png = png(COLORS[i]);
                server.serve("/img/" + i + ".png", png);
                icons.putNextEntry(new ZipEntry("icons/" + i + ".png"));
                icons.write(png);
                // For i = 0 this appends id app0, click_url base/click?app=0, download_url
                // base/img/0.png, icon_url icons/0.png inside the zip and weight 1; later items
                // are preceded by a comma.
                items.append(i > 0 ? "," : "").append("{\"id\":\"app" + i + "\",\"name\":\"" + APPS[i]
                        + "\",\"description\":\"A free game\",\"app_package\":\"com.example.game" + i
                        + "\",\"link\":\"market://details?id=com.example.game" + i + "\",\"click_url\":\""
                        + server.url() + "/click?app=" + i + "\",\"download_url\":\"" + server.url() + "/img/" + i
                        + ".png\",\"checksum\":\"" + md5(png) + "\",\"icon_url\":\"icons/" + i + ".png\",\"weight\":"
                        + (i + 1) + "}");
            }
        }
        server.serve("/res/icons.zip", zip.toByteArray());
        // resource_checksum is the MD5 of the same byte array served just above, and the exit
        // entry names two networks, exit_inner_single and exit_inner_list.
        String config = "{\"promo_items\":[" + items + "],\"resource_url\":\"" + server.url()
                + "/res/icons.zip\",\"resource_checksum\":\"" + md5(zip.toByteArray()) + "\",\"ad_configs\":{\"exit\":"
                + "{\"single_request_limit\":2,\"higher_count\":1,\"networks\":[{\"network_name\":\"exit_inner_single\"},"
                + "{\"network_name\":\"exit_inner_list\"}]}}}";
        // The config is wrapped as code 200 with the config under data and encoded by UpDecode;
        // the path ends in app1/ch1, the ids given to init.
        server.reply("/config/app1/ch1", UpDecode.encodeTextForString("{\"code\":200,\"data\":" + config + "}", null));

        Application app = RuntimeEnvironment.getApplication();
        UPAdsSdk.init(app, "app1", "ch1");
        ExitConfig exit = null;
        // Polls every 100 ms, at most 200 times, about 20 s; the assignment inside the condition
        // keeps the last lookup in exit for the loop over networks.
        for (int i = 0; i < 200 && !ready(exit = OnlineConfig.getInstance().getExitConfig(AdType.EXIT + "_" + ConfigKeys.KEY_EXIT)); i++) {
            Thread.sleep(100);
        }
        System.out.println("config and promo resources ready: " + OnlineConfig.getInstance().getCurrentAds().size()
                + " exit networks, " + CacheDirs.getResDir() + ", " + CacheDirs.getExtractDir());

        for (AdItem network : exit.getNetworks()) {
            CompletableFuture<String> loaded = new CompletableFuture<>();
            // Both answers complete the future with a text, so a failed load prints its message
            // instead of leaving await waiting.
            AdLoadManager.getInstance().putAdToLoad2(app, exit, network, new AdLoadListener<AdItem>() {
                public void onLoaded(AdItem key) { loaded.complete("loaded"); }
                public void onError(AdItem key, String message) { loaded.complete("failed: " + message); }
                public void onProgress(AdItem key, double ratio) { }
            });
            System.out.println("\n" + network.networkName + ": " + await(loaded));
            ExitAdapter ad = (ExitAdapter) AdLoadManager.getInstance().getLoadedAd(network.getKey());
            ad.setListener(new Printer());
            boolean list = ad.getType().equals("exit_inner_list");
            ActivityController<? extends Activity> screen = show(app, ad);
            // On a list screen the free button sits in a row, which press builds itself; on a
            // single screen the image is pressed instead.
            press(screen, list ? R.id.ad_inner_exit_list_item_free : R.id.ad_inner_exit_single_image);
            press(screen, list ? R.id.ad_inner_exit_list_button_more : R.id.ad_inner_exit_single_button_more);
            press(screen, list ? R.id.ad_inner_exit_list_button_yes : R.id.ad_inner_exit_single_button_yes);
            press(show(app, ad), list ? R.id.ad_inner_exit_list_button_cancel : R.id.ad_inner_exit_single_button_cancel);
            screen = show(app, ad);
            System.out.println("  press back");
            // The third screen is closed with the back key rather than a button, so its controller
            // is torn down here instead of by press.
            screen.get().onBackPressed();
            screen.pause().stop().destroy();
        }

        // Gives requests sent during the presses a second to arrive before server.received is
        // read.
        Thread.sleep(1000);
        System.out.println("\nthe server received:");
        for (UpServerStandIn.Request r : server.received) {
            if (r.path.equals("/click")) System.out.println("  callback " + r.method + " " + r.path + "?" + r.query);
            if (r.path.equals("/report") && r.body.contains("_NEW_INNER_")) {
                // Keeps only the page parameter: a body like x=1&page=ABC&y=2 prints ABC, and a
                // body without page= prints whole.
                System.out.println("  analytics event " + r.body.replaceAll(".*page=([^&]*).*", "$1"));
            }
        }
        server.stop();
    }

    // The library's timers run on the clock that the main looper's idling advances.
    private static String await(CompletableFuture<String> result) throws Exception {
        // Each of up to 100 rounds advances the main looper's clock by 100 ms and sleeps 20 ms so
        // background threads can answer; getNow gives no answer if none came.
        for (int i = 0; i < 100 && !result.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return result.getNow("no answer");
    }

    /**
     * True only when the exit config exists and, for every app, its /img download is cached and
     * its icon has been extracted from the zip.
     */
    private static boolean ready(ExitConfig exit) {
        if (exit == null) return false;
        for (int i = 0; i < APPS.length; i++) {
            if (!CacheDirs.hasResource(ServerUrls.baseUrl + "/img/" + i + ".png")
                    || !CacheDirs.getExtractedFile("icons/" + i + ".png").exists()) return false;
        }
        return true;
    }

    /**
     * Robolectric records an activity start rather than launching it, so the activity is built
     * from the recorded intent and set up through resume.
     */
    private static ActivityController<? extends Activity> show(Application app, ExitAdapter ad) throws Exception {
        ad.show();
        Intent intent = shadowOf(app).getNextStartedActivity();
        System.out.println("  show -> " + intent.getComponent().getShortClassName());
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup();
    }

    private static void press(ActivityController<? extends Activity> screen, int id) {
        Activity activity = screen.get();
        View view = activity.findViewById(id);
        // The free button is not in the activity's own view tree but in the list rows, so row 0 is
        // built through the adapter and its button used.
        if (id == R.id.ad_inner_exit_list_item_free) {
            ListView rows = activity.findViewById(R.id.ad_inner_exit_list_list);
            view = rows.getAdapter().getView(0, null, rows).findViewById(id);
        }
        System.out.println("  press " + activity.getResources().getResourceEntryName(id));
        view.performClick();
        // An intent with a component is the apps catalogue, built to read its WebView's URL; one
        // without is printed by its data, the link it opens.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            ActivityController<UPAppsAdsActivity> apps = Robolectric.buildActivity(UPAppsAdsActivity.class, next).setup();
            WebView page = apps.get().findViewById(R.id.ad_apps_ads_webview);
            System.out.println("    opens the apps catalogue: " + shadowOf(page).getLastLoadedUrl());
            apps.pause().stop().destroy();
        } else if (next != null) {
            System.out.println("    opens " + next.getData());
        }
        // A button that finished the activity also ends its controller, so the screen's pause,
        // stop and destroy callbacks run.
        if (activity.isFinishing()) screen.pause().stop().destroy();
    }

    private static class Printer implements ExitCallback {
        public void onShown() { System.out.println("    ExitCallback.onShown"); }
        public void onClosed() { System.out.println("    ExitCallback.onClosed"); }
        public void onClicked() { System.out.println("    ExitCallback.onClicked"); }
        public void onMore() { System.out.println("    ExitCallback.onMore"); }
        public void onConfirmed() { System.out.println("    ExitCallback.onConfirmed"); }
        public void onCancelled() { System.out.println("    ExitCallback.onCancelled"); }
    }

    // A placeholder creative: one solid square.
    private static byte[] png(int rgb) throws Exception {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static String md5(byte[] data) throws Exception {
        // Signum 1 reads the digest as positive, and %032x pads leading zeros, so a digest
        // starting with a zero byte still gives 32 hex digits.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }
}
