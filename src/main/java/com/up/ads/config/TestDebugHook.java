package com.up.ads.config;

import com.up.ads.debug.Logger;

/**
 * Debug builds only: notes the test hook class found in the app.
 */
class TestDebugHook {
    /**
     * Only logs the hook's name, and only while DebugFlags is on. A null hook throws
     * NullPointerException.
     */
    static void install(Class hook) {
        Logger.debug("test hook: " + hook.getName());
    }
}
