/*
 * Ad formats; AdapterFactory maps only EXIT to a factory.
 */
package com.up.ads.adapter.model;

public enum AdType {
    BANNER, RECTANGLE, INTERSTITIAL, REWARDVIDEO, EXIT, ICON
}
