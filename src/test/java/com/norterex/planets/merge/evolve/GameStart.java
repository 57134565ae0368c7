/*
 * Runs the game screen under Robolectric as an interactive driver: main launches the single test
 * through JUnitCore and exits 0 or 1. The test starts a local AnalyticsServer, points the
 * analytics upload host at it before the activity is built, installs the Play services package,
 * then reads commands from stdin and maps each to a call on the activity or on a CyverelCPE. After
 * each command, report() runs pending main-thread work, waits for an upload and prints the
 * server's new events, so the output interleaves return values, Unity messages and received
 * analytics.
 */
package com.norterex.planets.merge.evolve;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.cyverel.cpe.CyverelCPE;

import com.seldaria.jmdata.JMData;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import local.AnalyticsServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the game screen as Android would and reads the game's calls from stdin, one a line:
 * setUserID id | hasRewardedVideo e | loadRewardedVideo e | showVideoAd e | recordEvent name
 * [k v | k1,k2 v1,v2] | startInterstitialActivity e | start | stop; and the device-id bridge's:
 * CyverelCPE gameObject (create and init it) | getAAID callback | getUDID callback.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {

    /**
     * Running through JUnitCore gives the Robolectric runner, which a plain main would not.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(GameStart.class);
        for (Failure f : result.getFailures()) {
            System.out.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private AnalyticsServer server;
    /**
     * Index of the first server event not yet printed; report() moves it forward so each event is
     * printed once.
     */
    private int seen;

    @Test
    public void run() throws Exception {
        server = new AnalyticsServer();
        // Must be set before the activity is built, because launch already sends events.
        System.setProperty("jmdata.upload.host", server.url());
        // With a 500 ms upload interval, the one-second wait in report() covers at least one
        // upload.
        JMData.setStableUploadInterval(500);
        UnityPlayerActivity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // Installed so that a CyverelCPE created later finds Play services.
        shadowOf(game.getPackageManager()).installPackage(playServices);
        // Stays null until a "CyverelCPE" line, so getAAID and getUDID need one first.
        CyverelCPE cpe = null;
        report();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            // A blank line trims to "" and splits into [""], which the "" case skips without a
            // report.
            String[] w = line.trim().split("\\s+");
            // Null when the command has no argument.
            String a = w.length > 1 ? w[1] : null;
            switch (w[0]) {
                case "setUserID": game.setUserID(a); break;
                case "hasRewardedVideo": System.out.println(game.hasRewardedVideo(a)); break;
                case "loadRewardedVideo": game.loadRewardedVideo(a); break;
                case "showVideoAd": game.showVideoAd(a); break;
                case "recordEvent":
                    // Three words or fewer send the name only. A comma in the third word selects
                    // the array form, as in "recordEvent lvl a,b 1,2"; otherwise one key and value
                    // are sent.
                    if (w.length < 4) game.recordEvent(a);
                    else if (w[2].contains(",")) game.recordEvent(a, w[2].split(","), w[3].split(","));
                    else game.recordEvent(a, w[2], w[3]);
                    break;
                case "startInterstitialActivity":
                    game.startInterstitialActivity(a);
                    // Robolectric records the started intent but does not launch it, so the
                    // interstitial is built from that intent here.
                    Robolectric.buildActivity(InterstitialActivity.class,
                            shadowOf(game).getNextStartedActivity()).setup();
                    break;
                case "CyverelCPE": cpe = new CyverelCPE(game); cpe.init(a); break;
                case "getAAID": System.out.println("getAAID returned " + cpe.getAAID(a)); break;
                case "getUDID": System.out.println("getUDID returned " + cpe.getUDID(a)); break;
                case "start": game.start(); break;
                case "stop": game.stop(); break;
                // Skips report() so empty lines cost no wait.
                case "": continue;
                default: System.out.println("unknown call: " + w[0]);
            }
            report();
        }
    }

    /** Lets the main thread and one upload run, then prints the events the server got since. */
    private void report() throws InterruptedException {
        // Runs tasks the call posted to the main thread, such as Unity callbacks, then sleeps so
        // the upload timer can fire.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(1000);
        for (; seen < server.events.size(); seen++) {
            System.out.println("analytics received " + server.events.get(seen));
        }
    }
}
