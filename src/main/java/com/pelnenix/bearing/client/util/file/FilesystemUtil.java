/*
 * Resolves asset paths against the active event's asset folder and writes raw data or bitmaps to
 * local files. Both writers first create any missing parent directories through makeParent and
 * report every failure as false, logging write errors, so callers only need to check the returned
 * flag. Text is stored as UTF-8, and an existing file at the path is overwritten.
 */
package com.pelnenix.bearing.client.util.file;

import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.pelnenix.util.CCLogger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Local paths of downloaded files and writing data to them.
 */
public final class FilesystemUtil {
    private static final String TAG = FilesystemUtil.class.getSimpleName();

    private FilesystemUtil() {
    }

    /**
     * The absolute path of a path relative to the active event's asset folder (absolute paths
     * are returned as they are).
     */
    @Nullable
    public static String getFullLocalPathFor(@Nullable String relativePath) {
        // Null and empty input both give null, so callers get no path rather than the bare folder.
        if (TextUtils.isEmpty(relativePath)) {
            return null;
        }
        if (relativePath.startsWith("/")) {
            return relativePath;
        }
        // The folder path is joined with no separator added; for example, a folder of "/x/assets/"
        // and "img/a.png" give "/x/assets/img/a.png".
        return FileManager.getEventAssetAbsolutePath() + relativePath;
    }

    /**
     * Writes bytes (byte[]), text (anything else, via toString) to the path. Returns false on error.
     */
    public static boolean saveDataToFile(@Nullable Object data, @Nullable String path) {
        if (data == null || path == null) {
            return false;
        }
        // A byte array is written unchanged; any other object, such as an Integer 42, is written
        // as the UTF-8 text "42".
        byte[] bytes = (data instanceof byte[]) ? (byte[]) data : data.toString().getBytes(StandardCharsets.UTF_8);
        File file = new File(path);
        if (!makeParent(file)) {
            return false;
        }
        // FileOutputStream truncates an existing file, and try-with-resources closes the stream
        // even when the write throws.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
            return true;
        } catch (IOException e) {
            CCLogger.error(TAG, "saveDataToFile", "Unable to write " + path, e);
            return false;
        }
    }

    /**
     * Writes the bitmap as PNG (JPEG for .jpg/.jpeg paths). Returns false on error.
     */
    public static boolean bufferedSaveDataToFile(@Nullable Bitmap bitmap, @Nullable String path) {
        if (bitmap == null || path == null) {
            return false;
        }
        File file = new File(path);
        if (!makeParent(file)) {
            return false;
        }
        // Locale.US keeps the extension check free of locale case rules, so "PIC.JPG" matches too;
        // any other extension, or none, is saved as PNG.
        String lower = path.toLowerCase(java.util.Locale.US);
        Bitmap.CompressFormat format = (lower.endsWith(".jpg") || lower.endsWith(".jpeg"))
                ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            // The quality of 100 affects only JPEG; compress's own false result, meaning encoding
            // failed, is returned unchanged.
            return bitmap.compress(format, 100, out);
        } catch (IOException e) {
            CCLogger.error(TAG, "bufferedSaveDataToFile", "Unable to write " + path, e);
            return false;
        }
    }

    /**
     * True when the file has no parent path, the parent already exists, or mkdirs created it.
     */
    private static boolean makeParent(File file) {
        File parent = file.getParentFile();
        return parent == null || parent.exists() || parent.mkdirs();
    }
}
