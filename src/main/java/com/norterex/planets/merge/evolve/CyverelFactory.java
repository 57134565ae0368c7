/*
 * Static slot for the open InterstitialActivity, shared with InterstitialAdListener.
 */
package com.norterex.planets.merge.evolve;

/**
 *
 * Intersitial 工厂类
 *
 */
public class CyverelFactory {

    public static InterstitialActivity interstitialActivity;

}
