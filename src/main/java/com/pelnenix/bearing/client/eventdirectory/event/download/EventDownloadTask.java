/*
 * Downloads one event package and prepares it for use on the device, running as a blocking job on
 * a worker thread. prepareEvent waits for any needed startup work, syncs the event record from the
 * server, and downloads the asset, theme, icon pack and database archives to temporary paths. It
 * then unpacks them, writes the Event record and migrates the database. Progress from downloaders
 * and unzips arrives through the ILongRunningProcessDelegate methods. currentStage maps each
 * step's own 0–100 onto a slice of the overall percent, and the result is sent as local
 * broadcasts. The shared cancel flag stops in-flight downloads. A database-stage error stored in
 * exception decides whether a failure is kept as paused or dropped.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download;

import android.accounts.NetworkErrorException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventdirectory.event.cache.EventCache;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.startup.StartupService;
import com.pelnenix.bearing.client.util.db.DBContext;
import com.pelnenix.bearing.client.util.db.EventDatabaseMigrationUtility;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpRequest;
import com.pelnenix.bearing.net.httpclient.HttpResult;
import com.pelnenix.bearing.net.httpclient.JsonHttpResult;
import com.pelnenix.exception.DownloadException;
import com.pelnenix.net.ILongRunningProcessDelegate;
import com.pelnenix.net.LargeFileDownloader;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Responsible for downloading an event.  This class implements ILongRunningProcessDelegate to
 * be able to track progress of downloading large files.
 */
@Instrumented
public class EventDownloadTask extends EventMigrationTask implements Runnable, ILongRunningProcessDelegate
{
    private static final String TAG = EventDownloadTask.class.getSimpleName();

    /**
     * Shared with every LargeFileDownloader built by generateDownloader and set by cancel() and
     * pause(). It stops an in-flight download and is also polled between steps. Once true,
     * prepareEvent returns without cleanup, completion or failure reporting.
     */
    private final AtomicBoolean cancel;
    /**
     * Starts as the request's JSON, which may be null, and is replaced in prepareEvent by the
     * synced event's JSON. It carries the "flag", "progress" and "is_downloaded" keys and is
     * attached to every broadcast.
     */
    private JSONObject eventJSON;
    /**
     * When non-empty, syncEvent uses this URL, with any event_secret removed from it, instead of
     * building the event details URL.
     */
    private String eventSyncUrl;
    /**
     * Chooses which percent slice progress callbacks map into, and labels errors in
     * processDidError. While null, processDidUpdateToPercentComplete drops every update.
     */
    private IModuleStage currentStage;
    /**
     * Set only by processDidError while the stage is DownloadDatabase. A non-null value fails
     * downloadEvent. A DownloadException makes onTaskFailed keep the event as paused instead of
     * removing it from the cache.
     */
    private Exception exception;

    private final EventDownloadCallback callback;

    /**
     * Non-null only while executeAppStartupTask is waiting for startup to finish.
     */
    private BroadcastReceiver receiver;

    /**
     * Last overall percent that was broadcast; used to suppress repeats. It starts at 0, so an
     * early update that maps to 0 sends nothing.
     */
    private int previousPercentOfTotal;
    private final boolean isUserInitiated;


    /**
     * Each stage owns the overall range [startPercent, endPercent]. Because the ranges touch end
     * to start, overall progress runs 0..100 across the stages without jumps. Initialize and
     * Finished have zero width.
     */
    public enum CreateStage implements IModuleStage
    {
        //Note that you must ensure there is NO gap between an orders startPercent and the previous
        // stages endPercent.
        Initialize(0, 0),
        DownloadAssets(0, 20),
        DownloadEventThemes(20, 30),
        DownloadIconPacks(30, 40),
        DownloadDatabase(40, 60),
        UnpackAssets(60, 75),
        UnpackEventThemes(75, 80),
        UnpackIconPacks(80, 85),
        UnpackDatabase(85, 95),
        WriteEventRecord(95, 100),
        Finished(100, 100);

        private final int startPercent;
        private final int endPercent;

        CreateStage(int startPercent, int endPercent)
        {
            this.startPercent = startPercent;
            this.endPercent = endPercent;
        }

        @Override
        public int percentOfTotal(int value)
        {
            // Fraction of the overall bar this stage covers; for DownloadDatabase (40, 60) this is
            // 0.2.
            float percentRange = (endPercent - startPercent) / 100f;
            // Example for DownloadDatabase: value 50 gives round(10) + 40 = 50. Value 100 gives
            // 60, which is exactly UnpackAssets' start.
            int percentOfTotal = Math.round(value * percentRange) + startPercent;

            return percentOfTotal;
        }
    }

    /**
     * Stages used only by removeDownload, which reports just 0 at Initialize and 100 at Finished.
     */
    public enum RemoveStage implements IModuleStage
    {
        Initialize(0, 0),
        RemoveAssets(0, 100),
        Finished(100, 100);

        private final int startPercent;
        private final int endPercent;

        RemoveStage(int startPercent, int endPercent)
        {
            this.startPercent = startPercent;
            this.endPercent = endPercent;
        }

