/*
 * Builds an Appointment for one schedule item oid from local storage. createAppointment copies the
 * ScheduleItem's fields and the current user's own invitee state into Appointment.Builder. It then
 * runs the same query twice, once for organizers (requesters) and once for the other invitees.
 * That query joins schedule_item_invitees to attendees through the static table string and
 * projection map and sorts by name. Each cursor row becomes an AppointmentAttendee, with a
 * placeholder name when the attendee is hidden or has no matching attendee record.
 */
package com.pelnenix.bearing.client.eventguide.detail.appointment;

import android.database.Cursor;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.detail.model.Appointment;
import com.pelnenix.bearing.client.eventguide.detail.model.AppointmentAttendee;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.FullName;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.client.util.db.database.SQLiteQueryBuilderHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Data model for the the Appointment Detail module. Build Appointment objects from CompassModels.
 */
public class AppointmentDataModel {

    public Appointment createAppointment(String itemOid) {
        Appointment.Builder builder = new Appointment.Builder(itemOid);

        // An empty oid yields an appointment holding only that oid, with no lookup.
        if (TextUtils.isEmpty(itemOid)) {
            return builder.build();
        }

        ScheduleItem scheduleItem = SyncObject.findFirstByOid(ScheduleItem.class, itemOid);
        if (scheduleItem == null) {
            // An unknown oid gives null rather than an empty appointment; AppointmentViewModel
            // checks for this after loading.
            return null;
        }

        // This is the current user's own invitee row. When the user is not invited, no state is
        // set and the builder keeps its default.
        ScheduleItemInvitee invitee = ScheduleItemInvitee.findFirstByIdentAndScheduleItem(User.getInstance().getIdent(), scheduleItem.getOid());

        builder.name(scheduleItem.getName());
        builder.location(scheduleItem.getLocation());
        builder.description(scheduleItem.getNote());
        builder.appointmentType(scheduleItem.getAppointmentType());
        builder.appointmentStartDateTime(scheduleItem.getStartDatetime());
        builder.appointmentEndDateTime(scheduleItem.getEndDatetime());
        builder.editable(scheduleItem.isEditable());
        builder.mandatory(scheduleItem.isMandatory());
        if(invitee != null) {
            builder.appointmentState(invitee.getState());
        }


        // Organizer rows come first as requesters, then non-organizer rows as attendees; each call
        // is a separate query.
        builder.appointmentRequesters(getAppointmentAttendeesForScheduleItem(scheduleItem, true));
        builder.appointmentAttendees(getAppointmentAttendeesForScheduleItem(scheduleItem, false));

        return builder.build();
    }

    /**
     * Returns a list of attendees associated with a schedule item
     *
     * @param item       schedule item to query on.
     * @param isReqiuser boolean value indicating which type of attendee to query on.
     *                   _true_ returns requesters
     *                   _false_ returns attendees
     * @return list of invitees for the provided schedule item.
     */
    private List<AppointmentAttendee> getAppointmentAttendeesForScheduleItem(@NonNull ScheduleItem item, boolean isReqiuser) {
        List<AppointmentAttendee> appointmentAttendees = new ArrayList<>();

        SQLiteDatabaseHolder database = StorageManager.getInstance().getWritableDatabase();
        if (database == null) {
            // This returns the shared immutable empty list, unlike the mutable list returned
            // otherwise, so callers must not add to the result.
            return Collections.emptyList();
        }

        SQLiteQueryBuilderHolder builder = database.getSQLiteQueryBuilder();
        builder.setTables(SCHEDULE_INVITEES_ATTENDEE_TABLE);
        // The cursor code below reads columns by the aliases defined in this map, such as
        // attendee_oid, so renaming an alias breaks those lookups.
        builder.setProjectionMap(appointmentAttendeeProjectionMap);

        // This is true for every type other than "external", including null.
        // buildAppointmentAttendeeFromCursor skips the state only when this flag and isRequester
        // are both true.
        boolean isExternalAppointment =  !"external".equals(item.getAppointmentType());

        String selection = "schedule_item_oid= ? AND " +
                (isReqiuser ? "is_organizer = 1" : "is_organizer = 0");

        String[] args = new String[]{item.getOid()};
        // Null names are coalesced to '' so they sort first. Ties on last name fall through to
        // first name, then to suffix, all case-insensitive.
        String sortOrder = "COALESCE(last_name,'') COLLATE NOCASE ASC, " +
                "COALESCE(first_name,'') COLLATE NOCASE ASC, " +
                "COALESCE(suffix,'') COLLATE NOCASE ASC";
        Cursor cursor = null;
        try {
            cursor = builder.query(null, selection, args, null, null, sortOrder);
            if (cursor != null && cursor.getCount() > 0) {
                // Because count > 0, moveToFirst lands on a row, so the do/while reads that row
                // before advancing.
                cursor.moveToFirst();
                do {
                    appointmentAttendees.add(buildAppointmentAttendeeFromCursor(cursor, isExternalAppointment , isReqiuser));
                } while (cursor.moveToNext());
            }
        } finally {
            // Closed in finally so the cursor is released even if building an attendee throws.
            if (cursor != null) {
                cursor.close();
            }
        }

        return appointmentAttendees;
    }

