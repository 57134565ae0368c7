/*
 * Runs SdkInfo's lookups under Robolectric and checks both outcomes: a network whose classes are
 * in the build counts as available with a version string, and absent ones count as unavailable.
 */
package com.up.ads.sdkcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Which network SDKs the app holds (the stand-ins in stubs/ are present, the others absent). */
@RunWith(RobolectricTestRunner.class)
public class SdkInfoTest {
    @Test
    public void presentAndAbsentSdks() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertTrue(SdkInfo.isNetworkAvailable("adcolony"));
        // Expected text is the 4.1.0 that AdColony.getSDKVersion returns, with "ver. " put in
        // front.
        assertEquals("ver. 4.1.0", SdkInfo.getSdkVersion(ctx, "adcolony"));
        assertEquals("ver. 3.0.07", SdkInfo.getSdkVersion(ctx, "inner"));
        assertTrue(SdkInfo.isSdkJar("dex_adcolony_4.jar"));

        assertFalse(SdkInfo.isNetworkAvailable("vungle"));
        assertFalse(SdkInfo.isNetworkAvailable("admob"));
        // An absent network yields N/A instead of a version.
        assertEquals("N/A", SdkInfo.getSdkVersion(ctx, "vungle"));
        assertFalse(SdkInfo.isSdkJar("dex_vungle.jar"));
    }
}
