package com.seldaria.jmdata.id;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The per-install user id: a random UUID made on first use and kept in preferences.
 */
public class Puid {

    public static String getPuid(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("jmdata", Context.MODE_PRIVATE);
        String puid = sp.getString("puid", null);
        // A new UUID is made only when none is stored. apply writes in the background, so the id
        // is returned before it reaches disk.
        if (puid == null) {
            puid = UUID.randomUUID().toString();
            sp.edit().putString("puid", puid).apply();
        }
        return puid;
    }
}
