/*
 * Hands out one shared AppLifeHelper, created when the class loads.
 */
package com.seldaria.jmdata.lifecycle;

public class SingleTonFactory {

    private static final AppLifeHelper appLifeHelper = new AppLifeHelper();

    public static AppLifeHelper getAppLifeHelper() {
        return appLifeHelper;
    }
}
