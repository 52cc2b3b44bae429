/*
 * Presents one appointment invitation as a list row: requester names, a formatted date and time
 * range, button visibility and texts, and the actions behind them. Accepting and declining both go
 * through answer. It first sets the appointment's observable state locally, then asynchronously
 * sends the new invitee state for the current user. Opening the row starts the appointment detail
 * screen for the selected event.
 */
package com.pelnenix.bearing.client.eventguide.invitations.viewmodel;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.detail.model.Appointment;
import com.pelnenix.bearing.client.eventguide.detail.model.AppointmentAttendee;
import com.pelnenix.bearing.client.eventguide.myschedule.AppointmentDetailIntentBuilder;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.TimeZoneDisplay;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.util.analytics.TrackedParameterContext;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Row view model of an appointment invitation (invitations_list_item): who asked, when and where,
 * and the accept / decline buttons. Answering updates the invitee state on the server.
 */
public class InvitationsListItemViewModel {

    @NonNull
    public final Appointment appointment;

    private InvitationsListItemViewModel(@NonNull Appointment appointment) {
        this.appointment = appointment;
    }

    public static InvitationsListItemViewModel newInstance(@NonNull Appointment appointment) {
        return new InvitationsListItemViewModel(appointment);
    }

    /**
     * @return the requesters' names, comma separated
     */
    public String getAppointmentRequestersName() {
        // Skips null requesters and empty names, e.g. requesters named "first", "" and "second"
        // give "first, second"; no requesters give an empty string.
        List<String> names = new ArrayList<>();
        List<AppointmentAttendee> requesters = appointment.getAppointmentRequesters();
        if (requesters != null) {
            for (AppointmentAttendee requester : requesters) {
                if (requester != null && !TextUtils.isEmpty(requester.getName())) {
                    names.add(requester.getName());
                }
            }
        }
        return TextUtils.join(", ", names);
    }

    /**
     * @return e.g. "Tue, Mar 3 · 9:00 AM - 10:00 AM" in the time zone the schedule shows
     */
    public String getReadableAppointmentDateTime() {
        Date start = appointment.getAppointmentStartDateTime();
        Date end = appointment.getAppointmentEndDateTime();
        if (start == null) {
            return "";
        }
        Event event = Event.getSelectedEvent();
        // Times are shown in the selected event's preferred zone, or in the device zone when no
        // event is selected.
        TimeZone zone = event != null ? TimeZoneDisplay.getPreferredTimeZone(event) : TimeZone.getDefault();
        SimpleDateFormat day = new SimpleDateFormat("EEE, MMM d", Locale.getDefault());
        SimpleDateFormat time = new SimpleDateFormat("h:mm a", Locale.getDefault());
        day.setTimeZone(zone);
        time.setTimeZone(zone);
        // e.g. a 9:00 to 10:00 slot gives the day, a middle dot, then both times; without an end
        // only the start time follows the day.
        StringBuilder text = new StringBuilder(day.format(start)).append(" \u00b7 ").append(time.format(start));
        if (end != null) {
            text.append(" - ").append(time.format(end));
        }
        return text.toString();
    }

    private boolean isPending() {
        // Reads the current observable state, so after answer the invitation no longer counts as
        // pending.
        return appointment.appointmentState.get() == ScheduleItemInvitee.State.PENDING;
    }

    /**
     * The accept button shows only on a pending invitation from someone else.
     */
    public int getLeftButtonVisibility() {
        // Hidden when the user requested the appointment or the state is anything but pending,
        // e.g. right after accepting it here.
        return !appointment.isSelfRequester() && isPending() ? View.VISIBLE : View.GONE;
    }

    @StringRes
    public int getRightButtonText() {
        return R.string.binding_decline;
    }

    public void acceptAppointment(@NonNull Context context) {
        answer(ScheduleItemInvitee.State.ACCEPTED);
    }

    /**
     * Declines the invitation.
     */
    public void rightButtonAction(@NonNull Context context) {
        answer(ScheduleItemInvitee.State.DECLINED);
    }

    private void answer(ScheduleItemInvitee.State state) {
        // Sets the state locally first, so the row reflects the answer without waiting for the
        // server.
        appointment.appointmentState.set(state);
        // The request carries the appointment oid, the current user's ident and the new state,
        // tagged with the schedule view as its analytics context.
        new MyScheduleHandler().updateInviteeAsync(appointment.getOid(), User.getInstance().getIdent(), state,
                TrackedParameterContext.ACTION_CONTEXT_SCHEDULE_VIEW);
    }

    public void navigateToDetailPage(@NonNull Context context) {
        // A null appointment name is passed as an empty string.
        Intent intent = new AppointmentDetailIntentBuilder(Event.getSelectedEvent(), appointment.getOid(),
                appointment.getName() == null ? "" : appointment.getName(), appointment.getAppointmentType()).build(context);
        context.startActivity(intent);
    }
}
