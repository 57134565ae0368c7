/*
 * Adapts an in-SDK list exit ad to the adapter framework. On first use, load builds one
 * InnerListAd from the inherited config, then rebinds its callback and asks it to load. Load
 * results go to the caller's AdLoadListener, while display events go to the listener set through
 * setListener. show acts only once the inner ad reports ready, and the inner ad itself starts the
 * list activity. One shared instance serves every caller, so its inner ad and listener are shared
 * too.
 */
package com.up.ads.adapter.exit.impl;

import com.up.ads.UPAdsSdk;
import com.up.ads.adapter.model.AdNetwork;
import com.up.ads.adapter.exit.inner.InnerExitListener;
import com.up.ads.adapter.exit.inner.list.InnerListAd;
import com.up.ads.loader.AdLoadListener;

public class ExitListAdapter extends ExitAdapter {

    private static volatile ExitListAdapter instance;

    /**
     * Same double-checked lock as the single adapter; volatile lets the unlocked first check see a
     * fully built instance.
     */
    public static ExitListAdapter getInstance() {
        if (instance == null) {
            synchronized (ExitListAdapter.class) {
                if (instance == null) {
                    instance = new ExitListAdapter();
                }
            }
        }
        return instance;
    }

    InnerListAd listAd;

    @Override
    public String getType() {
        return AdNetwork.EXIT_INNER_LIST.getName();
    }

    @Override
    public void load(final AdLoadListener loadListener) {
        // Without config there is nothing to build the ad from, so the call returns without
        // notifying the load listener.
        if (config == null) {
            return;
        }
        // An already loaded ad is kept as is, and the caller gets no onLoaded callback in that
        // case.
        if (listAd != null && isReady()) {
            return;
        }
        // Config values are copied only when the inner ad is created; a later config is not pushed
        // into an existing one.
        if (listAd == null) {
            listAd = new InnerListAd(UPAdsSdk.getContext());
            listAd.setShowMore(config.higherCount);
            listAd.setAffJson(config.rawConfig);
            listAd.setPlacement(config.configId);
            listAd.setAdCount(config.singleRequestLimit);
        }
        // Rebound on every load so load results reach this call's listener. The display callbacks
        // read the listener field when the event fires, so a later setListener still takes effect.
        listAd.setListener(new InnerExitListener() {
            @Override
            public void onLoadFailed(int adErrorCode) {
                if (loadListener != null) {
                    loadListener.onError(config.getKey(), "InnerListExitAdapter failed with code: " + adErrorCode);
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
        listAd.load();
    }

    @Override
    public boolean isReady() {
        return listAd != null && listAd.isReady();
    }

    @Override
    public void show() {
        if (isReady()) {
            listAd.show(getRequestId());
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
