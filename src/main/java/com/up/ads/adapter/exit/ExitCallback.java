package com.up.ads.adapter.exit;

/**
 * What an app hears from an exit ad, through ExitAdapter.setListener.
 */
public interface ExitCallback {
    void onShown();

    void onClosed();

    void onClicked();

    void onMore();

    void onConfirmed();

    void onCancelled();
}
