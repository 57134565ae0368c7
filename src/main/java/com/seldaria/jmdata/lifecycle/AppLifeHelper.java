package com.seldaria.jmdata.lifecycle;

import com.seldaria.jmdata.comman.TimerManager;

/**
 * Follows the game's foreground state: periodic uploads while it is resumed, one upload of what is
 * left when it pauses.
 */
public class AppLifeHelper {

    public void onResume() {
        // start cancels any running timer first, so repeated resumes keep a single schedule.
        TimerManager.start();
    }

    public void onPause() {
        TimerManager.pause();
    }
}
