package com.up.ads.remoteconfig;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.up.ads.UPAdsSdk;
import com.up.ads.abtest.AdHttpRequests;
import com.up.ads.abtest.callback.RequestCallback;
import com.up.ads.common.util.CacheStore;

import java.util.ArrayList;

/**
 * The remote (rank) config: fetched from the rank endpoint, kept in CacheStore and attached to the
 * load events as their config params.
 */
public class RemoteConfig {
    private static final String KEY_RANKS = "up_remote_ranks";
    private static final RemoteConfig instance = new RemoteConfig();

    public static RemoteConfig getInstance() {
        return instance;
    }

    /**
     * Fire and forget: the result goes into CacheStore and no caller is told.
     */
    public static void init() {
        AdHttpRequests.getRankConfig(new RequestCallback<RankConfig>() {
            @Override
            public void onSuccess(RankConfig config) {
                // Only ranks is stored; version is dropped.
                CacheStore.putString(UPAdsSdk.getContext(), KEY_RANKS, config.ranks);
            }

            @Override
            public void onFailed(Exception e) {
            }
        });
    }

    /** The cached ranks, "" before the first fetch. */
    public String getConfigParams(Context context) {
        String ranks = CacheStore.getString(context, KEY_RANKS);
        return ranks == null ? "" : ranks;
    }

    /** Installed packages that are not system apps. */
    public static ArrayList<String> listUserPackages(Context context) {
        ArrayList<String> list = new ArrayList<>();
        // Flag 0 asks for package info with no extra details.
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            // A clear FLAG_SYSTEM means the app is not part of the system image. Updated system
            // apps still carry this flag and are left out.
            if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                list.add(info.packageName);
            }
        }
        return list;
    }
}
