package com.up.ads.tool.utils;

public class ReflectionUtils {

    /** Calls the no-argument method m of className on target (static when target is null). */
    public static Object invokeMethod(Object target, String className, String m) throws Exception {
        // Finds public methods only. The method's own exceptions arrive wrapped in
        // InvocationTargetException.
        return Class.forName(className).getMethod(m).invoke(target);
    }
}
