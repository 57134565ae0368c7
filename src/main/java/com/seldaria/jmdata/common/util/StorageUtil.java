package com.seldaria.jmdata.common.util;

import android.content.Context;
import android.os.StatFs;

import java.io.File;

/**
 * Sizes in bytes of the internal storage (the app's files folder) and the external storage (its
 * external files folder).
 */
public class StorageUtil {

    public static long getInnerSDcardTotalSize(Context ctx) {
        return size(ctx.getFilesDir(), true);
    }

    public static long getInnerSDcardAvailableSize(Context ctx) {
        return size(ctx.getFilesDir(), false);
    }

    public static long getExtSDcardTotalSize(Context ctx) {
        return size(ctx.getExternalFilesDir(null), true);
    }

    public static long getExtSDcardAvailableSize(Context ctx) {
        return size(ctx.getExternalFilesDir(null), false);
    }

    private static long size(File dir, boolean total) {
        // The sizes describe the whole filesystem that holds dir, not the folder's own contents.
        StatFs fs = new StatFs(dir.getPath());
        // Available counts only the bytes this app may use.
        return total ? fs.getTotalBytes() : fs.getAvailableBytes();
    }
}
