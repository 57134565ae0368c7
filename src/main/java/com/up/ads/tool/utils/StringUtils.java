package com.up.ads.tool.utils;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Text files in the app's files directory. */
public class StringUtils {

    public static void saveStringToFile(Context context, String name, String text) throws Exception {
        // Replaces any existing file of that name, written as UTF-8.
        Files.write(new File(context.getFilesDir(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** null when the file does not exist. */
    public static String getStringFromFile(Context context, String name) throws Exception {
        File file = new File(context.getFilesDir(), name);
        // Read back as UTF-8 to match saveStringToFile.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }
}
