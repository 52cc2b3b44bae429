/*
 * Lists the actions a detail screen can sync and maps BOOKMARK, RATING and SCHEDULE to fixed
 * sync-key strings through getSyncKey; the other five constants map to null.
 */
package com.pelnenix.bearing.client.eventguide.detail;

import androidx.annotation.Nullable;

public enum SyncableAction {
    BOOKMARK(true),
    RATING(true),
    SCHEDULE(false),
    APPOINTMENT(false),
    SHARE_CONTACT(false),
    EXPORT(false),
    NOTE(false),
    LIKE(false);

    SyncableAction(boolean hasKey) {
    }

    /**
     * Only the three listed cases assign a key; every other constant skips the switch body and
     * returns null.
     */
    @Nullable
    public String getSyncKey() {
        String syncKey = null;
        switch (this) {
            case BOOKMARK:
                syncKey = "loginToSyncBookmarks";
                break;
            case RATING:
                syncKey = "loginToSyncRatings";
                break;
            case SCHEDULE:
                syncKey = "loginToSyncSchedule";
                break;
        }

        return syncKey;
    }
}
