/*
 * Gives typed access to the views of the appointment_detail_row_attendees layout and to one
 * bindable variable, the attendee view model. Callers get an instance from inflate or bind, which
 * resolve the layout by its resource id and return the concrete subclass. They then call
 * setViewModel, and the subclass writes the model's values into the public view fields on the next
 * rebind. All view fields are final and set once, so they always point at the views of a single
 * inflated row.
 */
package com.pelnenix.bearing.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.pelnenix.bearing.R;

/**
 * Views of appointment_detail_row_attendees; the Impl subclass binds its variables to them.
 */
public abstract class AppointmentDetailRowAttendeesBinding extends ViewDataBinding {

    @NonNull
    public final android.widget.RelativeLayout appointmentAttendeeRow;

    @NonNull
    public final com.pelnenix.view.PersonAvatarPendingImageLayout appointmentAttendeeAvatar;

    @NonNull
    public final android.widget.TextView appointmentAttendeeName;

    @NonNull
    public final android.widget.TextView appointmentAttendeeTitle;

    @NonNull
    public final android.widget.TextView appointmentAttendeeCompany;

    @NonNull
    public final android.widget.TextView appointmentAttendeeState;

    /**
     * The model last passed to setViewModel; the getter returns it unchanged and gives null until
     * one is set.
     */
    @Bindable
    protected com.pelnenix.bearing.client.eventguide.detail.appointment.AppointmentAttendeeViewModel mViewModel;

    /**
     * _localFieldCount tells the base class how many observable objects the subclass may watch;
     * the views arrive already found in the inflated tree.
     */
    protected AppointmentDetailRowAttendeesBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.widget.RelativeLayout appointmentAttendeeRow
        , com.pelnenix.view.PersonAvatarPendingImageLayout appointmentAttendeeAvatar
        , android.widget.TextView appointmentAttendeeName
        , android.widget.TextView appointmentAttendeeTitle
        , android.widget.TextView appointmentAttendeeCompany
        , android.widget.TextView appointmentAttendeeState
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.appointmentAttendeeRow = appointmentAttendeeRow;
        this.appointmentAttendeeAvatar = appointmentAttendeeAvatar;
        this.appointmentAttendeeName = appointmentAttendeeName;
        this.appointmentAttendeeTitle = appointmentAttendeeTitle;
        this.appointmentAttendeeCompany = appointmentAttendeeCompany;
        this.appointmentAttendeeState = appointmentAttendeeState;
    }

    /**
     * The subclass stores the model, marks its bindings dirty and schedules a rebind, so the views
     * change on the next pass, not during this call.
     */
    public abstract void setViewModel(@Nullable com.pelnenix.bearing.client.eventguide.detail.appointment.AppointmentAttendeeViewModel viewModel);

    @Nullable
    public com.pelnenix.bearing.client.eventguide.detail.appointment.AppointmentAttendeeViewModel getViewModel() {
        return mViewModel;
    }

    @NonNull
    public static AppointmentDetailRowAttendeesBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Uses the application-wide default binding component; the deprecated four-argument form
        // lets a caller supply a different one.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static AppointmentDetailRowAttendeesBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // Like LayoutInflater.inflate, a non-null root with attachToRoot false still gives the row
        // the root's layout params without adding it.
        return ViewDataBinding.<AppointmentDetailRowAttendeesBinding>inflateInternal(inflater, R.layout.appointment_detail_row_attendees, root, attachToRoot, component);
    }

    @NonNull
    public static AppointmentDetailRowAttendeesBinding inflate(@NonNull LayoutInflater inflater) {
        // Same as the other short form, but with no parent at all.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static AppointmentDetailRowAttendeesBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        // Inflates with no parent and leaves the row unattached; the caller must add the root view
        // to a container itself.
        return ViewDataBinding.<AppointmentDetailRowAttendeesBinding>inflateInternal(inflater, R.layout.appointment_detail_row_attendees, null, false, component);
    }

    public static AppointmentDetailRowAttendeesBinding bind(@NonNull View view) {
        // For a view that is already inflated, for example one recycled by a list.
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static AppointmentDetailRowAttendeesBinding bind(@NonNull View view, @Nullable Object component) {
        // Works only on a view inflated from this layout; the result is cast to this type.
        return (AppointmentDetailRowAttendeesBinding)bind(component, view, R.layout.appointment_detail_row_attendees);
    }
}