        @Override
        public int percentOfTotal(int value)
        {
            // RemoveAssets spans 0..100, so its range is 1.0 and a value passes through unchanged;
            // for example 37 stays 37.
            float percentRange = (endPercent - startPercent) / 100f;
            int percentOfTotal = Math.round(value * percentRange) + startPercent;

            return percentOfTotal;
        }
    }

    /**
     * Creates a task that downloads the event described by the given request.
     *
     * @param mRequest the download request with the event oid, encryption key and event JSON
     * @param callback notified when the download completes or fails
     */
    public EventDownloadTask(@NonNull EventDownloadRequest mRequest, EventDownloadCallback callback)
    {
        // eventOid and packageEncryptionKey are fields of EventMigrationTask. They are used here
        // for paths and cache keys and later by migrateEvent.
        super(mRequest.getEventOid(), mRequest.getPackageEncryptionKey());

        this.cancel = new AtomicBoolean(false);
        // Left null so that progress callbacks are ignored until prepareEvent sets the Initialize
        // stage.
        this.currentStage = null;

        this.isUserInitiated = mRequest.isUserInitiated();
        this.callback = callback;
        this.eventJSON = mRequest.getEventJSON();
        // The directory info URL becomes the sync URL that prepareEvent passes to syncEvent.
        this.eventSyncUrl = mRequest.getDirectoryInfoUrl();
    }

    @Override
    public void run()
    {
        // The boolean result is discarded; outcomes reach listeners only through the callback and
        // broadcasts.
        prepareEvent();
    }

    /**
     * Main operation to prepare an event to be used on the device.  This task is long-running and
     * should be done on a background thread.
     */
    @WorkerThread
    protected boolean prepareEvent()
    {
        // When offline, onTaskFailed only broadcasts a NetworkErrorException and skips the cache
        // and callback.
        if (!NetworkAvailabilityCheck.isOnline()) {
            onTaskFailed();
            return false;
        }

        // Set before the startup wait so that the stage is defined for any later progress or error
        // handling.
        currentStage = CreateStage.Initialize;
        // Startup work must finish before syncing. A timeout after three minutes or an
        // interruption aborts the download as a failure.
        if (!executeAppStartupTask()) {
            onTaskFailed();
            return false;
        }

        //sync event
        boolean published = eventJSON == null || eventJSON.optBoolean("published", true);
        // A null JSON or a missing "published" key counts as published. An unpublished event is
        // requested in preview mode, which only affects the built URL. retries = 1 allows at most
        // two requests, and only on timeouts.
        Event event = syncEvent(eventOid, !published, 1, eventSyncUrl);
        if (event == null) {
            onTaskFailed();
            return false;
        }

        // The synced record is saved before any download, so the key read below comes from the
        // stored model.
        event.save();

        //Always pull from the saved model so that encrypting and decrypting use the same key.
        packageEncryptionKey = event.getPackageEncryptionKey();

        // From here on, download URLs, the is_downloaded check and the flags all come from the
        // synced event's JSON, not from the request's JSON.
        eventJSON = event.toJSON();
        // A cancel or pause during sync ends the task with no broadcast or callback.
        if (cancel.get()) {
            return false;
        }

        // Marks the event as downloading in both the JSON and the cache. A JSONException is only
        // logged, and the download still goes on.
        try {
            eventJSON.put("flag", "downloading");
            EventCache.getInstance().addEventToCache(eventJSON, "downloading");
        } catch (JSONException e) {
            CCLogger.error(TAG, "prepareEvent", "Preparing event JSON failed due to JSONException", e);
        }

        // Sends the start broadcast, then reports 0 under Initialize. On a fresh task this maps to
        // 0, which equals previousPercentOfTotal, so no update is sent.
        processDidBeginTask(this);
        processDidUpdateToPercentComplete(0);

        //an already downloaded event only needs its database migrated
        boolean success = eventJSON.optBoolean("is_downloaded", false);
        if (!success) {
            // Short-circuits in order. Unpacking runs only if downloading succeeded and no cancel
            // arrived, and the record is written only if the database unpacked.
            success = downloadEvent(eventJSON) && !cancel.get()
                    && inflateEvent(event.getPackageEncryptionKey()) && writeEventInfoToDatabase();
        }

        // Both paths end here, so an already downloaded event also goes through migration.
        if (success) {
            // Perform single database operation here, to migrate database for application import.
            if (migrateEvent(eventOid) == EventDatabaseMigrationUtility.MigrationStatus.SUCCESS) {
                // Finished maps any value to 100, so the bar ends full only after migration
                // succeeds.
                currentStage = CreateStage.Finished;
                processDidUpdateToPercentComplete(100);
            } else
                success = false;
        }

        // When cancelled, this block is skipped. cancel() runs its own cleanup, while pause() does
        // not. The download helpers skip any archive that already sits at its final temp path.
        if (!cancel.get()) {
            // Cleanup runs before the callback and broadcast in both outcomes.
            cleanupTempDirectory();

            if (success) {
                onTaskCompleted();
            } else {
                onTaskFailed();
            }
        }

        return success;
    }

