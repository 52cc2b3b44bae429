package com.pelnenix.bearing.client.eventguide.detail.appointment;

import android.content.Context;

import com.pelnenix.bearing.client.eventguide.detail.model.Appointment;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.TimeZoneDisplay;
import com.pelnenix.util.date.DateUtility;

import java.util.Date;
import java.util.TimeZone;

public class AppointmentDetailMainSectionViewModel {

    public Appointment appointment;

    public AppointmentDetailMainSectionViewModel() {
        ;
    }

    /**
     * Initializes a Main Section View Model with the provided data.
     *
     * @param appointment appointment data to display
     */
    public static AppointmentDetailMainSectionViewModel newInstance(Appointment appointment) {
        final AppointmentDetailMainSectionViewModel vm = new AppointmentDetailMainSectionViewModel();
        vm.appointment = appointment;

        return vm;
    }

    /**
     * Returns a Human readable date string from the start date/time and the end date/time
     * based upon the device timezone and the events default timezone.
     *
     * @return formatted appointment date/time
     */
    public String getReadableAppointmentDateTime() {
        // Both dates are passed to the formatter exactly as stored, without null checks.
        Date startDate = appointment.getAppointmentStartDateTime();

        Date endDate = appointment.getAppointmentEndDateTime();

        //Get the device or the default timezone for date/time rendering;
        TimeZone timeZone = TimeZoneDisplay.getPreferredTimeZone(Event.getSelectedEvent());

        return DateUtility.formatDisplayableStartAndEndDate(startDate, endDate, timeZone);
    }

    /**
     * Marks the appointment as accepted. Called by layout DataBinding.
     *
     * @param context context of the view that initiated the state change.
     */
    public void acceptAppointment(Context context) {
        // This only changes the observable; the callback registered by AppointmentViewModel
        // performs the server update.
        appointment.appointmentState.set(ScheduleItemInvitee.State.ACCEPTED);
    }

    /**
     * Marks the appointment as declined. Called by layout DataBinding.
     *
     * @param context context of the view that initiated the state change.
     */
    public void declineAppointment(Context context) {
        appointment.appointmentState.set(ScheduleItemInvitee.State.DECLINED);
    }
}
