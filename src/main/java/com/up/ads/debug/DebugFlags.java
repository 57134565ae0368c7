package com.up.ads.debug;

/** The library's debug switch, set from the online config. */
public class DebugFlags {
    /**
     * Off by default, so Logger's debug and info output stays silent until this is switched on.
     */
    private static boolean debug = false;

    public static boolean isEnabled() {
        return debug;
    }

    public static void setDebug(boolean enable) {
        debug = enable;
    }
}
