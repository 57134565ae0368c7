/*
 * Robolectric tests of CyverelCPE's id getters. They capture System.out, where id deliveries show
 * up as "UnitySendMessage object.method(value)" lines. The first test shows the getters answer "0"
 * before the ids exist, then deliver them to Unity, after which a new instance returns the saved
 * values. The second test shows that without the Play services package the advertising id turns
 * "-1", nothing is sent to Unity, and "-1" is not stored in the "ileadcpe" preferences.
 */
package com.cyverel.cpe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CyverelCPETest {

    /**
     * Everything printed during a test; awaitMessage searches it.
     */
    private final ByteArrayOutputStream unity = new ByteArrayOutputStream();
    private PrintStream out;
    private Application app;

    @Before
    public void setUp() {
        out = System.out;
        // Autoflush makes printed lines visible to awaitMessage at once.
        System.setOut(new PrintStream(unity, true));
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Puts the real stdout back so later tests are not captured.
        System.setOut(out);
    }

    private void installPlayServices() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        // Robolectric's package manager knows only packages installed through its shadow, and this
        // package's presence is what the first test needs for an advertising id.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private String awaitMessage(String prefix) throws InterruptedException {
        // Polls up to 200 times at 20 ms, about 4 seconds, before failing.
        for (int i = 0; i < 200; i++) {
            for (String line : unity.toString().split("\n")) {
                // Drops the prefix and the closing parenthesis, so "UnitySendMessage
                // Bridge.OnAAID(abc)" gives "abc".
                if (line.startsWith(prefix)) return line.substring(prefix.length(), line.length() - 1);
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no Unity message " + prefix + " in " + unity);
    }

    @Test
    public void idsArriveLaterThroughUnityThenComeFromTheSavedValues() throws Exception {
        installPlayServices();
        CyverelCPE cpe = new CyverelCPE(app);
        cpe.init("Bridge");
        // "0" is the answer while the id is still being fetched.
        assertEquals("0", cpe.getAAID("OnAAID"));
        assertEquals("0", cpe.getUDID("OnUDID"));
        String aaid = awaitMessage("UnitySendMessage Bridge.OnAAID(");
        String udid = awaitMessage("UnitySendMessage Bridge.OnUDID(");
        assertFalse(aaid.isEmpty() || udid.isEmpty() || "-1".equals(aaid) || "-1".equals(udid));

        // A second instance on the same application must return the values the first one saved,
        // without waiting for Unity.
        CyverelCPE next = new CyverelCPE(app);
        next.init("Bridge");
        assertEquals(aaid, next.getAAID("OnAAID"));
        assertEquals(udid, next.getUDID("OnUDID"));
    }

    @Test
    public void advertisingIdWithoutPlayServicesIsNotAvailable() throws Exception {
        CyverelCPE cpe = new CyverelCPE(app);
        cpe.init("Bridge");
        assertEquals("0", cpe.getAAID("OnAAID"));
        // Waits up to about 4 seconds for the background lookup to set _aaid.
        for (int i = 0; i < 200 && cpe._aaid == null; i++) Thread.sleep(20);
        assertEquals("-1", cpe.getAAID("OnAAID"));
        assertTrue(!unity.toString().contains("OnAAID"));
        // "none" is the default for a missing key, so this fails only if "-1" was written.
        assertNotEquals("-1", app.getSharedPreferences("ileadcpe", 0).getString("aaid", "none"));
    }
}
