/*
 * Computes a file's MD5 by streaming it through MessageDigest in 8 KB reads.
 */
package com.up.ads.tool.utils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class Md5Utils {

    /** Lower-case hex MD5 of the file, null when it cannot be read. */
    public static String fileMd5(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) md.update(buf, 0, n);
            StringBuilder sb = new StringBuilder();
            // %02x keeps the leading zero and prints a byte as unsigned, so 0x0a gives "0a" and -1
            // gives "ff", making 32 characters in all.
            for (byte b : md.digest()) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
