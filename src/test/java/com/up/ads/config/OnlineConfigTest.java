/*
 * Drives OnlineConfig through UPAdsSdk.init against UpServerStandIn. The tests check how a served
 * config becomes ad configs and SdkConfig settings, how a cached file or the bundled config steps
 * in when the server fails, and how the periodic version check refetches and prunes adapters. They
 * also check how ResourceDownloader fetches, verifies, unzips and retries promo resources. setUp
 * clears the library's static flags and singletons by reflection and registers a resolve latch
 * before init; tearDown drains the request pool and clears the worker handler's timers. waitFor
 * advances the main looper faster than real time, so retries timed in seconds finish quickly.
 */
package com.up.ads.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;

import com.sm.up.decode.UpDecode;
import com.up.ads.UPAdsSdk;
import com.up.ads.abtest.ServerUrls;
import com.up.ads.adapter.AdAdapter;
import com.up.ads.adapter.model.AdItem;
import com.up.ads.common.util.CacheStore;
import com.up.ads.common.util.ReflectUtils;
import com.up.ads.core.settings.SdkConfig;
import com.up.ads.loader.AdLoadListener;
import com.up.ads.loader.AdLoadManager;
import com.up.ads.resource.CacheDirs;
import com.up.ads.resource.ResourceDownloader;
import com.up.ads.server.UpServerStandIn;
import com.up.ads.strings.ConfigKeys;
import com.up.ads.tool.down.ResQuest;
import com.up.ads.tool.utils.StringUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The online config: fetched from the local server, cached, checked, and its resources downloaded. */
@RunWith(RobolectricTestRunner.class)
public class OnlineConfigTest {
    /**
     * The config is fetched from CONFIG_PATH and the version check calls CHECK_PATH; both end in
     * the app1/ch1 ids given to init.
     */
    private static final String CONFIG_PATH = "/config/app1/ch1", CHECK_PATH = "/config/check/app1/ch1";
    private UpServerStandIn server;
    /**
     * Opens at the next config resolution; expectResolve replaces it to wait for a later one.
     */
    private CountDownLatch resolved;

    @Before
    public void setUp() throws Exception {
        server = new UpServerStandIn();
        ServerUrls.baseUrl = server.url();
        // Each test starts the library afresh.
        reset(UPAdsSdk.class, "inited", false);
        reset(OnlineConfig.class, "instance", null);
        // All five static flags go back to false alongside the singletons, so each test's init
        // starts from the same state.
        for (String flag : new String[]{"initRequesting", "initPending", "configLoaded", "configRequestPending", "usingCachedConfig"}) {
            reset(OnlineConfig.class, flag, false);
        }
        reset(AdLoadManager.class, "instance", null);
        reset(ResourceDownloader.class, "sInstance", null);
        // Registered before init so a quick resolution is not missed.
        expectResolve();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // Lets running requests post their retries, then drops this test's timers (periodic checks, retries).
        Field pool = ReflectUtils.class.getDeclaredField("pool");
        pool.setAccessible(true);
        ThreadPoolExecutor executor = (ThreadPoolExecutor) pool.get(null);
        // Waits at most 5 s of real time for the pool's running tasks, so retries they post exist
        // before the handler is cleared.
        for (long deadline = System.currentTimeMillis() + 5000; executor.getActiveCount() > 0 && System.currentTimeMillis() < deadline; ) {
            Thread.sleep(20);
        }
        // The worker handler is reached through the private worker method; removing all its
        // callbacks and messages keeps this test's timers from firing in the next.
        Method worker = ReflectUtils.class.getDeclaredMethod("worker");
        worker.setAccessible(true);
        ((Handler) worker.invoke(null)).removeCallbacksAndMessages(null);
    }

    private static void reset(Class<?> c, String field, Object value) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    private void expectResolve() {
        CountDownLatch latch = new CountDownLatch(1);
        // The latch opens on the first resolution after this registration.
        OnlineConfig.getInstance().addCallback(latch::countDown);
        resolved = latch;
    }

    private void startAndAwait() throws Exception {
        UPAdsSdk.init(RuntimeEnvironment.getApplication(), "app1", "ch1");
        // Fails the test if no resolution comes within 10 s.
        assertTrue(resolved.await(10, TimeUnit.SECONDS));
    }

