/*
 * The app's cache (internal cache dir plus the external one when present, Glide's disk cache
 * included): its size as text ("0kb", "12.50kb", "1.20mb", "1.00gb") and clearing it.
 */
package util;

import android.content.Context;

import java.io.File;
import java.text.DecimalFormat;

public class CacheUtil {

    /**
     * Adds the external cache only when getExternalCacheDir is non-null, which it is not when
     * shared storage is unavailable.
     */
    public static String getSize(Context context) {
        long size = sizeOf(context.getCacheDir());
        if (context.getExternalCacheDir() != null) {
            size += sizeOf(context.getExternalCacheDir());
        }
        return formatSize(size);
    }

    public static void clear(Context context) {
        deleteContents(context.getCacheDir());
        if (context.getExternalCacheDir() != null) {
            deleteContents(context.getExternalCacheDir());
        }
    }

    /**
     * A file gives its length; a directory sums its children recursively; a path whose listing is
     * null, such as a missing one, adds 0.
     */
    private static long sizeOf(File file) {
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }

    /**
     * Empties each subdirectory before deleting it, because File.delete fails on a non-empty
     * directory; dir itself is kept, and a failed delete is ignored.
     */
    private static void deleteContents(File dir) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                deleteContents(child);
            }
            child.delete();
        }
    }

    /**
     * 500 bytes gives "0kb"; 1536 bytes is 1.5 kb, so "1.50kb"; 1048576 bytes reaches kb = 1024,
     * so it becomes mb = 1.0 and "1.00mb".
     */
    private static String formatSize(long bytes) {
        double kb = bytes / 1024.0;
        if (kb < 1) {
            return "0kb";
        }
        DecimalFormat format = new DecimalFormat("0.00");
        if (kb < 1024) {
            return format.format(kb) + "kb";
        }
        double mb = kb / 1024;
        if (mb < 1024) {
            return format.format(mb) + "mb";
        }
        return format.format(mb / 1024) + "gb";
    }
}
