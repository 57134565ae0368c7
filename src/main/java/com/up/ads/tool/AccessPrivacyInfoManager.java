package com.up.ads.tool;

import android.content.Context;

import com.up.ads.common.util.CacheStore;

/** The user's consent to the use of privacy information, kept in CacheStore. */
public class AccessPrivacyInfoManager {
    private static final String KEY_DEFINED = "up_privacy_defined";
    private static final String KEY_ACCEPTED = "up_privacy_accepted";

    /**
     * False until a choice is stored. isPrivacyInfoDefined tells "no choice yet" apart from a
     * refusal.
     */
    public static boolean isPrivacyInfoAccepted(Context context) {
        return CacheStore.getBoolean(context, KEY_ACCEPTED, false);
    }

    public static boolean isPrivacyInfoDefined(Context context) {
        return CacheStore.getBoolean(context, KEY_DEFINED, false);
    }
}
