package com.pelnenix.bearing.client.eventdirectory.event.download;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

/**
 * Progress of an event download or big sync.
 * {@code downloadType}: 1 = prepare (download), 2 = big sync.
 */
public interface EventDownloadCallback {
    /**
     * @param preparingEventStage the stage reached (2 = downloading, 3 = unpacking, 4 = migrating)
     */
    void onDownloadProgressUpdate(int downloadType, int preparingEventStage, @NonNull String eventOid);

    /**
     * @param status            0 on success
     * @param updateActivities  names of the screens to refresh
     * @param isUserInitiated   the user asked for this download
     */
    void onDownloadCompleted(int downloadType, int status, @NonNull String eventOid,
                             ArrayList<String> updateActivities, boolean isUserInitiated);

    /**
     * @param failureLevel how far the task got before it failed
     */
    void onDownloadFailed(int downloadType, int failureLevel, @NonNull String eventOid, @Nullable Exception e,
                          boolean isUserInitiated);
}