    /**
     * On Completion, set flags: downloaded and remove from flags
     */
    private void onTaskCompleted()
    {
        try {
            // is_downloaded = true rides along in the completion broadcast. The flag and cache
            // entry are dropped because the event is no longer in progress.
            eventJSON.put("is_downloaded", true);
        } catch (JSONException e) {
            CCLogger.warn(TAG, "processDidComplete: failed to mark event as downloaded.  e=" + e.getMessage());
        }
        eventJSON.remove("flag");
        EventCache.getInstance().removeEventFromCache(eventOid);

        if (callback != null) {
            callback.onDownloadCompleted(1, 0, eventOid, null, isUserInitiated);
        }
        // -1 means no progress extra, which makes broadcast log a warning.
        broadcast(DownloadReceiver.getCompleteAction("event"), -1, eventJSON);
    }

    /**
     * Upon failure, set flags: paused, or remove from flags
     */
    private void onTaskFailed()
    {
        int progress = 0;
        // Offline failures return right after the error broadcast, with progress 0 and the cache
        // and callback left untouched.
        if (!NetworkAvailabilityCheck.isOnline()) {
            broadcast(DownloadReceiver.getErrorAction("event"), progress, eventJSON,
                      new NetworkErrorException());
            return;
        } else if (eventJSON != null) {
            eventJSON.remove("flag");
            // Reuses any "progress" stored in the JSON, or -1 if it is absent. With -1 the error
            // broadcast carries no progress extra.
            progress = eventJSON.optInt("progress", -1);
            // Only a DownloadException recorded during the database download keeps the event
            // cached as pausedDownload so it can resume. Any other failure, including a null
            // exception, removes it from the cache.
            if (exception instanceof DownloadException) {
                try {
                    eventJSON.put("flag", "pausedDownload");
                    eventJSON.put("progress", progress);
                    EventCache.getInstance().addEventToCache(eventJSON, "pausedDownload");
                } catch (JSONException ignored) {
                    CCLogger.warn(TAG, "onTaskFailed",
                                  String.format("Error setting paused flag. EventDownloadTask: = %s, exception = %s.",
                                                eventOid, exception));
                }
            } else {
                EventCache.getInstance().removeEventFromCache(eventOid);
            }
            if (callback != null) {
                // Reached only when online and the JSON is non-null; a failure before sync with a
                // null JSON skips the callback.
                callback.
                         onDownloadFailed(1, 5, eventOid,
                                          exception, isUserInitiated);
            }
        }

        // exception may be null here; in that case the broadcast carries no exception extra.
        broadcast(DownloadReceiver.getErrorAction("event"), progress, eventJSON, exception);

    }

    /**
     * Sets the flag first so that a running downloader and prepareEvent's checks stop. It then
     * drops the cache entry, clears the saved downloaded state and cleans the temp directory. The
     * flag is an AtomicBoolean, so the change is visible to the worker thread.
     */
    public void cancel()
    {
        cancel.set(true);

        // Remove the event from the cache
        EventCache.getInstance().removeEventFromCache(eventOid);

        // Make sure isDownloaded is set to false; since files are deleted, the download can be
        //  considered to be started but not completed (or even initiated)
        Event event = SyncObject.findFirstByOid(Event.class, eventOid);
        // Saves only when the stored record still says downloaded; a missing record is ignored.
        if (event != null && event.isDownloaded()) {
            event.setIsDownloaded(false);
            event.save();
        }
        cleanupTempDirectory();
    }

    /**
     * Stops the task the same way as cancel(), but keeps the event cached as pausedDownload. It
     * does not touch files or the saved record. A JSONException is silently dropped.
     */
    public void pause()
    {
        cancel.set(true);
        if (eventJSON != null) {
            try {
                eventJSON.put("flag", "pausedDownload");
                EventCache.getInstance().addEventToCache(eventJSON, "pausedDownload");
            } catch (JSONException ignored) {
            }
        }

    }

    // Helpers / Utility Methods

    /**
     * Download the assets associated with an event to a temp directory in preparation for package inflation.  This
     * method is a BLOCKING DOWNLOAD.
     */
    private boolean downloadEvent(@NonNull JSONObject mJSONObject)
    {
        boolean success = true;

        // Each stage is set before its cancel check, so progress and errors from the following
        // download land in the right slice.
        currentStage = CreateStage.DownloadAssets;
        if (cancel.get()) {
            return false;
        }

        // Each helper blocks until its download ends. Errors here do not set exception, because
        // processDidError records only DownloadDatabase errors, so only cancel or a database error
        // fails this method.
        downloadEventAssets(eventOid, EventRelatedPathHelper.getAssetDownloadUrl(mJSONObject));

        currentStage = CreateStage.DownloadEventThemes;
        if (cancel.get()) {
            return false;
        }

        downloadEventThemes(eventOid, EventRelatedPathHelper.getAllEventThemesDownloadUrl(mJSONObject));

        currentStage = CreateStage.DownloadIconPacks;
        if (cancel.get()) {
            return false;
        }

        downloadIconPacks(eventOid, EventRelatedPathHelper.getAllIconPacksDownloadUrl(mJSONObject));

        currentStage = CreateStage.DownloadDatabase;
        if (cancel.get()) {
            return false;
        }

        // Reads the URL from "database_url". An empty value makes generateDownloader return null,
        // and the helper only logs an error.
        downloadEventDatabase(mJSONObject, mJSONObject.optString("database_url"));

        if (cancel.get() || exception != null) {
            success = false;
        }

        return success;
    }

