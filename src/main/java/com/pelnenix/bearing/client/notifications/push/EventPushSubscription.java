/*
 * Applies subscribe and unsubscribe to downloaded events through NotificationSyncHelper, and
 * answers whether pushes for an event should be shown; PushNotificationManager drives it.
 */
package com.pelnenix.bearing.client.notifications.push;

import android.text.TextUtils;

import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;

import java.util.List;

public class EventPushSubscription {

    public void unsubscribeAll() {
        List<Event> events = Event.getDownloadedEvents();
        for (Event event : events) {
            // The helper's own gates still skip unopened events and queue requests made while
            // offline; the returned flag is ignored here.
            NotificationSyncHelper.unsubscribeFromNotifications(event.getOid());
        }
    }

    public void subscribeAll() {
        NotificationSyncHelper.registerForEventNotifications();
    }

    public boolean isFirstOpen() {
        return PreferencesHelper.getIsFirstLoad();
    }

    public boolean hasEventSubscription(String eventOid) {

        boolean result = false;

        // True only for a non-empty oid whose event is stored locally and downloaded.
        if(!TextUtils.isEmpty(eventOid)) {
            Event event = SyncObject.findFirstByOid(Event.class, eventOid);
            if(null != event && event.isDownloaded()) {
                result = true;
            }
        }

        return result;
    }
}
