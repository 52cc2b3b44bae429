/*
 * Fills a debug column with the push token, the device id and the last push notification stored
 * for the selected event, each under a header, followed by a refresh button. Every value is read
 * once from PreferencesHelper and Event when fill runs, so the screen shows the state at that
 * moment.
 */
package com.pelnenix.bearing.client.debug.fragment;

import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;

/**
 * Push notifications (nx://debugPushNotifications): the device's push token and the last push
 * notification received for the selected event.
 */
public class DebugPushNotificationsFragment extends BaseDebugFragment {

    @Override
    protected void fill(@NonNull LinearLayout column) {
        addHeader(column, "Push token");
        String token = PreferencesHelper.getPushToken();
        // A missing token shows "(none)" rather than the text "null".
        addText(column, token != null ? token : "(none)");
        addHeader(column, "Device id");
        addText(column, String.valueOf(PreferencesHelper.getDeviceId()));
        String eventOid = Event.getSelectedEventOid();
        addHeader(column, "Last notification" + (eventOid != null ? " (" + eventOid + ")" : ""));
        // With no selected event the stored notification is not looked up, and the row shows
        // "(none)". A stored object is shown through its toString.
        Object last = eventOid != null ? PreferencesHelper.getLastPushNotification(eventOid) : null;
        addText(column, last != null ? last.toString() : "(none)");
        addButton(column, getString(R.string.debug_refresh), v -> refresh());
    }
}
