/*
 * Central helper for file work under the app's files directory. Path builders give the shared
 * asset folder and per-event sub-folders, and static copy methods stream APK assets or files
 * through one buffered loop. The instance methods move files, delete trees and unpack zip
 * archives. Unpacking reports progress, completion and errors to an optional delegate. Failures
 * come back as false or null after logging, except in the copy methods, which throw IOException.
 */
package com.pelnenix.bearing.client.util.file;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.net.ILongRunningProcessDelegate;
import com.pelnenix.util.CCLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Files of the app: the asset folder (&lt;files dir&gt;/assets/, one sub-folder per event),
 * copies out of the APK's assets, zip archives and safe moves.
 */
public class FileManager {
    private static final String TAG = FileManager.class.getSimpleName();
    /**
     * 16 KiB chunk size for every copy made by copyStream.
     */
    private static final int BUFFER_SIZE = 16 * 1024;

    private static volatile FileManager instance;

    private FileManager() {
    }

    /**
     * Lazily created singleton. Only the move, delete and unzip methods need an instance; the path
     * and copy helpers are static.
     */
    public static synchronized FileManager getInstance() {
        if (instance == null) {
            instance = new FileManager();
        }
        return instance;
    }

    /**
     * The app's asset folder, with a trailing slash.
     */
    @NonNull
    public static String getAssetAbsolutePath() {
        Context context = ApplicationDelegate.getContext();
        // Built from the application context's files directory, so "/data/.../files" gives
        // "/data/.../files/assets/". The trailing slash lets callers append names directly.
        return new File(context.getFilesDir(), "assets").getAbsolutePath() + "/";
    }

    /**
     * The active event's asset folder, with a trailing slash (the asset folder itself when no
     * event is active).
     */
    @NonNull
    public static String getEventAssetAbsolutePath() {
        return getEventAssetAbsolutePath(StorageManager.getActiveEventDatabaseOid());
    }

    /**
     * The event's asset folder, with a trailing slash, e.g. ".../assets/EV-1/".
     */
    @NonNull
    public static String getEventAssetAbsolutePath(@Nullable String eventOid) {
        // A null or empty oid means no event, so the shared folder itself is returned.
        if (TextUtils.isEmpty(eventOid)) {
            return getAssetAbsolutePath();
        }
        return getAssetAbsolutePath() + eventOid + "/";
    }

