/*
 * Holds one schedule row read by column name from a cursor. Absent or NULL columns are left at
 * null, 0 or false, and the scheduled and pending flags are derived from the row.
 * BaseScheduleListViewModel builds a list of these and later changes isScheduled,
 * isReservationPending, isProcessingUserAction and sessionState in place. getCapacityStatus turns
 * those fields into a capacity status for display.
 */
package com.pelnenix.bearing.client.eventguide.schedule.viewmodel;

import android.database.Cursor;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.model.User;

/**
 * One row of a schedule list (a session or a personal schedule item), read from the schedule list
 * views. Date strings use the format yyyy-MM-dd HH:mm:ss.SSS in the event's time zone.
 */
public class ScheduleListItemData {

    /** Session capacity statuses, as shown by PillView. */
    public static final int CAPACITY_NONE = 0;
    public static final int CAPACITY_FULL = 1;
    public static final int CAPACITY_RESERVED = 2;
    public static final int CAPACITY_AVAILABLE = 3;
    public static final int CAPACITY_PENDING = 4;
    public static final int CAPACITY_CLOSED = 5;

    /**
     * Strings are null when the list view lacks the column or the value is NULL.
     */
    public String oid;
    public String startDateTime;
    public String endDateTime;
    public String name;
    public String location;
    public String track;
    public String trackColor;
    public String assetUrl;
    public String iconName;
    public String myInvitationState;
    public String scheduleItemOid;
    public String activityOid;
    public String appointmentType;
    public String capacityType;
    public String sessionState;

    public int numOfNoneDeclinedSent;
    public int numOfInviteesSent;

    public boolean isEditable;
    public boolean isOrganizer;
    public boolean isProcessingUserAction;
    public boolean isReservationPending;
    public boolean isScheduled;

    public ScheduleListItemData() {
    }

    /**
     * Reads the row the cursor is on; columns a list view does not have keep their defaults.
     */
    public static ScheduleListItemData fromCursor(@NonNull Cursor cursor) {
        // Reads only the row the cursor is on and never moves the cursor.
        ScheduleListItemData data = new ScheduleListItemData();
        data.oid = string(cursor, "oid");
        data.startDateTime = string(cursor, "start_datetime");
        data.endDateTime = string(cursor, "end_datetime");
        data.name = string(cursor, "name");
        data.location = string(cursor, "location_name");
        data.track = string(cursor, "track_name");
        data.trackColor = string(cursor, "track_color");
        data.assetUrl = string(cursor, "asset_url");
        data.iconName = string(cursor, "icon_name");
        data.myInvitationState = string(cursor, "my_invitation_state");
        data.scheduleItemOid = string(cursor, "schedule_item_oid");
        data.activityOid = string(cursor, "activity_oid");
        data.appointmentType = string(cursor, "appointment_type");
        data.capacityType = string(cursor, "capacity_type");
        data.sessionState = string(cursor, "session_state");
        data.numOfInviteesSent = integer(cursor, "num_of_invitees_sent");
        data.numOfNoneDeclinedSent = integer(cursor, "num_of_none_declined_sent");
        data.isOrganizer = bool(cursor, "is_organizer");
        // Organizers are always editable, even when is_editable is missing or false.
        data.isEditable = bool(cursor, "is_editable") || data.isOrganizer;
        // Only the exact lowercase value "pending" counts.
        data.isReservationPending = "pending".equals(string(cursor, "registration_status"));
        // A row is on the user's schedule when a schedule item points at it.
        data.isScheduled = !TextUtils.isEmpty(data.scheduleItemOid);
        return data;
    }

    /**
     * @param useCapacity whether session capacity integration is on for the event
     * @return one of the CAPACITY_* statuses; 1 (full) and 5 (closed) cannot be toggled
     */
    public int getCapacityStatus(boolean useCapacity, @Nullable User user) {
        // The checks run in priority order. A scheduled limited session whose sessionState is
        // "full" reports CAPACITY_RESERVED, not CAPACITY_FULL, and a pending one reports
        // CAPACITY_PENDING whatever its other fields. With useCapacity false or a capacity type
        // other than "limited", every row is CAPACITY_NONE.
        if (!useCapacity || !"limited".equals(capacityType)) {
            return CAPACITY_NONE;
        }
        if (isReservationPending) {
            return CAPACITY_PENDING;
        }
        if (isScheduled) {
            return CAPACITY_RESERVED;
        }
        if ("full".equals(sessionState)) {
            return CAPACITY_FULL;
        }
        if ("closed".equals(sessionState)) {
            return CAPACITY_CLOSED;
        }
        return CAPACITY_AVAILABLE;
    }

    @Nullable
    private static String string(Cursor cursor, String column) {
        // getColumnIndex gives -1 for a missing column, which is read as null here.
        int index = cursor.getColumnIndex(column);
        return index >= 0 && !cursor.isNull(index) ? cursor.getString(index) : null;
    }

    private static int integer(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // Missing and NULL integer columns both read as 0, so a real count of 0 cannot be told
        // apart from an absent one.
        return index >= 0 && !cursor.isNull(index) ? cursor.getInt(index) : 0;
    }

    private static boolean bool(Cursor cursor, String column) {
        String value = string(cursor, column);
        // Accepts "1", or "t" or "true" in any case. Any other text, including "0", gives false,
        // as does a NULL or missing column.
        return value != null && ("1".equals(value) || "t".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value));
    }
}