    /**
     * Builds a data model from a cursor based upon the attendee privacy settings
     *
     * @param cursor AppointmentAttendee cursor
     * @return data model representing attendee
     */
    private AppointmentAttendee buildAppointmentAttendeeFromCursor(Cursor cursor, boolean isExternalAppt, boolean isRequester) {
        AppointmentAttendee.Builder attendeeBuilder = new AppointmentAttendee.Builder();
        // Because of the LEFT OUTER JOIN, attendee columns are null for invitees whose ident has
        // no attendees row.
        String resultOid = cursor.getString(cursor.getColumnIndex("attendee_oid"));
        String ident = cursor.getString(cursor.getColumnIndex("ident"));
        // This flag is the privacy gate: personal fields are copied only when it is set, and
        // otherwise the attendee gets just a placeholder name.
        boolean calculatedVisible = cursor.getInt(cursor.getColumnIndex("visible_on_attendee_list")) > 0;
        if (calculatedVisible) {
            String firstName = cursor.getString(cursor.getColumnIndex("first_name"));
            String lastName = cursor.getString(cursor.getColumnIndex("last_name"));
            String suffix = cursor.getString(cursor.getColumnIndex("suffix"));
            FullName fullName = new FullName(firstName, lastName, null, suffix);
            // 202: FullName option flags for the initials format
            FullName initalsName = new FullName(firstName, lastName, null, 202);
            String title = cursor.getString(cursor.getColumnIndex("job_title"));
            String company = cursor.getString(cursor.getColumnIndex("organization_name"));

            String avatarUrl = cursor.getString(cursor.getColumnIndex("avatar_url"));
            String detailUrl = buildAttendeeDetailUrl(resultOid);

            attendeeBuilder.initials(initalsName.toString());
            attendeeBuilder.title(title);
            attendeeBuilder.company(company);
            attendeeBuilder.avatarUrl(avatarUrl);
            attendeeBuilder.detailUrl(detailUrl);
            attendeeBuilder.name(fullName.toString());
            // State is copied for every row except requester rows when isExternalAppt is true. For
            // example, type "external" makes isExternalAppt false, so every row gets its state.
            if(!isExternalAppt || !isRequester) {
                String state = cursor.getString(cursor.getColumnIndex("state"));
                // An empty state leaves appointmentState unset instead of being passed to
                // State.from.
                if(!TextUtils.isEmpty(state)) {
                    ScheduleItemInvitee.State apptState = ScheduleItemInvitee.State.from(state);
                    attendeeBuilder.appointmentState(apptState);
                }
            }
            // Marks the signed-in user's row; AppointmentViewModel.updateAppointmentState finds it
            // through getSelf to update that attendee's state as well.
            attendeeBuilder.isSelf(User.getInstance().getIdent().equals(ident));
        } else {
            // A present attendee oid means the record exists but is hidden. A missing one means no
            // attendee row joined for this invitee.
            if (!TextUtils.isEmpty(resultOid)) {
                attendeeBuilder.name(ApplicationDelegate.getContext().getString(R.string.attendee_name_hidden));
            } else {
                attendeeBuilder.name(ApplicationDelegate.getContext().getString(R.string.attendee_name_unavailable));
            }
        }

        return attendeeBuilder.build();
    }

    /**
     * Builds an nx://push_string uri for the attendee details module.
     *
     * @param attendeeOid oid of the attendee detail object
     * @return nx:// push_string
     */
    private String buildAttendeeDetailUrl(@NonNull String attendeeOid) {
        CompassUriBuilder compassUriBuilder = new CompassUriBuilder();
        compassUriBuilder.encodedPath("nx://detail");
        compassUriBuilder.appendQueryParameter("tableName", "attendees");
        compassUriBuilder.appendQueryParameter("oid", attendeeOid);
        return compassUriBuilder.toString();
    }

    /**
     * Expands to "schedule_item_invitees LEFT OUTER JOIN attendees on schedule_item_invitees.ident
     * = attendees.ident". The outer join keeps invitees that have no attendee row.
     */
    public static final String SCHEDULE_INVITEES_ATTENDEE_TABLE = String.format("%1$s LEFT OUTER JOIN %2$s on %1$s.%3$s = %2$s.%4$s",
            "schedule_item_invitees",
            "attendees",
            "ident",
            "ident");

    /**
     * Filled once in the static block below. Its keys are the names a query asks for, and its
     * values are qualified expressions with aliases.
     */
    public static final HashMap<String, String> appointmentAttendeeProjectionMap = new HashMap<>();

    static {
        // Both tables have an oid column, so each gets its own alias, schedule_item_invitee_oid
        // and attendee_oid, to keep them apart in the cursor.
        appointmentAttendeeProjectionMap.put("oid", "schedule_item_invitees.oid as schedule_item_invitee_oid");
        appointmentAttendeeProjectionMap.put("schedule_item_oid", "schedule_item_invitees.schedule_item_oid as schedule_item_oid");
        appointmentAttendeeProjectionMap.put("state", "schedule_item_invitees.state as state");
        appointmentAttendeeProjectionMap.put("ident", "schedule_item_invitees.ident as ident");
        appointmentAttendeeProjectionMap.put("is_organizer", "schedule_item_invitees.is_organizer as is_organizer");

        appointmentAttendeeProjectionMap.put("attendees.oid", "attendees.oid as attendee_oid");

        appointmentAttendeeProjectionMap.put("avatar_url", "attendees.avatar_url as avatar_url");
        appointmentAttendeeProjectionMap.put("first_name", "attendees.first_name as first_name");
        appointmentAttendeeProjectionMap.put("last_name", "attendees.last_name as last_name");
        appointmentAttendeeProjectionMap.put("suffix", "attendees.suffix as suffix");
        appointmentAttendeeProjectionMap.put("organization_name", "attendees.organization_name as organization_name");
        appointmentAttendeeProjectionMap.put("job_title", "attendees.job_title as job_title");
        appointmentAttendeeProjectionMap.put("visible_on_attendee_list", "attendees.visible_on_attendee_list as visible_on_attendee_list");
    }
}
