package com.pelnenix.bearing.client.eventguide.sync;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.sync.downsync.AttendeeSync;

/**
 * Handles the functionality associated with syncing as a {@link JobIntentService}.
 */
public class AttendeeSyncService extends JobIntentService {

    /**
     * Enqueue the work to sync the attendee table
     *
     * @param context
     */
    public static void enqueueWork(Context context) {
        Intent intent = new Intent(context, AttendeeSyncService.class);
        // The job id must stay the same for every enqueue of this service.
        enqueueWork(context, AttendeeSyncService.class, R.id.attendee_sync_service_job, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        syncAttendees();
    }

    /**
     * Runs the attendee sync. An interruption is ignored.
     */
    protected void syncAttendees() {
        // An interrupted sync just ends this piece of work; it is not retried here.
        AttendeeSync attendeeSync = new AttendeeSync();
        try {
            attendeeSync.sync();
        } catch (InterruptedException ignored) {
        }
    }
}
