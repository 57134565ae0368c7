package com.up.ads.manager.settings;

/**
 * The config's aws values.
 */
public class aws {
    /**
     * Plain static fields, null until assigned.
     */
    public static String bu, pa, k, po, si;
}
