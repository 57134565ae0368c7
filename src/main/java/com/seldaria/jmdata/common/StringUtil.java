/*
 * Tells whether a string is null, empty or only whitespace as trim sees it.
 */
package com.seldaria.jmdata.common;

public class StringUtil {

    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }
}
