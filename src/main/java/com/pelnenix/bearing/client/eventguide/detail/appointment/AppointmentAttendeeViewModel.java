package com.pelnenix.bearing.client.eventguide.detail.appointment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.databinding.BindingAdapter;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.detail.model.AppointmentAttendee;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;

/**
 * Table view data model for representing an appointment attendee in table and detail views.
 */
@SuppressWarnings("WeakerAccess")
public class AppointmentAttendeeViewModel {
    public AppointmentAttendee attendee;

    /**
     * Factory that wraps an attendee for data binding; the attendee is stored as given, not
     * copied.
     */
    public static AppointmentAttendeeViewModel newInstance(AppointmentAttendee attendee) {
        final AppointmentAttendeeViewModel vm = new AppointmentAttendeeViewModel();
        vm.attendee = attendee;

        return vm;
    }

    /**
     * Tool to return a visibility state for a view depending on the provided text value.
     * @return View.GONE for empty text, otherwise View.VISIBLE
     */
    public int getTextViewVisibility(String text) {
        // Null and "" both count as empty, so either hides the view.
        if(TextUtils.isEmpty(text)) {
            return View.GONE;
        }
        return View.VISIBLE;
    }

    public void showDetailPage(View view) {
        // Attendees with hidden profiles have no detail URL, so tapping them does nothing.
        if(TextUtils.isEmpty(attendee.getDetailUrl())) {
            return;
        }

        Context context = view.getContext();
        Intent intent = (new IntentBuilder()).buildBaseActivityIntentFromNxUrl(context, attendee.getDetailUrl());
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK, or
        // Android throws.
        if(!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Binding adapter for loading the appointment state into the bound text view.
     * @param textView bound text view to load the appointment state into
     * @param state appointment state to load into the text view
     */
    @BindingAdapter("appointmentState")
    public static void loadAppointmentState(TextView textView, ScheduleItemInvitee.State state) {
        // A null state hides the view instead of leaving text from a recycled binding.
        if(state == null) {
            textView.setVisibility(View.GONE);
            return;
        }

        // States other than the three listed keep the view's existing text and icon but still
        // become visible.
        switch (state) {
            case ACCEPTED:
                textView.setText(R.string.universal_accepted);
                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_accepted, 0, 0, 0);
                break;
            case PENDING:
                textView.setText(R.string.universal_pending);
                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_pending, 0, 0, 0);
                break;
            case DECLINED:
                textView.setText(R.string.universal_declined);
                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_declined, 0, 0, 0);
                break;
        }

        textView.setVisibility(View.VISIBLE);
    }
}
