package com.up.ads.adapter.base;

import android.content.Context;

import com.up.ads.adapter.AdAdapter;
import com.up.ads.adapter.exit.ExitAdapterFactory;
import com.up.ads.adapter.model.AdItem;
import com.up.ads.adapter.model.AdType;

/**
 * Creates the adapter of a network entry, by its network name, for one ad type.
 */
public abstract class AdapterFactory {

    // Ad types whose adapters are in the build map to their factory here.
    public static AdapterFactory getFactory(AdType type) {
        if (type == AdType.EXIT) {
            return new ExitAdapterFactory();
        }
        // Other types have no factory and get null, which callers have to check.
        return null;
    }

    public AdAdapter create(Context context, AdItem item) {
        // The network name chooses the adapter, e.g. "admob" as spelled in AdNetwork.
        return createAdapter(context, item.networkName);
    }

    public abstract AdAdapter createAdapter(Context context, String type);
}
