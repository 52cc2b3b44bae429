/*
 * Builds the Intent that opens the screen for creating or editing a schedule item. newInstance
 * chooses the target activity once. It picks the external appointment web view when the event uses
 * core appointments and the type is null or "external". Otherwise it picks the custom schedule
 * item editor. Fluent setters store the item oid, suggested start date, invitee, title and
 * analytics context, and build turns them into extras. For the web view target, build first checks
 * the network; when offline, it shows an alert and returns null instead of an intent.
 */
package com.pelnenix.bearing.client.eventguide.myschedule;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.schedule.ExternalAppointmentWebViewActivity;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventKt;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.analytics.TrackedParameterContext;

import java.util.Date;

public class EditScheduleItemIntentBuilder {

    /**
     * Created once per builder and filled by both build and createIntent, so a second build call
     * still carries keys put by the first.
     */
    protected Bundle extras;
    protected String scheduleItemOid;
    protected Date startDate;

    private TrackedParameterContext editContext;
    private Event event;
    private String title;
    private Attendee attendee;
    private Class activityClass;

    /**
     * Private so the choice of target activity goes through newInstance.
     */
    private EditScheduleItemIntentBuilder(final Class activityClass,  @Nullable final Event event) {
        this.activityClass = activityClass;
        this.extras = new Bundle();
        this.event = event;
    }

    public static EditScheduleItemIntentBuilder newInstance(@Nullable final Event event){
        return newInstance(event, null);
    }

    public static EditScheduleItemIntentBuilder newInstance(@Nullable final Event event,  @Nullable final String type) {
        // Example: type null gives true, "external" gives true, and any other value such as
        // "custom" gives false, sending the user to the custom editor even when core appointments
        // are on.
        boolean isExternalFormPath = type == null || "external".equals(type);

        if (EventKt.useCoreAppointments(event) && isExternalFormPath) {
            return new EditScheduleItemIntentBuilder(ExternalAppointmentWebViewActivity.class, event);
        } else {
            return new EditScheduleItemIntentBuilder(EditCustomScheduleItemActivity.class, event);
        }
    }

    public EditScheduleItemIntentBuilder scheduleItem(String scheduleItemOid){
        this.scheduleItemOid = scheduleItemOid;
        return this;
    }

    public EditScheduleItemIntentBuilder startDate(Date startDate){
        this.startDate = startDate;
        return this;
    }

    private Intent createIntent(Context context){
        // editContext and event are put on the intent directly, while attendee and title go into
        // the extras bundle that is merged in at the end.
        final Intent intent = new Intent(context, this.activityClass);

        if(editContext != null){
            intent.putExtra("editContextKey", editContext);
        }

        if (event != null) {
            intent.putExtra("com.pelnenix.activeEvent", event);
        }

        if(this.attendee != null){
            extras.putParcelable("prepopulate_invitee", this.attendee);
        }

        if(this.title != null){
            extras.putString("title", this.title);
        }

        intent.putExtras(extras);
        return intent;
    }

    @Nullable
    public Intent build(Context context){
        // The target class serves as the core-appointments flag, since newInstance chooses the web
        // view only in that case.
        boolean useCoreAppointments = activityClass.equals(ExternalAppointmentWebViewActivity.class);
        if (useCoreAppointments) {
            boolean isOffline = !NetworkAvailabilityCheck.isNetworkAvailable();
            if (isOffline) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.universal_device_offline_header);
                // A null or empty oid means a new item, so the message describes failing to create
                // rather than failing to edit.
                if (TextUtils.isEmpty(scheduleItemOid)) {
                    builder.setMessage(R.string.appointment_external_offline_create_error);
                } else {
                    builder.setMessage(R.string.appointment_external_offline_edit_error);
                }

                builder.setPositiveButton(R.string.universal_ok, null);
                builder.show();
                // Callers must handle null here: nothing is launched, and the user has already
                // been shown the alert.
                return null;
            }
            extras.putString("directive", "external_form");
        }

        // An empty oid is treated like null, so the editor receives no "oid" extra and no item to
        // edit.
        if (!TextUtils.isEmpty(scheduleItemOid)) {
            extras.putString("oid", scheduleItemOid);
        }

        if (startDate != null) {
            // Passed as milliseconds since the epoch, taken from Date.getTime.
            extras.putLong("suggestedStartTime", startDate.getTime());
        }

        return createIntent(context);
    }

    public EditScheduleItemIntentBuilder prepopulateAttendee(Attendee attendee){
        this.attendee = attendee;
        return this;
    }

    public EditScheduleItemIntentBuilder editContext(TrackedParameterContext editContext){
        this.editContext = editContext;
        return this;
    }

    public EditScheduleItemIntentBuilder title(String title){
        this.title = title;
        return this;
    }
}
