/*
 * Two file helpers: writing joined lines as UTF-8, and copying a file over any existing target.
 */
package com.up.ads.tool.utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

public class FileReadUtil {

    /** Writes the lines as they are (they carry their own line ends). */
    public static void saveListStringAsText(List<String> lines, File file) throws Exception {
        // Files.write creates the file or truncates an existing one.
        Files.write(file.toPath(), String.join("", lines).getBytes(StandardCharsets.UTF_8));
    }

    public static void copyFile(String src, String dst) throws Exception {
        // Files.copy fails when the target folder is missing, so the folders are made first.
        new File(dst).getParentFile().mkdirs();
        Files.copy(Paths.get(src), Paths.get(dst), StandardCopyOption.REPLACE_EXISTING);
    }
}