    /**
     * Download and save the database; block until complete.  This method will return immediately if
     * the database export has already been downloaded.
     *
     * @param databaseExportUrl
     */
    private void downloadEventDatabase(@NonNull JSONObject mJSONObject, String databaseExportUrl)
    {
        // If the event is already downloaded and we're making sure it's unpacked, don't download it
        if (mJSONObject.optBoolean("is_downloaded")) {
            return;
        }

        String eventOid = mJSONObject.optString("oid");

        // The final archive path exists only after processDidComplete has renamed a finished
        // download into it, so its presence means an earlier run completed this file.
        File database = new File(EventRelatedPathHelper.getDatabaseArchiveTempPath(eventOid));

        // If the database hasn't been downloaded yet, download it.
        if (!database.exists()) {
            // Writes to the while-downloading path. The file moves to the final path only in
            // processDidComplete, so a half-finished file is never mistaken for a finished one.
            LargeFileDownloader downloader = generateDownloader(databaseExportUrl,
                                                                EventRelatedPathHelper.getDatabaseArchiveTempPathWhileDownloading(
                                                                        eventOid));
            if (downloader != null) {
                // This task receives the downloader's progress, error and completion
                // notifications.
                downloader.setDelegate(this);
                // Blocks the worker thread; the shared cancel flag was given to the downloader in
                // generateDownloader.
                downloader.downloadFile();
            } else {
                CCLogger.error(TAG, "downloadEvent: cannot download event without database remoteUrl.  eventOid=" +
                                                                                                        eventOid);
            }
        }
    }

    /**
     * Download and save the assets for an event; block until complete.  This method will return immediately
     * if the assets for the event have already been downloaded.
     *
     * @param eventOid
     * @param assetsDownloadUrl
     */
    private void downloadEventAssets(@NonNull String eventOid,
                                     String assetsDownloadUrl)
    {
        // Same pattern as the database download, but there is no is_downloaded check and a missing
        // URL is only a warning.
        File assets = new File(EventRelatedPathHelper.getAssetArchiveTempPath(eventOid));

        // If the assets haven't been downloaded yet, download them.
        if (!assets.exists()) {

            LargeFileDownloader downloader = generateDownloader(assetsDownloadUrl,
                                                                EventRelatedPathHelper.getAssetArchiveTempPathWhileDownloading(
                                                                        eventOid));
            if (downloader != null) {
                downloader.setDelegate(this);
                downloader.downloadFile();
            } else {
                CCLogger.warn(TAG, "downloadEvent: cannot download assets for event without asset url.  skipping.  eventOid=" +
                                                                                                               eventOid);
            }
        }
    }

    /**
     * Download and save the themes for an event; block until complete.  This method will return
     * immediately if the themes for the event have already been downloaded.
     *
     * @param eventOid
     * @param eventThemesDownloadUrl
     */
    private void downloadEventThemes(@NonNull String eventOid,
                                     String eventThemesDownloadUrl)
    {
        // An existing final themes archive means the themes were already fully downloaded, so the
        // download is skipped.
        File themes = new File(EventRelatedPathHelper.getAllEventThemesArchiveTempPath(eventOid));

        // If the themes haven't been downloaded yet, download them.
        if (!themes.exists()) {

            LargeFileDownloader downloader = generateDownloader(eventThemesDownloadUrl,
                                                                EventRelatedPathHelper.getAllEventThemesArchiveTempPathWhileDownloading(
                                                                        eventOid));
            if (downloader != null) {
                downloader.setDelegate(this);
                downloader.downloadFile();
            } else {
                CCLogger.warn(TAG, "downloadEvent: cannot download assets for event without event themes url.  skipping.  eventOid=" +
                                                                                                               eventOid);
            }
        }
    }

    /**
     * Same pattern for icon packs: download to the while-downloading path unless the final archive
     * already exists, and skip with a warning when the URL is empty.
     */
    private void downloadIconPacks(@NonNull String eventOid, String iconPacksDownloadUrl)
    {
        File iconPacks = new File(EventRelatedPathHelper.getAllIconPacksArchiveTempPath(eventOid));

        if (!iconPacks.exists()) {

            LargeFileDownloader downloader = generateDownloader(iconPacksDownloadUrl,
                                                                EventRelatedPathHelper.getAllIconPacksArchiveTempPathWhileDownloading(
                                                                        eventOid));
            if (downloader != null) {
                downloader.setDelegate(this);
                downloader.downloadFile();
            } else {
                CCLogger.warn(TAG, "downloadEvent: cannot download assets for event without event themes url.  skipping.  eventOid=" +
                                                                                                               eventOid);
            }
        }

    }

    /**
     * After download, inflate an event; i.e. unpack an event package and database archive.  This
     * method ASSUMES THE EVENT HAS BEEN DOWNLOADED and saved to a temp directory.
     *
     * @param packageEncryptionKey the key used to open the event database
     */
    protected boolean inflateEvent(@Nullable String packageEncryptionKey)
    {
        // Unzip the package
        unpackAssets();

        // Each unpack step sets its own stage, so unzip progress moves the bar through 60–75,
        // 75–80, 80–85 and then 85–95.
        unpackEventThemesGraphics();

        unpackIconPacksGraphics();

        // Only the database unzip decides the result. Failures to unpack assets, themes or icon
        // packs are only logged.
        boolean dbUnzipped = unpackDatabase();

        // Force the storage manager to reload the new database
        StorageManager.getInstance().forceReloadDatabase(
                new DBContext.EventDb(eventOid, packageEncryptionKey));

        // The database reload with this key happens even when the unzip failed, but the caller
        // sees false.
        return dbUnzipped;
    }

