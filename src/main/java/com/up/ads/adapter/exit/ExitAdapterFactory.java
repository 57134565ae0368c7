/*
 * Maps an exit-ad type name to its adapter. The single and list inner exit types each get their
 * class's shared singleton, so repeated calls return the same object, and any other name yields
 * null.
 */
package com.up.ads.adapter.exit;

import android.content.Context;

import com.up.ads.adapter.AdAdapter;
import com.up.ads.adapter.model.AdNetwork;
import com.up.ads.adapter.base.AdapterFactory;
import com.up.ads.adapter.exit.impl.ExitListAdapter;
import com.up.ads.adapter.exit.impl.ExitSingleAdapter;

public class ExitAdapterFactory extends AdapterFactory {
    @Override
    public AdAdapter createAdapter(Context context, String type) {
        if (type.equals(AdNetwork.EXIT_INNER_SINGLE.getName())) {
            return ExitSingleAdapter.getInstance();
        }
        if (type.equals(AdNetwork.EXIT_INNER_LIST.getName())) {
            return ExitListAdapter.getInstance();
        }
        return null;
    }
}
