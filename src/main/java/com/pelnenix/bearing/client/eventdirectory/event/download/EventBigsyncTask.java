/*
 * Downloads a zipped event database, unzips it into the app cache directory, moves it into the
 * event database location and migrates it, reporting to the callback as it goes. It runs on its
 * own thread, and run() simply calls bigSyncEvent(). Every report uses download type 2. Progress
 * stages 2, 3 and 4 are sent, completion carries status 0 and the single entry "activities", and
 * any failure carries level 5. Each failure path and the success path finish by deleting cache
 * files that match the selected event.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.DataMigrationManager;
import com.pelnenix.bearing.client.util.db.DatabaseHelper;
import com.pelnenix.bearing.client.util.db.EventDatabaseMigrationUtility;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.net.LargeFileDownloader;
import com.pelnenix.util.StringUtility;

import java.io.File;
import java.util.ArrayList;

/**
 * Downloads an event database and migrates it in place (big sync).
 *
 */
public class EventBigsyncTask extends EventMigrationTask implements Runnable {

    /**
     * Source of the zip archive, taken from the request; it is fixed for the life of the task.
     */
    private final String databaseUrl;

    /**
     * May be null; every report in this class checks for null before calling it.
     */
    private final EventDownloadCallback callback;

    /**
     * Carried unchanged into the completion and failure reports.
     */
    private final boolean isUserInitiated;

    public EventBigsyncTask(@NonNull EventDownloadRequest request,
                            EventDownloadCallback callback) {
        // The superclass receives the event oid and the package encryption key; the migration step
        // later works on this eventOid.
        super(request.getEventOid(), request.getPackageEncryptionKey());
        this.databaseUrl = request.getDatabaseUrl();
        this.callback = callback;
        this.isUserInitiated = request.isUserInitiated();
    }

    @Override
    public void run() {
        bigSyncEvent();
    }

    private void bigSyncEvent() {
        Event event = SyncObject.findFirstByOid(Event.class, eventOid);
        // With no local record of the event, the task fails before any download starts, and the
        // failure path still clears temp files.
        if (event == null) {
            sendDownloadFailedMessageAndCleanupTempFolder(null);
            return;
        }

        if (callback != null) {
            // Progress stages 2 and 3 as the download and unzip steps begin; 4 once the new database
            // is in place, which the sync client takes as the big sync's success.
            callback.onDownloadProgressUpdate(2, 2, eventOid);
        }

        String zipFileName = "db-" + eventOid + ".zip";
        // The archive is written to the app cache directory as "db-<oid>.zip", so its path
        // contains the event oid.
        File zipFile = new File(ApplicationDelegate.getContext().getCacheDir(), zipFileName);
        LargeFileDownloader downloader = new LargeFileDownloader(databaseUrl, zipFile.getAbsolutePath());
        String cachePath = downloader.downloadFile();
        // TextUtils.isEmpty treats both null and "" as a failed download.
        if (TextUtils.isEmpty(cachePath)) {
            sendDownloadFailedMessageAndCleanupTempFolder(null);
            return;
        }
        if (callback != null) {
            callback.onDownloadProgressUpdate(2, 3, eventOid);
        }

        String eventDbFileName = StorageManager.getEventDBName(eventOid);
        Context context = ApplicationDelegate.getContext();
        // cachePath now holds the unzip result instead of the download path.
        // copyDatabaseForBigSync joins it onto the cache directory path, so the two must agree.
        cachePath = FileManager.getInstance()
                .unzipZipArchiveFromPathToPathWithTargetFilename(zipFile.getAbsolutePath(),
                        context.getCacheDir().getAbsolutePath(), eventDbFileName);
        if (TextUtils.isEmpty(cachePath)) {
            sendDownloadFailedMessageAndCleanupTempFolder(null);
            return;
        }

        // database is in a temp path at this point.  now copy over to databases folder.
        boolean isCopied = copyDatabaseForBigSync(cachePath);
        if (isCopied) {
            if (callback != null) {
                callback.onDownloadProgressUpdate(2, 4, eventOid);
            }
            // Temp files are removed before the completion callback, so listeners see the cache
            // already cleared.
            cleanupTempFolder();
            ArrayList<String> completedActivities = new ArrayList<>();
            completedActivities.add("activities");
            if (callback != null) {
                callback.onDownloadCompleted(2, 0, eventOid, completedActivities, isUserInitiated);
            }
        } else {
            //cleanup whatever was downloaded
            sendDownloadFailedMessageAndCleanupTempFolder(null);
        }
    }

    /**
     * Steps run in a fixed order: save user data, move the file, force-reload the event database,
     * migrate, restore user data, then broadcast. It returns true only when both the move and the
     * migration succeed. A null path returns false before anything is saved. Every other path
     * restores user data and broadcasts, whether or not it succeeded.
     */
    protected boolean copyDatabaseForBigSync(String cachePath) {
        if (cachePath == null) {
            return false;
        }
        boolean isSuccess = false;
        // User data is saved before the database file is replaced; restoreUserData below puts it
        // back after migration.
        DataMigrationManager.getInstance().saveUserData(DBContext.DBContextType.EVENT);
        String eventDbDownloadPath = StringUtility.stringByAddingPathComponent(ApplicationDelegate.getContext().getCacheDir().getAbsolutePath(), cachePath);
        boolean eventDbCopied = FileManager.getInstance()
                .moveFileSafely(eventDbDownloadPath,
                        DatabaseHelper.getEventDBFullPathForOid(eventOid));
        // force switch into event db
        StorageManager.getInstance().forceReloadDatabase(new com.pelnenix.bearing.client.util.db.DBContext.EventDb(eventOid));
        // Migration runs on the reloaded database even if the move reported failure; the result is
        // combined with eventDbCopied below.
        EventDatabaseMigrationUtility.MigrationStatus migrationStatus = migrateEvent(eventOid);
        boolean isMigrated = migrationStatus == EventDatabaseMigrationUtility.MigrationStatus.SUCCESS;
        if (isMigrated && eventDbCopied) {
            isSuccess = true;
        }
        DataMigrationManager.getInstance().restoreUserData();

        // notify observers that database migrated
        Intent intent = new Intent("com.pelnenix.didMigrateDb");
        // The broadcast carries the event oid and is sent on success and on failure alike.
        intent.putExtra("oid", eventOid);
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
        return isSuccess;
    }

    /**
     * The exception is always null at the call sites in this class.
     */
    private void sendDownloadFailedMessageAndCleanupTempFolder(@Nullable Exception e) {
        if (callback != null) {
            callback.onDownloadFailed(2, 5, eventOid, e, isUserInitiated);
        }
        cleanupTempFolder();
    }

    /**
     * Deletes every file directly in the cache directory whose absolute path contains the oid from
     * Event.getSelectedEventOid(), not this task's eventOid. If no event is selected, nothing is
     * deleted.
     */
    protected void cleanupTempFolder() {
        // find temp files of the selected event to cleanup:
        Context context = ApplicationDelegate.getContext();
        File cacheDir = context.getCacheDir();
        if (cacheDir != null && cacheDir.exists()) {
            String selectedEventOid = Event.getSelectedEventOid();
            if (selectedEventOid == null) {
                return;
            }
            File[] files = cacheDir.listFiles();
            for (File file : files) {
                String absolutePath = file.getAbsolutePath();
                if (absolutePath.contains(selectedEventOid)) {
                    file.delete();
                }
            }
        }
    }

}