    /**
     * Create an Event record in the client database.
     */
    protected boolean writeEventInfoToDatabase()
    {
        // Make sure there is something to write to the database
        if (eventOid == null || eventJSON == null) {
            // The caller then gets false and no progress is reported.
            return false;
        }

        // Progress 0 here maps to 95 overall, and the closing 100 maps to 100.
        currentStage = CreateStage.WriteEventRecord;
        processDidUpdateToPercentComplete(0);

        boolean result = false;
        String eventSecret = null;

        // Delete any existing event, get event secret if already exist
        Event existEvent = SyncObject.findFirstByOid(Event.class, eventOid);
        // Any existing record is deleted so the record built from eventJSON replaces it, but its
        // event secret is carried over.
        if (existEvent != null) {
            eventSecret = existEvent.getEventSecret();
            existEvent.delete();
        }

        // Create event and save to db
        try {
            Event event = Event.fromJSON(eventJSON);

            //If the event is downloaded it is reasonable to assume that the event files were
            // successfully unpacked.
            event.setIsDownloaded(true);

            // Stores the carried-over secret, which is null when there was no earlier record.
            event.setEventSecret(eventSecret);
            event.save();
            result = true;
        } catch (Exception e) {
            // Any exception from building or saving the record leaves result false, so
            // prepareEvent reports failure.
            CCLogger.error(TAG, "writeEventInfoToDatabase:", "failed to save event to database", e);
        }

        processDidUpdateToPercentComplete(100);

        return result;
    }

    /**
     * Unpack a package into the asset folder.
     */
    private void unpackAssets()
    {
        // Set before the unzip because FileManager reports progress through this delegate.
        currentStage = CreateStage.UnpackAssets;
        String assetArchivePath = EventRelatedPathHelper.getAssetArchiveTempPath(eventOid);
        // Assets unzip into the shared asset folder; moveThemeJsonToEventPath then copies
        // theme.json into the event's own folder.
        String unpackedTempPath = FileManager.getAssetAbsolutePath();

        // Success requires that the archive exists and that the unzip returns a non-null result.
        if (new File(assetArchivePath).
                                              exists() &&
            FileManager.getInstance().unzipZipArchiveFromPathToPath(assetArchivePath, unpackedTempPath, true,
                                                                    this) !=
            null) {
            /*
             * Success
             */
            if (!moveThemeJsonToEventPath()) {
                // A failed theme.json copy is only logged and does not fail the unpack.
                CCLogger.warn(TAG, "inflateEvent: failed to move theme data to event file path.");
            }

        } else {
            CCLogger.warn(TAG, "inflateEvent", String.format("failed to unpack assets archive for %s.", eventOid));
        }

        // The archive is deleted whether or not the unzip worked. A later run finds no final
        // archive and downloads it again.
        File assetArchiveFile = new File(assetArchivePath);
        if (assetArchiveFile.exists()) {
            assetArchiveFile.delete();
        }
    }

    /**
     * Copies theme.json from the shared asset folder into the event's asset folder. It returns
     * true only when the copy reports a positive value, and an IOException gives false.
     */
    private boolean moveThemeJsonToEventPath()
    {
        boolean result = false;
        File src = new File(FileManager.getAssetAbsolutePath(), "theme.json");
        File dest = new File(FileManager.getEventAssetAbsolutePath(eventOid), "theme.json");

        try {
            if (FileManager.copy(src, dest) > 0) {
                result = true;
            }
        } catch (IOException ignored) {
        }

        return result;
    }

    private void unpackEventThemesGraphics()
    {
        currentStage = CreateStage.UnpackEventThemes;
        String themesArchivePath = EventRelatedPathHelper.getAllEventThemesArchiveTempPath(eventOid);
        // The destination comes from eventJSON, while the archive path comes from eventOid.
        String unpackedTempPath = EventRelatedPathHelper.getAllEventThemesAbsolutePath(eventJSON);

        if (new File(themesArchivePath).
                                               exists() &&
            FileManager.getInstance().unzipZipArchiveFromPathToPath(themesArchivePath, unpackedTempPath, true,
                                                                    this) !=
            null) {
            /*
             * Success
             */

        } else {
            CCLogger.warn(TAG, "inflateEvent", String.format("failed to unpack event themes archive for %s.", eventOid));
        }

        // Removed in every case, so a failed unzip leads to a fresh download on the next attempt.
        File themesArchiveFile = new File(themesArchivePath);
        if (themesArchiveFile.exists()) {
            themesArchiveFile.delete();
        }
    }

