/*
 * Turns appointment invitations stored in the local database into Appointment objects and counts
 * the pending ones. The projection maps the aliases that appointmentsFromCursor reads to their
 * source columns. badgeCount runs its own raw query. appointmentsFromCursor folds a cursor that
 * has one row per requester into one Appointment per appointment oid. Rows for the same
 * appointment must be adjacent in the cursor, because a new group starts each time the oid differs
 * from the previous row.
 */
package com.pelnenix.bearing.client.eventguide.invitations.model

import android.content.ContentValues
import android.database.Cursor
import android.text.TextUtils

import com.pelnenix.bearing.client.ApplicationSettings
import com.pelnenix.bearing.client.eventguide.detail.model.Appointment
import com.pelnenix.bearing.client.eventguide.detail.model.AppointmentAttendee
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.ScheduleItemInvitee
import com.pelnenix.bearing.client.model.SyncDateHelper
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.client.util.FullName
import com.pelnenix.bearing.client.util.db.StorageManager
import com.pelnenix.util.copySparseContentsTo

import java.util.ArrayList
import java.util.Date
import java.util.TimeZone

object Invitation {
    /**
     * Each entry becomes "source AS alias"; for example, appointment_oid turns into
     * "schedule_items.oid AS appointment_oid". A query that uses these expressions must define the
     * requester_info and invitee table aliases.
     */
    @JvmStatic
    val projection: Map<String, String> = mapOf<String, String>(
            "appointment_oid" to "schedule_items.oid",
            "start_datetime" to "schedule_items.start_datetime",
            "end_datetime" to "schedule_items.end_datetime",
            "entity_record_oid" to "schedule_items.entity_record_oid",
            "name" to "schedule_items.name",
            "location" to "schedule_items.location",
            "requester_first_name" to "requester_info.first_name",
            "requester_last_name" to "requester_info.last_name",
            "requester_suffix" to "requester_info.suffix",
            "requester_visible_on_attendee_list" to "requester_info.visible_on_attendee_list",
            "requester_ident" to "requester_info.ident",
            "invitee_ident" to "invitee.ident",
            "invitee_state" to "invitee.state",
            "invitation_created_at" to "invitee.created_at",
            "available_actions" to "schedule_items.available_actions",
            "appointment_type" to "schedule_items.appointment_type"
    ).mapValues { (key, value) -> "$value AS $key" }

    private val query: String
        get() {
            // Selects the invitations for one ident in one state where the user is not the
            // organizer. The two placeholders are bound by badgeCount.
            var query = "select sched.oid AS oid,sched.appointment_type AS appointment_type,inv.created_at AS sort_date from schedule_item_invitees AS inv join schedule_items AS sched ON inv.schedule_item_oid = sched.oid where inv.ident = ? AND inv.state = ? AND inv.is_organizer = 0"
            // When this feature is off, external appointments are left out of the count.
            if (!ApplicationSettings.isFeatureEnabled("appt_integ_accept_decline"))
                query += " AND sched.appointment_type != 'external'"
            // ORDER BY is added after the optional filter so that the filter stays inside the
            // WHERE clause.
            query += " ORDER BY sort_date desc"
            return query
        }

    @JvmStatic
    val badgeCount: Int
        get() {
            var result = 0
            // Binds the current user's ident, or an empty string if it is null, together with the
            // pending state value. Only the number of rows is used, and the result stays 0 when
            // the cursor is null.
            val cursor = StorageManager.getInstance().databaseQueryHelper.cursorForRawQuery(query, arrayOf<String>(User.getInstance().ident.orEmpty(), ScheduleItemInvitee.State.PENDING.value()))
            cursor?.use {
                result = it.count
            }
            return result
        }

    private fun getDate(dateTime: String, timeZone: TimeZone): Date = SyncDateHelper.getDate(dateTime, timeZone)