    private static String config(String version, int checkInterval, String extra) {
        // Only v1 adds netB to interstitial p1, so switching to v2 drops it; the exit entry asks
        // for custom_strategy list.
        return "{\"version\":\"" + version + "\",\"check_interval\":" + checkInterval + ",\"retry\":{\"retry_count\":2},"
                + "\"ad_configs\":{\"banner\":{\"b1\":{\"enabled\":1,\"networks\":[{\"network_name\":\"admob\",\"ad_id\":\"ban\"}]}},"
                + "\"interstitial\":{\"p1\":{\"enabled\":1,\"networks\":[{\"network_name\":\"netA\",\"ad_id\":\"ad1\",\"timeout\":5}"
                + ("v1".equals(version) ? ",{\"network_name\":\"netB\",\"ad_id\":\"ad2\"}" : "") + "]}},"
                + "\"reward_video\":{\"enabled\":1,\"networks\":[{\"network_name\":\"maio\",\"zone_id\":\"z\"}]},"
                + "\"exit\":{\"enabled\":1,\"custom_strategy\":\"list\",\"networks\":[{\"network_name\":\"inner\"}]}}" + extra + "}";
    }

    private void serveConfig(String config) {
        // Wrapped as code 200 with the config under data and encoded by UpDecode, the same form
        // written to the cache file below.
        server.reply(CONFIG_PATH, UpDecode.encodeTextForString("{\"code\":200,\"data\":" + config + "}", null));
    }

    private int count(String path) {
        return (int) server.received.stream().filter(r -> r.path.equals(path)).count();
    }

    /** Waits, letting the library's timers run 8 times faster than real time. */
    private static void waitFor(Callable<Boolean> done, int seconds) throws Exception {
        // seconds * 20 rounds of 50 ms, each advancing the looper 400 ms: waitFor(done, 5) allows
        // 5 s real and 40 s of library time, then asserts done once more.
        for (int i = 0; i < seconds * 20 && !done.call(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        }
        assertTrue(done.call());
    }

    @Test
    public void initFetchesTheServedConfigAndResolvesIt() throws Exception {
        serveConfig(config("v1", 600, ",\"promo_items\":[{\"id\":\"p\",\"name\":\"Game\",\"app_package\":\"com.game\",\"weight\":3}]"));
        startAndAwait();

        OnlineConfig oc = OnlineConfig.getInstance();
        assertEquals("netA", oc.getInterstitialConfig("INTERSTITIAL_p1").getNetworks().get(0).networkName);
        // The JSON timeout 5 becomes 5000, and check_interval 600 becomes 600000 below: seconds
        // are kept as milliseconds.
        assertEquals(5000, oc.getInterstitialConfig("INTERSTITIAL_p1").getNetworks().get(0).timeout);
        assertEquals("maio", oc.getVideoConfig("REWARDVIDEO_reward_video").getNetworks().get(0).networkName);
        // The network named inner under custom_strategy list comes back as exit_inner_list, keyed
        // EXIT_exit.
        assertEquals("exit_inner_list", oc.getExitConfig("EXIT_exit").getNetworks().get(0).networkName);
        assertNotNull(oc.getBannerConfig("BANNER_b1"));
        // Four entries: banner b1, interstitial p1, the reward video and exit.
        assertEquals(4, oc.getCurrentAds().size());
        SdkConfig sdk = SdkConfig.getInstance();
        assertEquals("v1", sdk.getConfigVersion());
        assertEquals(600000, sdk.getCheckInterval());
        assertEquals(2, sdk.getRetryLimit());
        AdItem promo = sdk.getAdItems().get(0);
        assertEquals("Game", promo.title);
        assertEquals("com.game", promo.packageName);
        assertEquals(3, promo.weight);
    }

    @Test
    public void theCachedConfigIsUsedWhenTheServerFails() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // A cached config is written, and nothing is registered at CONFIG_PATH, so the fetch fails
        // and the cache supplies v1.
        StringUtils.saveStringToFile(ctx, ConfigKeys.ONLINE_CONFIG_FILE,
                UpDecode.encodeTextForString("{\"code\":200,\"data\":" + config("v1", 600, "") + "}", null));
        startAndAwait();
        assertNotNull(OnlineConfig.getInstance().getInterstitialConfig("INTERSTITIAL_p1"));
        assertEquals("v1", SdkConfig.getInstance().getConfigVersion());

        // Without a cache, a failed request falls back to the bundled config.
        tearDown();
        // tearDown and setUp run mid-test to start again with the cache file deleted.
        new File(ctx.getFilesDir(), ConfigKeys.ONLINE_CONFIG_FILE).delete();
        setUp();
        startAndAwait();
        // The bundled config is flagged by usingCachedConfig and holds an exit entry under
        // EXIT_cached.
        assertTrue(OnlineConfig.usingCachedConfig);
        assertEquals("exit_inner_list", OnlineConfig.getInstance().getExitConfig("EXIT_cached").getNetworks().get(0).networkName);
    }

