/*
 * Runs tile-package downloads for image maps through one process-wide instance. loadSingleMap
 * reads the selected event, posts to the main thread, and from there queues a job on a single
 * background thread, so jobs run one after another in the order they were requested. Each job runs
 * inflate: it downloads the zip into the cache dir, unpacks it into the map's tile folder and
 * prunes older tile folders. Along the way it reports percent through progress and ends either in
 * fail or in the ready broadcast. The working flag, currentMap and the cancel flag are shared
 * between callers' threads and the worker; stop sets the cancel flag of the job in progress.
 */
package com.pelnenix.bearing.client.eventguide.map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.net.ILongRunningProcessDelegate;
import com.pelnenix.util.CCLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads and unpacks the tile package of an image map (map.tile_package_url, a zip of
 * {@code tiles100/…, tiles50/…, tiles25/…}) into the map's tile folder of the selected event
 * ({@code <event assets>/map_tiles/<map oid>/<image updated at ms>}), one map at a time.
 * Progress goes out as local broadcasts: {@code com.pelnenix.MAP_PROGRESS} (extras oid, progress,
 * title), then {@code com.pelnenix.MAP_READY} or {@code com.pelnenix.MAP_FAILED} (extra oid).
 */
public final class MapInflateManager {

    private static final String TAG = MapInflateManager.class.getSimpleName();
    private static final MapInflateManager instance = new MapInflateManager();

    /**
     * The single worker thread keeps downloads one at a time; a request for a second map waits in
     * the queue instead of running alongside the first.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set only while a job runs on the worker thread; isWorking and the duplicate check in
     * loadSingleMap read it from any thread.
     */
    private final AtomicBoolean working = new AtomicBoolean(false);
    /**
     * Replaced with a fresh flag at the start of every job, so a stop aimed at an earlier job does
     * not carry over. download polls it between reads and unzip between entries.
     */
    private volatile AtomicBoolean cancel = new AtomicBoolean(false);
    private volatile Map currentMap;
    /**
     * Held only weakly. When it is gone, getContext falls back to ApplicationDelegate's context,
     * so broadcasts, strings and the cache dir still resolve.
     */
    private WeakReference<Context> contextRef = new WeakReference<>(null);
    /**
     * Created lazily by getClient. Only download reaches it, and download runs only on the worker
     * thread, so there is no locking.
     */
    private OkHttpClient client;

    private MapInflateManager() {
    }

    public static MapInflateManager getInstance() {
        return instance;
    }

    public void setContext(@Nullable Activity activity) {
        // Keeps the activity's application context rather than the activity, so this long-lived
        // instance does not hold on to a finished screen.
        contextRef = new WeakReference<>(activity == null ? null : activity.getApplicationContext());
    }

    private Context getContext() {
        Context context = contextRef.get();
        return context != null ? context : ApplicationDelegate.getContext();
    }

    public boolean isWorking() {
        return working.get();
    }

    public boolean isUpdating(@Nullable Map map) {
        Map current = currentMap;
        // Compares by oid, so a different Map object with the same oid counts as being updated.
        // The result is false when nothing is running or when either oid is null.
        return map != null && current != null && current.getOid() != null && current.getOid().equals(map.getOid());
    }

    /**
     * Stops the running download (it ends with MAP_FAILED).
     */
    public void stop() {
        cancel.set(true);
    }

