/*
 * Base for exit-ad adapters: keeps the callback that subclasses forward display events to, and
 * reports the exit ad type.
 */
package com.up.ads.adapter.exit.impl;

import com.up.ads.adapter.AdAdapter;
import com.up.ads.adapter.model.AdType;
import com.up.ads.adapter.exit.ExitCallback;

public abstract class ExitAdapter extends AdAdapter {
    protected ExitCallback listener;

    public void setListener(ExitCallback listener) {
        this.listener = listener;
    }

    @Override
    public AdType getAdType() {
        return AdType.EXIT;
    }
}
