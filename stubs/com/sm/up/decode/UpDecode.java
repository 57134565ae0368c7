package com.sm.up.decode;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stand-in for the ad library's protocol encoding (an outside codec): plain Base64 of the UTF-8
 * text, shared with the server stand-in (stubs/com/up/ads/server). The key is accepted and unused.
 */
public class UpDecode {

    public static String encodeTextForString(String text, String key) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** null when the text is not in this encoding. */
    public static String decodeTextForString(String text, String key) {
        try {
            return new String(Base64.getDecoder().decode(text.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