    /**
     * Copies a file of the APK's assets to the destination path (parent folders are created).
     */
    public static void copyFromBundle(String assetName, String destinationPath) throws IOException {
        Context context = ApplicationDelegate.getContext();
        File destination = new File(destinationPath);
        File parent = destination.getParentFile();
        // Fails only when the parent is missing and cannot be created; an existing parent is left
        // alone.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Unable to create " + parent);
        }
        // Try-with-resources closes both streams even when the copy fails. An existing destination
        // file is truncated and overwritten.
        try (InputStream in = context.getAssets().open(assetName);
             OutputStream out = new FileOutputStream(destination)) {
            copyStream(in, out);
        }
    }

    /**
     * Copies the file; returns the number of bytes copied.
     */
    public static long copy(File source, File destination) throws IOException {
        File parent = destination.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Unable to create " + parent);
        }
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(destination)) {
            return copyStream(in, out);
        }
    }

    /**
     * Reads until the end of the stream and writes each chunk with its actual length. The caller
     * owns and closes both streams; this method only flushes.
     */
    private static long copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long total = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            // The total is a long, so copies over 2 GiB don't overflow it.
            total += read;
        }
        out.flush();
        return total;
    }

    /**
     * Moves a file: rename when possible, else copy and delete. The destination is replaced.
     */
    public boolean moveFileSafely(String sourcePath, String destinationPath) {
        if (sourcePath == null || destinationPath == null) {
            return false;
        }
        File source = new File(sourcePath);
        File destination = new File(destinationPath);
        if (!source.exists()) {
            CCLogger.warn(TAG, "moveFileSafely", "missing source " + sourcePath);
            return false;
        }
        File parent = destination.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return false;
        }
        // An existing destination is removed so the rename can take its place. If deleting fails,
        // that is logged and the move is still attempted.
        if (destination.exists() && !destination.delete()) {
            CCLogger.warn(TAG, "moveFileSafely", "unable to replace " + destinationPath);
        }
        // Rename only works within one filesystem; otherwise the code falls back to a byte copy.
        if (source.renameTo(destination)) {
            return true;
        }
        try {
            copy(source, destination);
            source.delete();
            return true;
        } catch (IOException e) {
            CCLogger.error(TAG, "moveFileSafely", "Unable to move " + sourcePath + " to " + destinationPath, e);
            // Removes a partly written destination so a failed move leaves no truncated file
            // behind.
            destination.delete();
            return false;
        }
    }

    /**
     * Deletes the folder and everything in it.
     */
    public boolean deleteDirectory(@Nullable File directory) {
        if (directory == null || !directory.exists()) {
            return false;
        }
        // listFiles gives null for a plain file or an unreadable folder. In that case only the
        // path itself is deleted, so passing a file deletes that file.
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    // Depth-first, so each sub-folder is emptied before its own delete.
                    deleteDirectory(child);
                } else {
                    child.delete();
                }
            }
        }
        // The result reflects only whether the top folder was removed.
        return directory.delete();
    }

    @Nullable
    public String unzipZipArchiveFromPathToPathWithTargetFilename(String archivePath, String destinationFolder, String targetFilename) {
        // Default form: overwrite an existing target, with no progress delegate.
        return unzipZipArchiveFromPathToPathWithTargetFilename(archivePath, destinationFolder, targetFilename, true, null);
    }

    /**
     * Unpacks the first file of the archive into the folder under the target name. Returns the
     * target name (relative to the folder), or null on failure.
     */
    @Nullable
    public String unzipZipArchiveFromPathToPathWithTargetFilename(String archivePath, String destinationFolder, String targetFilename,
                                                                   boolean overwrite, @Nullable ILongRunningProcessDelegate delegate) {
        if (archivePath == null || destinationFolder == null || TextUtils.isEmpty(targetFilename)) {
            return null;
        }
        File archive = new File(archivePath);
        if (!archive.exists()) {
            CCLogger.warn(TAG, "unzip", "missing archive " + archivePath);
            return null;
        }
        File folder = new File(destinationFolder);
        if (!folder.exists() && !folder.mkdirs()) {
            return null;
        }
        File target = new File(folder, targetFilename);
        // With overwrite off, an existing target counts as success without opening the archive.
        if (target.exists() && !overwrite) {
            return targetFilename;
        }
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(new FileInputStream(archive)))) {
            ZipEntry entry;
            // Directory entries are skipped, the first file entry is written and later entries are
            // ignored. An archive with no file entries falls out of the loop and returns null.
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                // The entry's own name is never used as a path; the data always lands at
                // folder/targetFilename.
                try (OutputStream out = new FileOutputStream(target)) {
                    copyStream(zip, out);
                }
                if (delegate != null) {
                    // With a single entry, progress jumps straight to 100, and then completion is
                    // reported with the absolute target path.
                    delegate.processDidUpdateToPercentComplete(100);
                    delegate.processDidComplete(target.getAbsolutePath());
                }
                return targetFilename;
            }
        } catch (IOException e) {
            CCLogger.error(TAG, "unzip", "Unable to unzip " + archivePath, e);
            if (delegate != null) {
                delegate.processDidError("Unable to unzip " + archive.getName(), e);
            }
            return null;
        }
        return null;
    }

    /**
     * Unpacks every entry of the archive under the folder. Returns the folder path, or null on
     * failure.
     */
    @Nullable
    public String unzipZipArchiveFromPathToPath(String archivePath, String destinationFolder, boolean overwrite,
                                                @Nullable ILongRunningProcessDelegate delegate) {
        if (archivePath == null || destinationFolder == null) {
            return null;
        }
        File archive = new File(archivePath);
        File folder = new File(destinationFolder);
        if (!archive.exists() || (!folder.exists() && !folder.mkdirs())) {
            return null;
        }
        try (ZipFile zipFile = new ZipFile(archive)) {
            // At least 1, so the percent calculation never divides by zero on an empty archive.
            int total = Math.max(1, zipFile.size());
            int done = 0;
            int lastPercent = -1;
            // The canonical form resolves ".." and links. The trailing separator stops a sibling
            // such as "/x/out2" from passing the prefix test for "/x/out".
            String canonicalFolder = folder.getCanonicalPath() + File.separator;
            java.util.Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(folder, entry.getName());
                // An entry named "../a.txt" under "/x/out" resolves to "/x/a.txt", fails the test
                // and is skipped without counting toward progress.
                if (!target.getCanonicalPath().startsWith(canonicalFolder)) {
                    // an entry that would land outside the folder
                    continue;
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else if (overwrite || !target.exists()) {
                    File parent = target.getParentFile();
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs();
                    }
                    try (InputStream in = zipFile.getInputStream(entry);
                         OutputStream out = new FileOutputStream(target)) {
                        copyStream(in, out);
                    }
                }
                done++;
                // Integer percent, reported only when it changes: 3 entries give 33, 66 and 100,
                // and 1000 entries give at most one update per percent step.
                int percent = done * 100 / total;
                if (delegate != null && percent != lastPercent) {
                    lastPercent = percent;
                    delegate.processDidUpdateToPercentComplete(percent);
                }
            }
            if (delegate != null) {
                // Completion reports the folder path as it was passed in, not its canonical form.
                delegate.processDidComplete(destinationFolder);
            }
            return destinationFolder;
        } catch (IOException e) {
            CCLogger.error(TAG, "unzip", "Unable to unzip " + archivePath, e);
            if (delegate != null) {
                delegate.processDidError("Unable to unzip " + archive.getName(), e);
            }
            return null;
        }
    }
}