    private void unpackIconPacksGraphics()
    {
        currentStage = CreateStage.UnpackIconPacks;
        String iconPacksArchivePath = EventRelatedPathHelper.getAllIconPacksArchiveTempPath(eventOid);
        // Like the themes step, the destination is derived from eventJSON.
        String unpackedTempPath = EventRelatedPathHelper.getAllIconPacksAbsolutePath(eventJSON);

        if (new File(iconPacksArchivePath).
                                                 exists() &&
            FileManager.getInstance().unzipZipArchiveFromPathToPath(iconPacksArchivePath, unpackedTempPath, true,
                                                                    this) !=
            null) {
            /*
             * Success
             */

        } else {
            CCLogger.warn(TAG, "inflateEvent", String.format("failed to unpack icon packs archive for %s.", eventOid));
        }

        // The icon pack archive is deleted whether or not it unpacked.
        File iconPacksArchiveFile = new File(iconPacksArchivePath);
        if (iconPacksArchiveFile.exists()) {
            iconPacksArchiveFile.delete();
        }
    }

    /**
     * Unpack a package's database archive into the event's database folder.
     */
    private boolean unpackDatabase()
    {
        // Only a non-null result from the named-target unzip makes this true; the file name comes
        // from EventRelatedPathHelper.
        boolean success = false;
        currentStage = CreateStage.UnpackDatabase;
        String databaseArchivePath = EventRelatedPathHelper.getDatabaseArchiveTempPath(eventOid);
        String databaseTargetPath = EventRelatedPathHelper.getDatabaseDestinationFolder(eventOid);

        if (FileManager.getInstance().
                                             unzipZipArchiveFromPathToPathWithTargetFilename(databaseArchivePath,
                                                                                             databaseTargetPath,
                                                                                             EventRelatedPathHelper.getDatabaseDestinationFilename(
                                                                                                     eventOid), true,
                                                                                             this) ==
            null) {
            CCLogger.warn(TAG, "inflateEvent", String.format("failed to unpack database for %s.", eventOid));

            // Get rid of the database archive if it was successfully downloaded
            File databaseArchiveFile = new File(databaseArchivePath);
            // On failure the archive is deleted, so a retry downloads the database again instead
            // of reusing a possibly bad file.
            if (databaseArchiveFile.exists()) {
                databaseArchiveFile.delete();
            }
        } else {
            //Clean up
            new File(databaseArchivePath).delete();
            // The archive was already deleted in the line above after the successful unzip.
            success = true;
        }
        return success;
    }

    /**
     * Returns true when no startup work is needed or when it finishes within three minutes. It
     * returns false on timeout or interruption, and the receiver is always unregistered in
     * finally.
     */
    boolean executeAppStartupTask()
    {
        boolean finished = true;
        // Run the startup task first if needed and wait for it to finish
        if (StartupService.startupTaskNeeded()) {
            final CountDownLatch countDownLatch = new CountDownLatch(1);

            // Registered before enqueueing the work, so a finish broadcast sent quickly cannot be
            // missed.
            registerLocalBroadcastReceiver(countDownLatch);
            StartupService.enqueueWork(ApplicationDelegate.getContext(),
                                       new Intent(ApplicationDelegate.getContext(), StartupService.class));

            try {
                final long startupTaskTimeout = 3L;
                // await returns false when the timeout passes before countDown is called.
                finished = countDownLatch.await(startupTaskTimeout, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                finished = false;
            } finally {
                unregisterLocalBroadcastReceiver();
            }
        }

        return finished;
    }

    private void registerLocalBroadcastReceiver(final CountDownLatch countDownLatch)
    {
        receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // The latch count is 1, so the first matching broadcast releases the waiter and
                // later ones have no effect.
                countDownLatch.countDown();
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        // The receiver listens only for this action, which is sent through LocalBroadcastManager.
        intentFilter.addAction("com.pelnenix.SPLASH_TASK_FINISHED");
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).
                                                                                   registerReceiver(receiver,
                                                                                                    intentFilter);
    }

