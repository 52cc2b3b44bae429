/*
 * Holds the event oid and package key that a download or sync task works with, and gives the task
 * two steps: migrating an event database with that key, and deleting the event's temporary
 * download folder. deleteRecursively is also used by EventRemovalTask to clear whole event
 * folders.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.db.EventDatabaseMigrationUtility;
import com.pelnenix.util.CCLogger;

import java.io.File;

/**
 * Base of the tasks that put an event database in place (download, big sync): runs the database
 * migrations and removes the task's temporary files.
 */
public abstract class EventMigrationTask {
    private static final String TAG = EventMigrationTask.class.getSimpleName();

    protected String eventOid;
    @Nullable
    protected String packageEncryptionKey;

    protected EventMigrationTask(String eventOid, @Nullable String packageEncryptionKey) {
        this.eventOid = eventOid;
        this.packageEncryptionKey = packageEncryptionKey;
    }

    /**
     * Runs the migration scripts the event database still needs.
     */
    protected EventDatabaseMigrationUtility.MigrationStatus migrateEvent(@NonNull String oid) {
        // The oid comes from the argument but the key always comes from the field, so both must
        // belong to the same event.
        EventDatabaseMigrationUtility.MigrationStatus status =
                EventDatabaseMigrationUtility.migrate(ApplicationDelegate.getContext(), oid, packageEncryptionKey);
        // Any other status is logged and returned; the caller decides whether to go on.
        if (status != EventDatabaseMigrationUtility.MigrationStatus.SUCCESS) {
            CCLogger.warn(TAG, "migrateEvent", "Migration of " + oid + " ended with " + status);
        }
        return status;
    }

    /**
     * Deletes the temporary download folder of the task's event (archives, partial downloads).
     */
    protected void cleanupTempDirectory() {
        if (eventOid == null) {
            return;
        }
        // getTempFolder creates the folder if it is missing, so a cleanup may create the folder
        // and then delete it.
        deleteRecursively(new File(EventRelatedPathHelper.getTempFolder(eventOid)));
    }

    static void deleteRecursively(@Nullable File file) {
        if (file == null || !file.exists()) {
            return;
        }
        // Children go first because File.delete removes only empty directories; listFiles gives
        // null for a plain file.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        if (!file.delete()) {
            CCLogger.warn(TAG, "Could not delete " + file.getAbsolutePath());
        }
    }
}
