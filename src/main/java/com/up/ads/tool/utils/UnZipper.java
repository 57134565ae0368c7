/*
 * Unpacks a zip archive into a directory, returning one of two int codes for finished or failed.
 */
package com.up.ads.tool.utils;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnZipper {
    public static final int RESULT_FAILED = 1;
    public static final int RESULT_SUCCESS = 3;

    /** Extracts the archive into dir; RESULT_SUCCESS (3) when every entry was written. */
    public static int unzip(String zip, String dir) {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            File root = new File(dir);
            // Entries come in archive order. Files.copy reads the stream only up to the end of the
            // current entry.
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Entry names with folders are resolved under root, and their parent folders are
                // created before writing.
                File out = new File(root, e.getName());
                if (e.isDirectory()) {
                    out.mkdirs();
                } else {
                    out.getParentFile().mkdirs();
                    // REPLACE_EXISTING lets a second extraction into the same dir overwrite
                    // earlier files.
                    Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            return RESULT_SUCCESS;
        } catch (Exception e) {
            // Entries written before the error stay on disk.
            return RESULT_FAILED;
        }
    }
}