    /**
     * Starts the download of one map's tiles unless that map is already being loaded.
     *
     * @param delegate optional listener of the progress (percent), error and completion
     */
    public void loadSingleMap(@Nullable final Map map, @Nullable final ILongRunningProcessDelegate delegate) {
        // A map without an oid is ignored silently: there is no delegate call and no broadcast.
        if (map == null || map.getOid() == null) {
            return;
        }
        // Only a repeated request for the map currently in progress is dropped; a request for
        // another map is queued and runs after the current one.
        if (working.get() && isUpdating(map)) {
            return;
        }
        // Read here on the caller's thread, so the job writes into the event selected at request
        // time even if the selection changes before the job runs.
        final String eventOid = Event.getSelectedEventOid();
        // Started once the main thread's current work is done: the caller shows its progress dialog right after this
        // call, and the first broadcast (which a fast download's last ones join) is to find that dialog shown.
        new Handler(Looper.getMainLooper()).post(() -> executor.execute(() -> {
            // Setting working, currentMap and a fresh cancel flag before inflate lets isUpdating
            // and stop see this job. The finally clears working and currentMap even if inflate
            // throws.
            working.set(true);
            currentMap = map;
            cancel = new AtomicBoolean(false);
            try {
                inflate(map, eventOid, delegate);
            } finally {
                currentMap = null;
                working.set(false);
            }
        }));
    }

    private void inflate(@NonNull Map map, @Nullable String eventOid, @Nullable ILongRunningProcessDelegate delegate) {
        String url = BucketUtil.parseBucketFlag(map.getTilePackageUrl());
        // Without a selected event, a package URL or a tile folder name there is nothing to fetch
        // or nowhere to write, so the job ends at once with MAP_FAILED.
        if (TextUtils.isEmpty(eventOid) || TextUtils.isEmpty(url) || map.getTileFolderName() == null) {
            fail(map, delegate, "map has no tile package", null);
            return;
        }
        File target = new File(map.getFullTileBaseDir(eventOid));
        // One zip per map oid in the cache dir; the finally below deletes it whether the job
        // succeeds or fails.
        File zip = new File(getContext().getCacheDir(), "map_" + map.getOid() + ".zip");
        try {
            // Older image folders are pruned only after the new tiles are fully unpacked, so a
            // failed download or unpack leaves them in place.
            download(map, url, zip, delegate);
            unzip(map, zip, target, delegate);
            removeOldTileFolders(map, eventOid, target);
        } catch (IOException e) {
            // Removes a partly unpacked folder, so no incomplete set of tiles is left under the
            // current image's folder.
            deleteRecursively(target);
            fail(map, delegate, e.getMessage(), e);
            return;
        } finally {
            //noinspection ResultOfMethodCallIgnored
            zip.delete();
        }
        // The delegate learns of success before the MAP_READY broadcast goes out.
        if (delegate != null) {
            delegate.processDidComplete(map);
        }
        Intent ready = new Intent("com.pelnenix.MAP_READY");
        ready.putExtra("oid", map.getOid());
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(ready);
    }

