/*
 * Reads a whole file into a UTF-8 string through a 4 KB buffer, closing the stream even when a
 * read fails; a missing file throws from FileInputStream.
 */
package com.seldaria.jmdata.common.util;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

public class FileUtils {

    public static String readFileAsString(String path) throws IOException {
        try (FileInputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
