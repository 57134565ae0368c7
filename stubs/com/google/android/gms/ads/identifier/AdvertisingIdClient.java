/*
 * Stand-in for Google Play services' advertising-id client, which no open registry serves. As on a
 * device, the id is there only when Play services (package com.google.android.gms) is installed;
 * it is one random id for the device, made on first use.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {

    private static final String ID = UUID.randomUUID().toString();

    /**
     * This stub never checks the calling thread, but Play services throws IllegalStateException
     * when this is called on the main thread.
     */
    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IOException("Google Play services is not installed", e);
        }
        return new Info();
    }

    public static class Info {
        public String getId() {
            return ID;
        }
    }
}