    @Test
    public void thePeriodicCheckDownloadsTheConfigOnlyWhenItsVersionChanges() throws Exception {
        serveConfig(config("v1", 1, ""));
        // check_interval 1 means a check every second; while the check reports v1, the config is
        // fetched only once.
        server.reply(CHECK_PATH, "{\"code\":200,\"version\":\"v1\"}");
        startAndAwait();
        waitFor(() -> count(CHECK_PATH) >= 2, 5);
        assertEquals(1, count(CONFIG_PATH));

        // Once the check reports v2, the config is fetched again and SdkConfig's version follows.
        serveConfig(config("v2", 1, ""));
        server.reply(CHECK_PATH, "{\"code\":200,\"version\":\"v2\"}");
        waitFor(() -> "v2".equals(SdkConfig.getInstance().getConfigVersion()), 5);
        assertEquals(2, count(CONFIG_PATH));
    }

    @Test
    public void failedChecksAreRetriedThreeTimesThenThePeriodicCheckGoesOn() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        StringUtils.saveStringToFile(ctx, ConfigKeys.ONLINE_CONFIG_FILE,
                UpDecode.encodeTextForString("{\"code\":200,\"data\":" + config("v1", 1, "") + "}", null));
        // The check path has no reply in this test, so every check fails; a cached config and a
        // last config time of now are set up before init.
        CacheStore.putLong(ctx, ConfigKeys.PREF_LAST_CONFIG_TIME, System.currentTimeMillis());
        startAndAwait();
        // The first check and its retries after 1, 4 and 16 s fail; checks go on every second.
        waitFor(() -> count(CHECK_PATH) >= 6, 8);
    }

    @Test
    public void aNewConfigRemovesTheAdaptersOfDroppedNetworks() throws Exception {
        serveConfig(config("v1", 1, ""));
        server.reply(CHECK_PATH, "{\"code\":200,\"version\":\"v1\"}");
        startAndAwait();
        Map<String, AdAdapter> loaded = AdLoadManager.getInstance().getLoadedAds();
        // Adapters are keyed network name, underscore, ad id; only netB's is dropped when v2
        // leaves netB out.
        loaded.put("netA_ad1", new TestAdapter());
        loaded.put("netB_ad2", new TestAdapter());

        // A new latch before the v2 check, since the first one has already opened.
        expectResolve();
        serveConfig(config("v2", 1, ""));
        server.reply(CHECK_PATH, "{\"code\":200,\"version\":\"v2\"}");
        waitFor(() -> resolved.getCount() == 0, 5);
        assertTrue(loaded.containsKey("netA_ad1"));
        assertFalse(loaded.containsKey("netB_ad2"));
    }

    @Test
    public void promoImagesAndTheResourceZipAreDownloadedCheckedAndUnzipped() throws Exception {
        // The zip holds icons/a.png, the icon path given for promo a; a's checksum is right and
        // b's is not.
        byte[] zip = zip("icons/a.png", "icon".getBytes());
        byte[] image = "image".getBytes();
        server.serve("/res.zip", zip);
        server.serve("/img/a.png", image);
        server.serve("/img/b.png", image);
        String url = server.url();
        serveConfig(config("v1", 600, ",\"resource_url\":\"" + url + "/res.zip\",\"resource_checksum\":\"" + md5(zip) + "\","
                + "\"promo_items\":[{\"id\":\"a\",\"icon_url\":\"icons/a.png\",\"download_url\":\"" + url + "/img/a.png\",\"checksum\":\"" + md5(image) + "\"},"
                + "{\"id\":\"b\",\"download_url\":\"" + url + "/img/b.png\",\"checksum\":\"bad\"}]"));
        startAndAwait();

        AdItem a = SdkConfig.getInstance().getAdItems().get(0);
        waitFor(() -> CacheDirs.hasResource(a.portraitImage), 5);
        assertTrue(CacheDirs.getExtractedFile(a.imageName).exists());
        assertEquals(url + "/res.zip", CacheStore.getString(RuntimeEnvironment.getApplication(), ConfigKeys.KEY_RES_URL));
        // The bad image is fetched again after 5 s, then given up: retry count 2.
        waitFor(() -> count("/img/b.png") == 2, 5);
        // Gives b's second failure time to be handled before retryQuests must be empty and b's
        // image uncached.
        Thread.sleep(500);
        Field retries = ResourceDownloader.class.getDeclaredField("retryQuests");
        retries.setAccessible(true);
        assertTrue(((Map<?, ?>) retries.get(ResourceDownloader.getInstance())).isEmpty());
        assertFalse(CacheDirs.hasResource(url + "/img/b.png"));
    }

    @Test
    public void aResourceZipFailingItsChecksumIsFetchedAgain() throws Exception {
        server.serve("/res.zip", zip("icons/a.png", "icon".getBytes()));
        serveConfig(config("v1", 600, ",\"resource_url\":\"" + server.url() + "/res.zip\",\"resource_checksum\":\"bad\""));
        startAndAwait();
        // A second fetch shows the checksum failure was retried.
        waitFor(() -> count("/res.zip") == 2, 7);
    }

    @Test
    public void aMissingResourceZipIsFetchedUpToItsRetryLimitThenOtherRetriesStillRun() throws Exception {
        // No resource_checksum is given and /res.zip is not served, so each fetch fails.
        serveConfig(config("v1", 600, ",\"resource_url\":\"" + server.url() + "/res.zip\""));
        startAndAwait();
        // Fetched again after 5 and 10 s, then given up: retry count 2.
        waitFor(() -> count("/res.zip") == 3, 12);
        Field retries = ResourceDownloader.class.getDeclaredField("retryQuests");
        retries.setAccessible(true);
        // After the last retry, no retry may remain queued.
        waitFor(() -> ((Map<?, ?>) retries.get(ResourceDownloader.getInstance())).isEmpty(), 2);

        // A later file failing its checksum is still fetched again.
        server.serve("/img/b.png", "image".getBytes());
        // Hands the downloader a finished download with a wrong md5, as if b.png had just arrived
        // in the temp dir; the checksum failure must start a new fetch of its URL.
        ResQuest bad = new ResQuest();
        bad.url = server.url() + "/img/b.png";
        bad.md5 = "bad";
        bad.savepath = new File(CacheDirs.getTempDir(), "b.png").getAbsolutePath();
        bad.processCallback = ResourceDownloader.getInstance();
        ResourceDownloader.getInstance().onDownSuccess(bad);
        waitFor(() -> count("/img/b.png") == 1, 7);
    }

    private static byte[] zip(String name, byte[] content) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry(name));
            out.write(content);
        }
        return bytes.toByteArray();
    }

    private static String md5(byte[] data) throws Exception {
        // A positive BigInteger with %032x keeps leading zeros, giving 32 lowercase hex digits for
        // any digest.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    /**
     * Does nothing and reports ready; used only as an entry in the loaded-ads map.
     */
    private static class TestAdapter extends AdAdapter {
        @Override public String getType() { return "test"; }
        @Override public void load(AdLoadListener loadListener) { }
        @Override public boolean isReady() { return true; }
        @Override public void show() { }
        @Override public void destroy() { }
        @Override public void recycleForPreload() { }
        @Override public void restoreForPreload() { }
    }
}
