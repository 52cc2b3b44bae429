package com.pelnenix.bearing.client.eventguide.detail.appointment;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.myschedule.EditScheduleItemIntentBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventKt;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.request.RequestBuilder;
import com.pelnenix.bearing.client.util.requesthandler.LoginRequiredRequestHandler;
import com.pelnenix.bearing.client.util.requesthandler.OptionalLoginRequestHandler;
import com.pelnenix.util.date.DateUtility;

import java.util.Date;
import java.util.TimeZone;

public class AppointmentRequirements {

    /**
     * Handles appointment creation request by automatically determining appropriate login requirements based on current context
     *
     * @param appointmentMode of the specified appointment
     * @param oid             to be created
     */
    static void handleAppointmentCreationRequest(@Nullable String appointmentMode, @NonNull String oid) {
        CreateAppointmentRequest request = new CreateAppointmentRequest(oid);
        RequestBuilder builder = new RequestBuilder();

        // External appointments require a login first; every other mode, including null, offers
        // login only when the "loginToSyncSchedule" setting asks for it.
        if ("external".equals(appointmentMode)) {
            LoginRequiredRequestHandler handler = new LoginRequiredRequestHandler();
            handler.setLoginRequiredDialogType("sessionSchedulingDialog-general-login-required");
            builder.chainRequest(handler);
        } else {
            OptionalLoginRequestHandler handler = new OptionalLoginRequestHandler();
            handler.setAppSettingCheckKey("loginToSyncSchedule");
            builder.chainRequest(handler);
        }

        // The request is passed through the chained login handler before it runs.
        builder.build().executeRequest(request);
    }

    /**
     * Creates and opens a new appointment creation activity based on the current appointment modality
     *
     * @param fragment that should be targeted for activity result
     */
    public static void handleOpenCreateAppointment(@NonNull Fragment fragment) {
        Event event = Event.getSelectedEvent();
        if (event == null) {
            return;
        }
        Date currentDate = new Date();
        TimeZone eventTimeZone = event.timeZone();
        // The start time is derived from the current moment in the event's time zone instead of
        // the device's zone.
        Date date = DateUtility.getCustomActivityStartDateTime(currentDate, eventTimeZone);

        EditScheduleItemIntentBuilder builder = EditScheduleItemIntentBuilder.newInstance(event);
        builder.startDate(date);
        builder.title(fragment.getString(R.string.schedule_item_form_title));
        Intent intent = builder.build(fragment.getContext());

        if (intent != null) {
            // 1234 is the request code the target fragment must match in onActivityResult.
            fragment.startActivityForResult(intent, 1234);
        }
    }

    /**
     * Determines if an appointment can be created
     *
     * @return should enable appointment search.
     */
    public static boolean isAppointmentCreationAllowed(@Nullable Event event) {
        if (event == null) {
            return false;
        }

        boolean isUserLoggedIn = !TextUtils.isEmpty(User.getInstance().getAccessToken());
        boolean isEventCoreAppointmentsEnabled = EventKt.useCoreAppointments(event);
        // When the "ext_appts_option" feature is on and the event's mode is "other", creation is
        // always refused.
        boolean isFeatureEnabled = ApplicationSettings.isFeatureEnabled("ext_appts_option") && "other".equals(event.getAppointmentMode());

        boolean isInvitedByCore = "CORE".equalsIgnoreCase(User.getInstance().getInvitationSource());

        //Disable if a user is logged in, during a core event, without an invite from core or if the user belongs to the external appointment test hook.
        return (!isUserLoggedIn || !isEventCoreAppointmentsEnabled || isInvitedByCore) && !isFeatureEnabled;
    }

    /**
     * Handles appointment creation request by automatically determining appropriate login requirements based on current context
     *
     * @param oid to be created
     */
    public static void handleAppointmentCreationRequest(String oid) {
        Event event = Event.getSelectedEvent();
        if (event != null) {
            handleAppointmentCreationRequest(event.getAppointmentMode(), oid);
        }
    }

    /**
     * Creates and displays a toast with message
     *
     * @param message to display
     */
    public static void handleActivityResultToast(Context context, int message) {
        Event event = Event.getSelectedEvent();
        // The toast appears only for events that use core appointments.
        if (EventKt.useCoreAppointments(event)) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }
}
