/*
 * Tests the ad library's requests against a local HTTP server that answers registered paths. setUp
 * points ServerUrls.baseUrl and the host-resolve prefix at it and initialises UPAdsSdk with app1
 * and ch1, which appear in the request paths. call() turns a callback-style request into a
 * blocking result, so each test can assert on parsed values or FAILED. The tests cover replies
 * parsed into results, requests failing when a path has no reply, retrying after resolving an
 * unknown host, tracker reports, and leaving device ids out of reports once privacy access is
 * disabled.
 */
package com.up.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sm.up.decode.UpDecode;
import com.up.ads.abtest.AdHttpRequests;
import com.up.ads.abtest.ServerUrls;
import com.up.ads.abtest.callback.RequestCallback;
import com.up.ads.common.util.AnalyticsTracker;
import com.up.ads.core.constants.Constants;
import com.up.ads.remoteconfig.RankConfig;
import com.up.ads.server.UpServerStandIn;
import com.up.ads.tool.analysis.CoreAnalysisAgent;
import com.up.ads.tool.http.HostResolver;
import com.up.channel.UpAnalysis;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** The ad library's requests against the local server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdServerRequestsTest {
    /**
     * A marker compared by identity in assertSame, so failure is told apart from a real result.
     */
    private static final Object FAILED = "failed";
    private UpServerStandIn server;

    @Before
    public void setUp() throws Exception {
        server = new UpServerStandIn();
        ServerUrls.baseUrl = server.url();
        // Host lookups go to the same server, so the resolve test can answer them.
        Constants.RESOLVE_URL_PREFIX = server.url() + "/resolve/";
        UPAdsSdk.init(RuntimeEnvironment.getApplication(), "app1", "ch1");
    }

    @After
    public void tearDown() {
        // Each test gets its own server, so replies registered in one test are not seen by the
        // next.
        server.stop();
    }

    /** What the request hands its callback: the result, or FAILED. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Object call(Consumer<RequestCallback> request) throws Exception {
        CompletableFuture<Object> done = new CompletableFuture<>();
        request.accept(new RequestCallback() {
            public void onSuccess(Object result) { done.complete(result); }
            public void onFailed(Exception e) { done.complete(FAILED); }
        });
        // Waits up to 10 seconds; a request that never calls back fails with a TimeoutException
        // instead of hanging.
        return done.get(10, TimeUnit.SECONDS);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void eachRequestReachesTheServerAndItsReplyIsParsed() throws Exception {
        String ok = "{\"code\":200,\"data\":\"d\",\"version\":\"7\"}";
        server.reply("/config/check/app1/ch1", ok);
        // The config and bidding replies are encoded with UpDecode.encodeTextForString, because
        // those requests expect an encoded body; the other replies are sent as they are.
        server.reply("/config/app1/ch1", UpDecode.encodeTextForString(ok, null));
        server.reply("/gdpr/config/app1/ch1", ok);
        server.reply("/server", ok);
        server.reply("/bidding/config/app1/ch1", UpDecode.encodeTextForString(ok, null));
        server.reply("/auction/auc", "won");
        server.reply("/auction/cb", "{\"ret\":5}");
        server.reply("/abt", "ab");
        server.reply("/ranks", "{\"version\":\"v\",\"ranks\":\"r\"}");
        server.reply("/ping/3", "pong");

        // The check request yields the reply's version, "7", while the config requests below yield
        // its data, "d".
        assertEquals("7", call(AdHttpRequests::checkOnlineConfig));
        // Confirms the check request reached its path carrying app_id=app1.
        assertNotNull(server.await("/config/check/app1/ch1", "app_id=app1"));
        assertEquals("d", call(AdHttpRequests::getOnlineConfig));
        assertEquals("d", call(AdHttpRequests::getGdprConfig));
        assertEquals("d", call(AdHttpRequests::getServerConfig));
        assertEquals("d", call(cb -> AdHttpRequests.newBiddingFromServer("b1", "0.5", cb)));
        assertNotNull(server.await("/bidding/config/app1/ch1", "bidders=b1"));
        assertEquals("won", call(cb -> AdHttpRequests.callAuction(RuntimeEnvironment.getApplication(),
                new java.util.ArrayList<>(Arrays.asList("a", "b")), cb)));
        // The auction request joins its list with commas, so ["a", "b"] is sent as "reqs=a,b".
        assertEquals("reqs=a,b", server.await("/auction/auc", "").body);
        // The reply's ret value comes back as a string: {"ret":5} gives "5".
        assertEquals("5", call(cb -> AdHttpRequests.callAuctionSdk(RuntimeEnvironment.getApplication(),
                "results", "pos", "1.0", cb)));
        assertEquals("ab", call(cb -> AdHttpRequests.getAbtConfig(RuntimeEnvironment.getApplication(),
                "af", false, 1, "p", "", 0, null, cb)));
        assertEquals("r", ((RankConfig) call(AdHttpRequests::getRankConfig)).ranks);
        // True once the /ping/3 path answers.
        assertEquals(true, call(AdHttpRequests::checkHostsReachable));

        // These two take no callback, so the test waits for their requests at the server instead.
        AdHttpRequests.saveGdprConfig(1);
        assertEquals("consent=1", server.await("/gdpr/save/config/app1/ch1", "").query);
        AdHttpRequests.sendAdCallbackUrl(server.url() + "/click?id=9");
        assertEquals("GET", server.await("/click", "").method);
    }

    @Test
    public void requestsWithoutAReplyCallTheErrorCallback() throws Exception {
        // No path has a reply in this test, so every request reaches onFailed.
        assertSame(FAILED, call(AdHttpRequests::checkOnlineConfig));
        assertSame(FAILED, call(AdHttpRequests::getOnlineConfig));
        assertSame(FAILED, call(AdHttpRequests::getGdprConfig));
        assertSame(FAILED, call(AdHttpRequests::getServerConfig));
        assertSame(FAILED, call(cb -> AdHttpRequests.newBiddingFromServer("b1", "0.5", cb)));
        assertSame(FAILED, call(cb -> AdHttpRequests.callAuction(RuntimeEnvironment.getApplication(),
                new java.util.ArrayList<String>(), cb)));
        assertSame(FAILED, call(cb -> AdHttpRequests.callAuctionSdk(RuntimeEnvironment.getApplication(),
                "results", "pos", "1.0", cb)));
        assertSame(FAILED, call(cb -> AdHttpRequests.getAbtConfig(RuntimeEnvironment.getApplication(),
                "af", false, 1, "p", "", 0, null, cb)));
        assertSame(FAILED, call(AdHttpRequests::getRankConfig));
        assertSame(FAILED, call(AdHttpRequests::checkHostsReachable));
    }

    @Test
    public void unknownHostIsResolvedAndTheRequestRetried() throws Exception {
        // A DNS JSON answer whose A record (type 1) maps the host name to 127.0.0.1.
        server.reply("/resolve/" + Constants.RESOLVABLE_HOST_1 + "/a",
                "{\"Answer\":[{\"type\":1,\"data\":\"127.0.0.1\"}]}");
        server.reply("/x", "hello");
        // Same server and path, but addressed by the name that needs resolving.
        String url = server.url().replace("127.0.0.1", Constants.RESOLVABLE_HOST_1) + "/x";

        // The first post returns an empty string and starts the lookup; the second, after the
        // answer arrives, reaches /x.
        assertEquals("", HostResolver.post(url, "p", null)); // starts the lookup
        assertNotNull(server.await("/resolve/" + Constants.RESOLVABLE_HOST_1 + "/a", ""));
        assertEquals("hello", HostResolver.post(url, "p", null));
    }

    @Test
    public void trackerEventReachesTheReportEndpoint() throws Exception {
        AnalyticsTracker.getInstance().event("ev1").setParams(Collections.singletonMap("k", "v")).send();
        String body = server.await("/report", "page=ev1").body;
        assertTrue(body, body.contains("k=v") && body.contains("app_id=app1"));
    }

    @Test
    public void withPrivacySwitchedOffReportsCarryNoDeviceIds() throws Exception {
        // Waits up to about 5 seconds for background collection to add the Android id to the
        // tracker's base parameters.
        for (int i = 0; i < 100 && !AnalyticsTracker.baseParams.containsKey(Constants.KEY_ANDROID_ID); i++) {
            Thread.sleep(50);
        }
        assertNotNull(AnalyticsTracker.baseParams.get(Constants.KEY_ADVERTISING_ID));
        // The field is static, so the finally block sets it back to false for later tests.
        Field privacyDisabled = CoreAnalysisAgent.class.getDeclaredField("privacyDisabled");
        privacyDisabled.setAccessible(true);
        UpAnalysis.disableAccessPrivacyInformation();
        try {
            AnalyticsTracker.getInstance().event("ev2").send();
            String body = server.await("/report", "page=ev2").body;
            // Each key in the form body is checked against the three device id keys.
            for (String pair : body.split("&")) {
                String key = pair.substring(0, pair.indexOf('='));
                assertFalse(body, Arrays.asList(Constants.KEY_ADVERTISING_ID, Constants.KEY_DEVICE_ID,
                        Constants.KEY_ANDROID_ID).contains(key));
            }
        } finally {
            privacyDisabled.set(null, false);
        }
    }
}
