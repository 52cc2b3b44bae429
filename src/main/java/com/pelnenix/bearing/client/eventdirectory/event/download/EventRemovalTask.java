/*
 * Closes an event's database, then deletes its database folder, asset folder and temporary
 * download folder in that order, and finally drops the event from the event cache. It is meant for
 * a worker thread because of the file work.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.pelnenix.bearing.client.eventdirectory.event.cache.EventCache;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;

import java.io.File;

/**
 * Removes what a download put on the device for one event: its open database, its database
 * folder, its asset folder (themes, icon packs), its temporary archives and its entry in the
 * download cache. The event's row in the app database is left to the caller.
 */
public class EventRemovalTask {
    private static final String TAG = EventRemovalTask.class.getSimpleName();

    @NonNull
    private final String eventOid;

    public EventRemovalTask(@NonNull String eventOid) {
        this.eventOid = eventOid;
    }

    @WorkerThread
    public void removeEvent() {
        // An empty oid stops here, before any path is built from it.
        if (eventOid.isEmpty()) {
            return;
        }
        try {
            // Closed first so the database files are not deleted while open; a failed close is
            // logged and the deletion goes on.
            StorageManager.getInstance().closeEventDatabase(eventOid);
        } catch (RuntimeException e) {
            CCLogger.warn(TAG, "removeEvent", "Could not close the database of " + eventOid + ": " + e.getMessage());
        }
        String databaseFolder = EventRelatedPathHelper.getDatabaseDestinationFolder(eventOid);
        if (databaseFolder != null) {
            EventMigrationTask.deleteRecursively(new File(databaseFolder));
        }
        EventMigrationTask.deleteRecursively(new File(EventRelatedPathHelper.getEventFolder(eventOid)));
        // getTempFolder recreates the folder if it is absent, just before it is deleted again.
        EventMigrationTask.deleteRecursively(new File(EventRelatedPathHelper.getTempFolder(eventOid)));
        EventCache.getInstance().removeEventFromCache(eventOid);
    }
}