    @JvmStatic
    fun appointmentsFromCursor(cursor: Cursor?): List<Appointment> {
        // A null or empty cursor returns an empty list. This also guards the do-while below, which
        // reads the first row without checking that it exists.
        if (cursor == null || cursor.count <= 0) return emptyList()

        val invitations: MutableList<Appointment> = ArrayList()
        // The current group is tracked by this oid. The invitation values and the requester names
        // collect for that group until the oid changes.
        var currentAppointmentOid: String? = null
        var invitation = ContentValues()
        val requesters = ArrayList<String>()
        // One ContentValues object is reused for every row and cleared before each read.
        val requester = ContentValues()
        val appointmentOidColumnIndex = cursor.getColumnIndex("appointment_oid")
        val requesterVisibleColumnIndex = cursor.getColumnIndex("requester_visible_on_attendee_list")

        cursor.moveToFirst()
        do {
            val appointmentOid: String? = cursor.getString(appointmentOidColumnIndex)
            val requesterVisible = cursor.getInt(requesterVisibleColumnIndex) == 1
            // A changed oid closes the previous group. For example, rows with oids A, A, B give
            // one Appointment for A that holds the visible requesters of both rows, then one for
            // B. The null check skips the flush before the first group.
            if (appointmentOid != currentAppointmentOid) {
                if (currentAppointmentOid != null)
                    invitations.add(bindInvitation(invitation, requesters))

                invitation = ContentValues()
                // Appointment-level fields are copied only from the first row of each group, and
                // later rows add only requester names.
                cursor.copySparseContentsTo(
                        invitation, "appointment_oid",
                        "name",
                        "start_datetime",
                        "end_datetime",
                        "location",
                        "invitee_state",
                        "appointment_type",
                        "requester_ident")
                currentAppointmentOid = appointmentOid
            }
            requester.clear()
            // Only requesters visible on the attendee list add a name; hidden requesters are
            // skipped without ending the group.
            if (requesterVisible) {
                cursor.copySparseContentsTo(
                        requester,
                        "requester_first_name",
                        "requester_last_name",
                        "requester_suffix")

                val requesterFullName = nameFromContentValues(requester)
                if (requesterFullName != null)
                    requesters.add(requesterFullName)
            }
        } while (cursor.moveToNext())

        // The last group is never closed inside the loop, so it is added here once the cursor is
        // exhausted.
        invitations.add(bindInvitation(invitation, requesters))

        return invitations
    }

    @JvmStatic
    internal fun bindInvitation(invitationValues: ContentValues, names: MutableList<String>): Appointment {
        val name = invitationValues.getAsString("name")
        val startDatetime = invitationValues.getAsString("start_datetime")
        val endDatetime = invitationValues.getAsString("end_datetime")
        val location = invitationValues.getAsString("location")
        val requesterIdent = invitationValues.getAsString("requester_ident")
        val appointmentType = invitationValues.getAsString("appointment_type")

        // Comma separated string with the full names of requesters
        val joinedRequestersFullName = namesFromRequesters(names)
        // Kotlin equality here also treats two null idents as equal, which makes isSelf true in
        // that case.
        val isOrganizer = User.getInstance().ident == requesterIdent

        val requesterAttendees = AppointmentAttendee.Builder()
                .name(joinedRequestersFullName)
                .isSelf(isOrganizer).build()
        val appointmentAttendees: java.util.ArrayList<AppointmentAttendee> = ArrayList<AppointmentAttendee>()
        appointmentAttendees.add(requesterAttendees)

        val invitationState = ScheduleItemInvitee.State.from(invitationValues.getAsString("invitee_state"))
        // Dates are parsed in the selected event's time zone, falling back to the device default
        // when that is null.
        val timeZone = Event.getSelectedEventTimeZone() ?: TimeZone.getDefault()

        return Appointment.Builder(invitationValues.getAsString("appointment_oid"))
                .name(name)
                .location(location)
                .appointmentStartDateTime(getDate(startDatetime, timeZone))
                .appointmentEndDateTime(getDate(endDatetime, timeZone))
                .appointmentRequesters(appointmentAttendees)
                .appointmentState(invitationState)
                .appointmentType(appointmentType)
                .build()
    }

    /**
     * Clearing the list empties the requesters list that appointmentsFromCursor reuses across
     * groups. Without it, names from earlier appointments would carry into later ones.
     */
    private fun namesFromRequesters(requesters: MutableList<String>): String {
        val names = TextUtils.join(", ", requesters)
        requesters.clear()

        return names
    }

    private fun nameFromContentValues(values: ContentValues): String? {
        val firstName: String? = values.getAsString("requester_first_name")
        val lastName: String? = values.getAsString("requester_last_name")
        val suffix: String? = values.getAsString("requester_suffix")

        // The third FullName argument is null here, so only the first name, last name and suffix
        // feed the name.
        return FullName(firstName, lastName, null, suffix).toString()
    }
}
