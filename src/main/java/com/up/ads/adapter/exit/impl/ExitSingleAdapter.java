/*
 * Adapts the in-SDK single exit ad to the adapter framework. On first use, load creates one
 * InnerSingleExitAd from the inherited config. It binds a callback that sends load results to the
 * caller's AdLoadListener and display events to the listener from setListener, then calls
 * loadImages. isReady follows the inner ad's isLoaded, and show passes the request id on only when
 * ready. The adapter is a single shared instance, so the inner ad and listener are shared by every
 * caller.
 */
package com.up.ads.adapter.exit.impl;

import com.up.ads.UPAdsSdk;
import com.up.ads.adapter.model.AdNetwork;
import com.up.ads.adapter.exit.inner.InnerExitListener;
import com.up.ads.adapter.exit.inner.single.InnerSingleExitAd;
import com.up.ads.loader.AdLoadListener;

public class ExitSingleAdapter extends ExitAdapter {

    private static volatile ExitSingleAdapter instance;

    /**
     * Double-checked lock; volatile makes a thread that skips the lock see the instance fully
     * built.
     */
    public static ExitSingleAdapter getInstance() {
        if (instance == null) {
            synchronized (ExitSingleAdapter.class) {
                if (instance == null) {
                    instance = new ExitSingleAdapter();
                }
            }
        }
        return instance;
    }

    InnerSingleExitAd singleAd;

    @Override
    public String getType() {
        return AdNetwork.EXIT_INNER_SINGLE.getName();
    }

    @Override
    public void load(final AdLoadListener loadListener) {
        // With no config the call ends silently and the load listener hears nothing.
        if (config == null) {
            return;
        }
        // A loaded ad is not reloaded, and no onLoaded is sent again.
        if (singleAd != null && isReady()) {
            return;
        }
        // Config values reach the inner ad only here, at creation; unlike the list adapter, no ad
        // count is set.
        if (singleAd == null) {
            singleAd = new InnerSingleExitAd(UPAdsSdk.getContext());
            singleAd.setShowMore(config.higherCount);
            singleAd.setAffJson(config.rawConfig);
            singleAd.setPlacement(config.configId);
        }
        // Replaced on each load so this call's load listener receives the result; display events
        // go through the current listener field when they fire.
        singleAd.setExitListener(new InnerExitListener() {
            @Override
            public void onLoadFailed(int adErrorCode) {
                if (loadListener != null) {
                    // The message carries the inner ad's numeric code, e.g. code 0 reads
                    // "InnerSingleExitAdapter failed with code: 0".
                    loadListener.onError(config.getKey(), "InnerSingleExitAdapter failed with code: " + adErrorCode);
                }
            }

            @Override
            public void onLoaded() {
                if (loadListener != null) {
                    loadListener.onLoaded(config.getKey());
                }
            }

            @Override
            public void onShown() {
                if (listener != null) {
                    listener.onShown();
                }
            }

            @Override
            public void onClosed() {
                if (listener != null) {
                    listener.onClosed();
                }
            }

            @Override
            public void onClicked() {
                if (listener != null) {
                    listener.onClicked();
                }
            }

            @Override
            public void onMore() {
                if (listener != null) {
                    listener.onMore();
                }
            }

            @Override
            public void onConfirmed() {
                if (listener != null) {
                    listener.onConfirmed();
                }
            }

            @Override
            public void onCancelled() {
                if (listener != null) {
                    listener.onCancelled();
                }
            }
        });
        singleAd.loadImages();
    }

    @Override
    public boolean isReady() {
        return singleAd != null && singleAd.isLoaded();
    }

    @Override
    public void show() {
        if (isReady()) {
            singleAd.show(getRequestId());
        }
    }

    @Override
    public void destroy() {

    }

    @Override
    public void recycleForPreload() {

    }

    @Override
    public void restoreForPreload() {

    }
}
