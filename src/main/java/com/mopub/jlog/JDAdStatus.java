/*
 * Lists the lifecycle states of an ad unit, each with a readable message; toString returns that
 * message, with its "JDAdStatus " prefix, instead of the constant name.
 */
package com.mopub.jlog;

public enum JDAdStatus {
    AD_STATUS_IDLE("JDAdStatus idle"),
    AD_STATUS_LOAD_ING("JDAdStatus loading"),
    AD_STATUS_LOAD_SUCCESS("JDAdStatus successfully loaded"),
    AD_STATUS_LOAD_FAIL("JDAdStatus load fail"),
    AD_STATUS_SHOWING("JDAdStatus showing"),
    AD_STATUS_READY_TO_CLICK_OR_CLOSE("JDAdStatus waiting to click or close"),
    AD_STATUS_PLAYBACK_ERROR("JDAdStatus playback_error"),
    AD_STATUS_CLOSE_ADD("JDAdStatus status_close_add");

    private final String message;

    private JDAdStatus(String s) {
        message = s;
    }

    public String toString() {
        return this.message;
    }
}