    private void unregisterLocalBroadcastReceiver()
    {
        // The null check keeps a second call harmless, and clearing the field afterwards allows
        // that.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).
                                                                                       unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * Sync event with server
     *
     * @param retries - number of times to retry on timeout exception
     */
    @WorkerThread
    protected Event syncEvent(String eventOid, boolean preview, int retries, String syncPath)
    {
        String url = null;
        String eventSecret = null;

        // With a sync path, every query parameter except event_secret is copied onto a query-free
        // copy of the URL, and the secret is kept aside. For example, "?a=1&event_secret=s"
        // becomes "?a=1", with eventSecret set to "s".
        if (!TextUtils.isEmpty(syncPath)) {
            Uri syncUri = Uri.parse(syncPath);
            Uri.Builder uriBuilder = Uri.parse(syncPath).buildUpon().clearQuery();
            Set<String> parameterNames = syncUri.getQueryParameterNames();

            for (String param : parameterNames) {
                // getQueryParameter returns the first value, so a repeated parameter is sent once,
                // with its first value.
                String value = syncUri.getQueryParameter(param);
                if ("event_secret".equals(param))
                    eventSecret = value;
                else
                    uriBuilder.appendQueryParameter(param, value);

            }

            url = uriBuilder.toString();
        } else {
            // Without a sync path, the URL is the event details endpoint with the oid appended,
            // and preview is added only for unpublished events.
            CompassUriBuilder uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.EVENT_DETAILS_V2);
            uriBuilder.appendPath(eventOid);

            if (preview) {
                uriBuilder.appendQueryParameter("preview", "preview");
            }

            url = uriBuilder.toString();
        }

        HttpRequest httpRequest = CompassHttpClient.getInstance().get(url, null, null);
        Map<String, String> headers = httpRequest.headers();
        // Null headers throw a NullPointerException, which nothing in prepareEvent catches.
        Objects.requireNonNull(headers, "Headers are required to call this endpoint");
        // An event-specific access token is added only when the client has not already set one.
        if (!headers.containsKey("Access-Token")) {
            Map<String, String> requestHeaders = httpRequest.headers();
            Objects.requireNonNull(requestHeaders, "Headers are required to call this endpoint");
            requestHeaders.put("Access-Token", User.getInstance().getAccessTokenForEvent(eventOid));
        }
        // Blocks until the server answers; this is why syncEvent is marked as worker-thread only.
        HttpResult syncResult = httpRequest.
                                                    waitForResponse();

        if (syncResult instanceof JsonHttpResult) {
            JsonHttpResult jSyncResult = (JsonHttpResult) syncResult;

            JSONObject eventJSON = jSyncResult.json;
            if (eventJSON != null) {
                // The event sits under the "event" key; a missing key or an unparsable event falls
                // through to the failure path.
                Event event = Event.fromJSON(eventJSON.optJSONObject("event"));
                if (event != null) {

                    // A secret taken from the sync URL overrides whatever the server returned.
                    if (!TextUtils.isEmpty(eventSecret))
                        event.setEventSecret(eventSecret);

                    event.setUpdatedBy("S");
                    return event;
                }
            }
        } else if (syncResult instanceof ErrorHttpResult) {
            ErrorHttpResult errorHttpResult = (ErrorHttpResult) syncResult;

            if (errorHttpResult.error != null) {
                // Only request timeouts are retried, each time with one fewer retry. With retries
                // = 1 there are two attempts, and any other error returns null immediately.
                if (errorHttpResult.error.getStatusCode() == HubError.HubErrorCode.NETWORK_REQUEST_TIMEOUT) {
                    if (retries > 0) {
                        // Retry on connection timeout
                        CCLogger.warn(TAG, "syncEvent", "Sync failed due to TimeoutException, retrying");
                        return syncEvent(eventOid, preview, retries - 1, syncPath);
                    }
                }
            }
        }

        // If we make it here, event sync failed!
        CCLogger.error(TAG, "syncEvent", "Sync failed - no event object returned");
        return null;
    }

    /**
     * Generate a file downloader to download a large file from remoteUrl to localPath.  The caller should
     * use the ILongRunningProcessDelegate notifications to find out when file has completed downloading.
     *
     * @param remoteUrl
     * @param localPath
     */
    @Nullable
    LargeFileDownloader generateDownloader(String remoteUrl, String localPath)
    {
        // A null result tells the download helpers to log and skip that file.
        if ((TextUtils.isEmpty(remoteUrl)) || (TextUtils.isEmpty(localPath))) {
            return null;
        }

        // Passing the shared flag lets cancel() and pause() stop this download from another
        // thread.
        return new LargeFileDownloader(remoteUrl, localPath, cancel);
    }


    /**
     * Move file that represents a downloaded set of assets from its 'while downloading' path to
     * its complete path.  This makes both the "download complete" and "extract complete" code
     * look for the same file.
     *
     * @param largeFileDownloader
     */
    private void moveDownloadFileToCompleted(LargeFileDownloader largeFileDownloader)
    {
        // Maps the downloader's local path to its final path by comparing it with the four
        // while-downloading paths. A null downloader, a null path or an unknown path does nothing.
        if (largeFileDownloader == null) {
            return;
        }

        // Get the temporary path for the downloaded file
        String pathWhileDownloading = largeFileDownloader.getPathLocal();
        if (pathWhileDownloading == null) {
            return;
        }

        // Match temporary path to one of the possibilities and get the "destination" path
        String pathDownloaded;
        if (pathWhileDownloading.equals(EventRelatedPathHelper.getDatabaseArchiveTempPathWhileDownloading(eventOid))) {
            pathDownloaded = EventRelatedPathHelper.getDatabaseArchiveTempPath(eventOid);
        } else if (pathWhileDownloading.equals(EventRelatedPathHelper.getAssetArchiveTempPathWhileDownloading(
                eventOid))) {
            pathDownloaded = EventRelatedPathHelper.getAssetArchiveTempPath(eventOid);
        } else if (pathWhileDownloading.equals(EventRelatedPathHelper.getAllEventThemesArchiveTempPathWhileDownloading(
                eventOid))) {
            pathDownloaded = EventRelatedPathHelper.getAllEventThemesArchiveTempPath(eventOid);
        } else if (pathWhileDownloading.equals(EventRelatedPathHelper.getAllIconPacksArchiveTempPathWhileDownloading(
                eventOid))) {
            pathDownloaded = EventRelatedPathHelper.getAllIconPacksArchiveTempPath(eventOid);
        } else {
            return;
        }

        if (pathDownloaded == null) {
            return;
        }

        // Move the downloaded file to the destination, replacing any existing file
        File fileWhileDownloading = new File(pathWhileDownloading);
        File fileDownloaded = new File(pathDownloaded);

        // Runs only if a file was written. Any stale final file is deleted first so that the
        // rename puts the new one in its place.
        if (fileWhileDownloading.exists()) {
            if (fileDownloaded.exists()) {
                //  Remove the previously downloaded file.
                fileDownloaded.delete();
            }
            fileWhileDownloading.renameTo(fileDownloaded);
        }
    }