    private OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }

    /**
     * Streams the body into the zip file in 16 KB reads, checking the cancel flag before each
     * write. Percent is read*100/total: with 4,000,000 bytes expected, 1,000,000 read gives 25. It
     * is reported only when it changes, so a body of unknown length (contentLength -1) reports 0
     * just once.
     */
    private void download(Map map, String url, File zip, @Nullable ILongRunningProcessDelegate delegate) throws IOException {
        String title = getContext().getString(R.string.downloading_x, map.getName());
        Request request = new Request.Builder().url(url).build();
        try (Response response = getClient().newCall(request).execute()) {
            ResponseBody body = response.body();
            // A status outside 2xx, or a missing body, throws, and inflate turns that into
            // MAP_FAILED.
            if (!response.isSuccessful() || body == null) {
                throw new IOException("tile package request failed: " + response.code());
            }
            long total = body.contentLength();
            long read = 0;
            int lastPercent = -1;
            byte[] buffer = new byte[16 * 1024];
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(zip)) {
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (cancel.get()) {
                        throw new IOException("download stopped");
                    }
                    out.write(buffer, 0, count);
                    read += count;
                    int percent = total > 0 ? (int) (read * 100 / total) : 0;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        progress(map, title, percent, delegate);
                    }
                }
            }
        }
    }

    /**
     * Clears and recreates the target folder, then writes every zip entry below it. Progress is
     * the sum of the entries' compressed sizes over the zip file's length: in a 2,000,000-byte
     * zip, entries totalling 500,000 compressed bytes give 25. Entries of unknown size (-1) add
     * nothing, and min caps the value at 100.
     */
    private void unzip(Map map, File zip, File target, @Nullable ILongRunningProcessDelegate delegate) throws IOException {
        String title = getContext().getString(R.string.unpacking_x, map.getName());
        deleteRecursively(target);
        // mkdirs returns false if the folder already exists, hence the isDirectory check before
        // failing.
        if (!target.mkdirs() && !target.isDirectory()) {
            throw new IOException("cannot create " + target);
        }
        // The trailing separator stops a sibling path from passing the prefix test: without it, a
        // file under /x/1234 would match a target of /x/123.
        String targetPath = target.getCanonicalPath() + File.separator;
        long total = Math.max(1, zip.length());
        long done = 0;
        int lastPercent = -1;
        byte[] buffer = new byte[16 * 1024];
        try (ZipInputStream in = new ZipInputStream(new java.io.FileInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                if (cancel.get()) {
                    throw new IOException("unpack stopped");
                }
                File file = new File(target, entry.getName());
                // An entry whose name resolves outside the target, for example through ../, stops
                // the unpack with an IOException.
                if (!file.getCanonicalPath().startsWith(targetPath)) {
                    throw new IOException("bad entry " + entry.getName());
                }
                if (entry.isDirectory()) {
                    //noinspection ResultOfMethodCallIgnored
                    file.mkdirs();
                    continue;
                }
                File parent = file.getParentFile();
                if (parent != null) {
                    //noinspection ResultOfMethodCallIgnored
                    parent.mkdirs();
                }
                try (OutputStream out = new FileOutputStream(file)) {
                    int count;
                    // Reads from a ZipInputStream stop at the end of the current entry, so this
                    // loop copies exactly one file.
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                }
                done += Math.max(0, entry.getCompressedSize());
                int percent = (int) Math.min(100, done * 100 / total);
                if (percent != lastPercent) {
                    lastPercent = percent;
                    progress(map, title, percent, delegate);
                }
            }
        }
    }

    /**
     * Tiles of older images of the map (other folders beside the current one) are removed.
     */
    private static void removeOldTileFolders(Map map, String eventOid, File current) {
        // Deletes every entry in the map's parent folder except the one named like the current
        // folder. If the parent is missing or unreadable, listFiles gives null and nothing is
        // removed.
        File parent = new File(map.getParentDirForMap(eventOid));
        File[] folders = parent.listFiles();
        if (folders == null) {
            return;
        }
        for (File folder : folders) {
            if (!folder.getName().equals(current.getName())) {
                deleteRecursively(folder);
            }
        }
    }

    /**
     * Sends the same percent to the delegate and in a MAP_PROGRESS broadcast. The title in the
     * broadcast tells downloading apart from unpacking.
     */
    private void progress(Map map, String title, int percent, @Nullable ILongRunningProcessDelegate delegate) {
        if (delegate != null) {
            delegate.processDidUpdateToPercentComplete(percent);
        }
        Intent intent = new Intent("com.pelnenix.MAP_PROGRESS");
        intent.putExtra("progress", percent);
        intent.putExtra("title", title);
        intent.putExtra("oid", map.getOid());
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    private void fail(Map map, @Nullable ILongRunningProcessDelegate delegate, String message, @Nullable Exception e) {
        // Logs, tells the delegate and broadcasts MAP_FAILED. It touches no files, so inflate
        // removes the partial folder before calling it.
        CCLogger.error(TAG, "loadSingleMap", "Map tiles not loaded for " + map.getOid() + ": " + message, e);
        if (delegate != null) {
            delegate.processDidError(message, e);
        }
        Intent failed = new Intent("com.pelnenix.MAP_FAILED");
        failed.putExtra("oid", map.getOid());
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(failed);
    }

    /**
     * Works depth first, because File.delete fails on a non-empty directory; individual failures
     * are ignored.
     */
    private static void deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        //noinspection ResultOfMethodCallIgnored
        file.delete();
    }
}
