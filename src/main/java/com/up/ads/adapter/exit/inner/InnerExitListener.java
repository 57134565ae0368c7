/*
 * Callback for inner exit ads with empty default bodies, so listeners override only the events
 * they need.
 */
package com.up.ads.adapter.exit.inner;

public abstract class InnerExitListener {
    public void onLoaded() {
    }

    public void onLoadFailed(int adErrorCode) {
    }

    public void onClicked() {
    }

    public void onConfirmed() {
    }

    public void onMore() {
    }

    public void onClosed() {
    }

    public void onShown() {
    }

    public void onCancelled() {

    }
}