    /**
     * Cleanup downloaded files.
     */
    private void removeDownload()
    {

        // Called from processDidError. It switches to RemoveStage, so its 0 and 100 updates are
        // broadcast as removal progress. The start broadcast is sent again.
        processDidBeginTask(this);
        currentStage = RemoveStage.Initialize;
        processDidUpdateToPercentComplete(0);

        String eventFolderPath = EventRelatedPathHelper.getEventFolder(eventOid);

        File corFolder = new File(eventFolderPath);

        currentStage = RemoveStage.RemoveAssets;
        // Deletes the event's whole folder, including the unpacked assets.
        FileManager.getInstance().deleteDirectory(corFolder);

        // The database folder is deleted only when the helper returns a path for it.
        if ((EventRelatedPathHelper.getDatabaseDestinationFolder(eventOid)) != null) {
            File dbFolder = new File(EventRelatedPathHelper.getDatabaseDestinationFolder(eventOid));
            FileManager.getInstance().deleteDirectory(dbFolder);
        }

        // Temp archives are removed as well, so the next attempt downloads everything again.
        cleanupTempDirectory();
        currentStage = RemoveStage.Finished;
        processDidUpdateToPercentComplete(100);

    }

    protected void broadcast(String action, int percentage, JSONObject event)
    {
        // Delegates with a null exception, so no exception extra is added.
        broadcast(action, percentage, event, null);
    }

    protected void broadcast(String action, int percentage, JSONObject eventJSON, Exception e)
    {
        Intent broadcast = new Intent(action);
        // -1 is the no-progress sentinel: the extra is left out and a warning is logged.
        if (percentage != -1) {
            broadcast.putExtra("progress", percentage);
        } else {
            CCLogger.warn(TAG, "broadcast", "progress not specified for action=" + action);
        }
        // The oid is attached to every broadcast, so receivers can tell which event it belongs to.
        broadcast.putExtra("EventDownloadService.Extra.EventOid", eventOid);

        if (eventJSON != null) {
            // The JSON is sent as a string, because Intent extras cannot carry a JSONObject
            // directly.
            broadcast.putExtra("downloadJSONObject", JSONObjectInstrumentation.toString(eventJSON));
        }

        if (e != null) {
            broadcast.putExtra("exception", e);
        }

        // Broadcasts are sent only while the app is in the foreground; otherwise they are dropped
        // with no record.
        if (ApplicationDelegate.isForegrounded()) {
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(broadcast);
        }
    }

    /********************************************************************************************
     * ILongRunningProcessDelegate
     ********************************************************************************************/

    private void processDidBeginTask(Object task)
    {
        // Both prepareEvent and removeDownload pass this task, so each of their calls sends a
        // start broadcast with no progress.
        if (task instanceof EventDownloadTask) {
            broadcast(DownloadReceiver.getStartAction("event"),
                      -1, eventJSON);
        }
    }

    @Override
    public void processDidError(String message, Exception e)
    {
        // Errors are recorded only during the database download, so errors in the other downloads
        // never reach onTaskFailed's paused-versus-removed choice.
        if (currentStage != null && currentStage == CreateStage.DownloadDatabase) {
            exception = e;
        }

        // A "download stopped" message while the cancel flag is set is an expected stop. Any other
        // error deletes the event's files through removeDownload.
        if ("download stopped".equals(message) && cancel.get()) {
            CCLogger.warn(TAG, "processDidError", "task was canceled/paused.");
        } else {
            CCLogger.error(TAG, "processDidError",
                           String.format("Error at stage = %s. %s. Removing event files", currentStage, message));
            removeDownload();
        }
    }

    @Override
    public void processDidUpdateToPercentComplete(int percentage)
    {
        // Maps the stage-local value to the overall percent; while currentStage is null, every
        // update is dropped.
        if (currentStage != null) {
            int convertedPercent = currentStage.
                                                percentOfTotal(percentage);

            // Sends only when the overall percent changes. Under DownloadAssets, value 2 maps to
            // round(0.4) = 0 and value 3 maps to round(0.6) = 1, so about 21 updates cover the
            // whole stage.
            if (convertedPercent != previousPercentOfTotal) {
                previousPercentOfTotal = convertedPercent;
                broadcast(DownloadReceiver.getUpdateAction("event"), previousPercentOfTotal,
                          eventJSON);
            }
        }
    }

    @Override
    public void processDidComplete(Object userInfo)
    {
        // Only downloader completions are handled, by moving the file to its final path; any other
        // userInfo is ignored.
        if (userInfo instanceof LargeFileDownloader) {
            moveDownloadFileToCompleted((LargeFileDownloader) userInfo);
        }
    }

    /**
     * Each stage maps its own 0–100 progress into its slice of the overall 0–100 percent.
     */
    public interface IModuleStage
    {
        int percentOfTotal(int value);
    }
}
