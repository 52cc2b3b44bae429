/*
 * Builds a single-choice dialog that lets the user pick between the event's time zone and the
 * device's. Each choice is labelled with that zone's short name. Picking an item stores the choice
 * for the event and sends a local broadcast so schedule screens reload, then closes the dialog.
 * Cancel closes it and changes nothing.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.TimeZoneDisplay;

import java.io.Serializable;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Asks whether schedule times are shown in the event's time zone or the device's. Arguments:
 * "event_oid", "event_time_zone_display_type" (the current choice) and "table_name" (the list
 * shown). The choice is stored per event and the schedule lists are told to reload.
 */
public class ScheduleTimeZoneDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Missing arguments are read as an empty bundle, so the oid and the current choice both
        // come out null.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        final String eventOid = args.getString("event_oid");
        Serializable current = args.getSerializable("event_time_zone_display_type");

        // The selected event is reused only when its oid matches. Otherwise the event is loaded by
        // oid. An empty oid leaves no event, so the event choice shows the device zone.
        Event event = Event.getSelectedEvent();
        if (event == null || !TextUtils.equals(event.getOid(), eventOid)) {
            event = TextUtils.isEmpty(eventOid) ? null : SyncObject.findFirstByOid(Event.class, eventOid);
        }
        TimeZone eventZone = event != null ? event.timeZone() : TimeZone.getDefault();
        TimeZone deviceZone = TimeZone.getDefault();
        Date now = new Date();

        final TimeZoneDisplay.DisplayType[] types = TimeZoneDisplay.DisplayType.values();
        String[] labels = new String[types.length];
        int checked = -1;
        for (int i = 0; i < types.length; i++) {
            boolean isEvent = types[i] == TimeZoneDisplay.DisplayType.EVENT;
            TimeZone zone = isEvent ? eventZone : deviceZone;
            // The name follows daylight time at this moment, so the same zone can show its
            // standard or its daylight abbreviation depending on the date.
            String zoneName = zone.getDisplayName(zone.inDaylightTime(now), TimeZone.SHORT, Locale.getDefault());
            labels[i] = getString(isEvent ? R.string.schedule_time_zone_event : R.string.schedule_time_zone_device, zoneName);
            // If the current choice matches no type, checked stays -1 and no item starts selected.
            if (types[i] == current) {
                checked = i;
            }
        }

        // The broadcast in the click listener uses this application context rather than the
        // fragment's own context.
        final Context appContext = requireContext().getApplicationContext();
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.schedule_time_zone_dialog_title)
                .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                    // Without an event oid there is nowhere to store the choice, so the click only
                    // closes the dialog.
                    if (!TextUtils.isEmpty(eventOid)) {
                        TimeZoneDisplay.setTimeZoneDisplayType(eventOid, types[which]);
                        LocalBroadcastManager.getInstance(appContext)
                                .sendBroadcast(new Intent("com.pelnenix.bearing.client.eventguide.schedule"));
                    }
                    dialog.dismiss();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
