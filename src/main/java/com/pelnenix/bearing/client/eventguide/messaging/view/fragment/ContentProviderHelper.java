/*
 * Caches a Bundle with the full name and avatar URL for each person in the open conversation,
 * keyed by messaging id and read from the local attendee store. loadChannelInfo gathers
 * SendMessageFragment's recipient ids plus the current user's oid, queries attendees by
 * messaging_id and fills a shared concurrent map. getAttendeeInfo exposes that same map to
 * readers. Entries are only added or replaced here, so people from earlier conversations stay in
 * it.
 */
package com.pelnenix.bearing.client.eventguide.messaging.view.fragment;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Looks up, in the attendee list, the people of the open conversation (SendMessageFragment's
 * recipients and the current user) and keeps their name and avatar by messaging id for the
 * message rows ("attendee_full_name", "attendee_avatar_image_url").
 */
final class ContentProviderHelper {

    static final String KEY_FULL_NAME = "attendee_full_name";
    static final String KEY_AVATAR_URL = "attendee_avatar_image_url";

    /**
     * ConcurrentHashMap lets the worker thread fill it while other threads read it without
     * locking; a repeated messaging id replaces the earlier Bundle.
     */
    private static final Map<String, Bundle> attendeeInfo = new ConcurrentHashMap<>();

    private ContentProviderHelper() {
    }

    @NonNull
    static Map<String, Bundle> getAttendeeInfo() {
        // Returns the live map itself, so callers see entries added by later loads.
        return attendeeInfo;
    }

    @WorkerThread
    static void loadChannelInfo(Context context) {
        // A new list, so appending the user's own id leaves the static recipient list untouched.
        List<String> ids = new ArrayList<>();
        if (SendMessageFragment.attendeeMessagingIds != null) {
            ids.addAll(SendMessageFragment.attendeeMessagingIds);
        }
        // The user's oid is queried as a messaging id too, so the user's own entry gets a name and
        // avatar.
        String me = User.getInstance().getOid();
        if (me != null) {
            ids.add(me);
        }
        // With no ids at all, it returns without querying and leaves the map as it was.
        if (ids.isEmpty()) {
            return;
        }
        List<Attendee> attendees = SyncObject.findByCriteria(Attendee.class, "messaging_id", ids);
        if (attendees == null) {
            return;
        }
        for (Attendee attendee : attendees) {
            String messagingId = attendee.getMessagingId();
            // An attendee without a messaging id has no key to store under and is skipped.
            if (messagingId == null) {
                continue;
            }
            Bundle info = new Bundle();
            info.putString(KEY_FULL_NAME, attendee.fullNameWithSuffix());
            info.putString(KEY_AVATAR_URL, attendee.getAvatarUrl());
            attendeeInfo.put(messagingId, info);
        }
    }
}
