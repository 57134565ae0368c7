/*
 * Stand-in for the OpenUDID library, which no open registry serves: a per-device id kept in its own
 * preferences, taken from ANDROID_ID when the device has one, else a random 64-bit value.
 */
package org.OpenUDID;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.security.SecureRandom;

public class OpenUDID_manager {

    private static String openUDID;

    /**
     * This stub sets the id before it returns. Real OpenUDID may finish later, so isInitialized
     * can stay false for a while after sync.
     */
    public static synchronized void sync(Context context) {
        if (openUDID != null) return;
        SharedPreferences prefs = context.getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE);
        String id = prefs.getString("openudid", null);
        if (id == null) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (id == null || id.length() < 15) id = Long.toHexString(new SecureRandom().nextLong());
            prefs.edit().putString("openudid", id).apply();
        }
        openUDID = id;
    }

    public static synchronized boolean isInitialized() {
        return openUDID != null;
    }

    public static synchronized String getOpenUDID() {
        return openUDID;
    }
}
