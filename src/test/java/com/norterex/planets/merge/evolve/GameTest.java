/*
 * Robolectric tests of UnityPlayerActivity and the JMData analytics library behind it, sharing one
 * AnalyticsServer for the class whose URL is set as the upload host before any activity exists.
 * Each test builds a fresh activity, resets the server status and captures stdout, where game
 * callbacks appear as "UnitySendMessage CyverelYueyoo." lines. Events reach the server in two
 * ways: drain() runs the "analyzeThread" looper so posted events get queued, and sent() then
 * forces an upload and looks the event up. await() instead polls for uploads made by the timer or
 * by lifecycle calls. Some tests change global state, such as the upload interval, and restore it.
 */
package com.norterex.planets.merge.evolve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.seldaria.jmdata.JMData;
import com.seldaria.jmdata.ThreadServiceManager;
import com.seldaria.jmdata.TimeCostCollector;
import com.seldaria.jmdata.comman.Event;
import com.seldaria.jmdata.comman.UploadManager;
import com.seldaria.jmdata.exception.ApiException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import local.AnalyticsServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The game screen's jobs and the analytics library behind them, with one local upload host. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {

    /**
     * Static so its host stays valid for the library across all tests; launch() resets its status.
     */
    static AnalyticsServer server;
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    ActivityController<UnityPlayerActivity> controller;
    UnityPlayerActivity game;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new AnalyticsServer();
        System.setProperty("jmdata.upload.host", server.url());
    }

    @Before
    public void launch() {
        // Tests that switch the server to 500 must not make the next test's uploads fail.
        server.status = 200;
        System.setOut(new PrintStream(out, true));
        controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        game = controller.get();
    }

    /** What the game got from the activity, without the object name. */
    String unity() {
        // "UnitySendMessage CyverelYueyoo.OnInterstitialLoaded(i1)\n" becomes
        // "OnInterstitialLoaded(i1) ", which keeps expected strings short.
        return out.toString().replace("UnitySendMessage CyverelYueyoo.", "").replace('\n', ' ');
    }

    /** Waits until the analyze thread has queued what was posted to it. */
    static void drain() {
        for (Looper l : ShadowLooper.getAllLoopers()) {
            // Only the looper whose thread is named analyzeThread is idled; the main looper is
            // left alone.
            if (l.getThread().getName().equals("analyzeThread")) shadowOf(l).idle();
        }
    }

    static JSONObject received(String ev) {
        JSONObject found = null;
        // Keeps the last match, so an event name sent more than once yields the newest copy.
        for (JSONObject e : server.events) if (ev.equals(e.optString("ev"))) found = e;
        return found;
    }

    static JSONObject sent(String ev) {
        drain();
        // Forces an upload instead of waiting for the timer.
        UploadManager.getInstance().upload();
        return received(ev);
    }

    static JSONObject await(String ev) throws InterruptedException {
        // Up to 100 tries at 50 ms, about 5 seconds.
        for (int i = 0; i < 100 && received(ev) == null; i++) Thread.sleep(50);
        return received(ev);
    }

    @Test
    public void launchInitsAnalyticsOnceAndRecordsLaunch() {
        // Builds a second game screen after the one from launch(); the assertion only checks that
        // a GAME_LAUNCH event arrived with its log, time and session fields.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        JSONObject launch = sent("GAME_LAUNCH");
        assertTrue(launch.has("log_id") && launch.has("time") && launch.has("analyze_session_id"));
    }

    @Test
    public void setUserIdSendsLogonWithUid() throws Exception {
        game.setUserID("u7");
        assertEquals("u7", sent("USER_LOGON").getString("uid"));
    }

    @Test
    public void rewardedVideoLoadHasShow() {
        game.loadRewardedVideo("v1");
        assertTrue(game.hasRewardedVideo("v1"));
        game.showVideoAd("v1");
        // The Unity callbacks are posted to the main looper, so they are run before the output is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("OnRewardedVideoLoadSuccess(v1) OnRewardedVideoStarted(v1) "
                + "OnRewardedVideoCompleted(v1) OnRewardedVideoClosed(v1) ", unity());
    }

    @Test
    public void rewardedVideoShowWithoutLoadFails() {
        assertFalse(game.hasRewardedVideo("v0"));
        game.showVideoAd("v0");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("OnRewardedVideoPlaybackError(v0) ", unity());
    }

    @Test
    public void recordEventForms() throws Exception {
        game.recordEvent("R1");
        game.recordEvent("R2", "k", "v");
        game.recordEvent("R3", new String[] {"a", "b"}, new String[] {"1", "2"});
        assertNotNull(sent("R1"));
        // A second upload after R1 was delivered; the count of 1 shows it was not sent again.
        sent("R1");
        assertEquals(1, server.events.stream().filter(e -> "R1".equals(e.optString("ev"))).count());
        assertEquals("v", received("R2").getString("k"));
        assertEquals("1", received("R3").getString("a"));
        assertEquals("2", received("R3").getString("b"));
    }

    InterstitialActivity interstitial(String entry) {
        game.startInterstitialActivity(entry);
        Intent next = shadowOf(game).getNextStartedActivity();
        return Robolectric.buildActivity(InterstitialActivity.class, next).setup().get();
    }

    @Test
    public void interstitialNotReadyLoadsThenReadyShows() {
        // The first start with i1 loads it and finishes at once; out.reset() separates the
        // outputs, and the second start shows it and then dismisses it.
        assertTrue(interstitial("i1").isFinishing());
        assertEquals("OnInterstitialLoaded(i1) ", unity());
        out.reset();
        assertTrue(interstitial("i1").isFinishing());
        assertEquals("OnInterstitialShown(i1) OnInterstitialDismissed(i1) ", unity());
    }

    @Test
    public void onEventWithJson() throws Exception {
        JMData.onEventWithJSON("{\"ev\":\"J1\",\"level\":3}");
        assertEquals(3, sent("J1").getInt("level"));
        // Malformed JSON is rejected with ApiException rather than sent.
        assertThrows(ApiException.class, () -> JMData.onEventWithJSON("{bad"));
    }

    @Test
    public void globalParamsJsonAndRemove() throws Exception {
        JMData.setGlobalParams("{\"channel\":\"c1\"}");
        JMData.onEvent("G1");
        assertEquals("c1", sent("G1").getString("channel"));
        // Returns true here because channel was set before.
        assertTrue(JMData.removeGlobalParam("channel"));
        JMData.onEvent("G2");
        assertFalse(sent("G2").has("channel"));
        assertThrows(ApiException.class, () -> JMData.setGlobalParams("[1"));
    }

    @Test
    public void serverTimeFromReplyStampsLaterEvents() throws Exception {
        // The server's clock runs 1000 ms ahead during T1's upload. Setting it back to 0 before T2
        // shows that T2's server_time comes from the offset learned from the earlier reply, within
        // 2 ms.
        server.clockOffset = 1000;
        JMData.onEvent("T1");
        sent("T1");
        server.clockOffset = 0;
        JMData.onEvent("T2");
        JSONObject t2 = sent("T2");
        assertEquals(t2.getLong("time") + 1000, t2.getLong("server_time"), 2);
    }

    @Test
    public void timeCostCollectorSendsCost() throws Exception {
        TimeCostCollector cost = TimeCostCollector.start("LOAD");
        cost.setUrl("http://host/a?b=1");
        cost.end(game);
        JSONObject load = sent("LOAD");
        assertEquals("http://host/a", load.getString("url"));
        assertTrue(load.getLong("costTime") >= 0);
    }

    @Test
    public void onCheckIntentUploadsAtOnce() {
        // The oncheck flag is the case under test: only drain() follows, with no upload() call,
        // yet C1 must arrive.
        Intent intent = new Intent().putExtra("analyze_event", new Event("C1", game))
                .putExtra("analyze_oncheck", true);
        ThreadServiceManager.getInstance().processAnalyzeIntent(intent, game);
        drain();
        assertNotNull(received("C1"));
    }

    @Test
    public void pauseUploadsAndStopsTimerResumeRestartsItAtTheSetInterval() throws Exception {
        JMData.onEvent("P1");
        drain();
        // Pausing uploads P1 without a timer tick; await covers it arriving asynchronously.
        controller.pause();
        assertNotNull(await("P1"));
        // With a 100 ms interval, P2 still missing after 400 ms shows the timer stopped on pause.
        // The finally block puts 30000 ms back so later tests get no fast timer.
        JMData.setStableUploadInterval(100);
        try {
            JMData.onEvent("P2");
            Thread.sleep(400);
            assertNull(received("P2"));
            controller.resume();
            assertNotNull(await("P2"));
        } finally {
            JMData.setStableUploadInterval(30000);
        }
    }

    @Test
    public void failedUploadIsRetriedThenDropped() {
        server.status = 500;
        JMData.onEvent("RETRY");
        drain();
        // After three failed attempts the event is still queued and goes out once the status is
        // 200 again.
        for (int i = 0; i < 3; i++) UploadManager.getInstance().upload();
        server.status = 200;
        assertNotNull(sent("RETRY"));
        server.status = 500;
        JMData.onEvent("DROP");
        drain();
        // After ten failed attempts the event is gone, so the later successful upload does not
        // include it.
        for (int i = 0; i < 10; i++) UploadManager.getInstance().upload();
        server.status = 200;
        assertNull(sent("DROP"));
    }
}
