package com.up.ads.core.factory;

import android.content.Context;

import com.up.ads.adapter.model.AdItem;
import com.up.ads.core.config.AdConfig;
import com.up.ads.loader.AdLoadListener;
import com.up.ads.loader.AdLoadManager;

/**
 * Gives the loader of a placement: it puts each of the placement's networks to AdLoadManager.
 */
public class AdLoaderFactory {

    /**
     * Returns a new Loader on every call; loaders share no state.
     */
    public static Loader get(AdConfig config) {
        return new Loader(config);
    }

    public static class Loader implements AdLoadListener<AdItem> {
        private final AdConfig config;

        Loader(AdConfig config) {
            this.config = config;
        }

        public void preload(Context context) {
            // A disabled placement loads nothing, even if it lists networks.
            if (!config.isEnabled()) return;
            // Each network is queued with this loader as its listener. An empty list queues
            // nothing.
            for (AdItem item : config.getNetworks()) {
                AdLoadManager.getInstance().putAdToLoad2(context, config, item, this);
            }
        }

        /**
         * Simply runs preload again.
         */
        public void reload(Context context) {
            preload(context);
        }

        // Preloading keeps the loaded ads in AdLoadManager; nothing more is done with the result.
        @Override
        public void onLoaded(AdItem key) {
        }

        @Override
        public void onError(AdItem key, String message) {
        }

        @Override
        public void onProgress(AdItem key, double ratio) {
        }
    }
}
