/*
 * Gives typed access to the three views of attendee_chip_layout and to three bindable variables:
 * the attendee, whether it may be removed, and the picker view model. inflate and bind create the
 * concrete subclass for this layout. Callers then set the variables, and the subclass writes the
 * name and the state of the remove button on the next rebind. Each getter returns what was last
 * set, or null before that.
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
 * Views of attendee_chip_layout; the Impl subclass binds its variables to them.
 */
public abstract class AttendeeChipLayoutBinding extends ViewDataBinding {

    @NonNull
    public final android.widget.LinearLayout attendeeChip;

    @NonNull
    public final android.widget.TextView attendeeChipName;

    @NonNull
    public final android.widget.ImageView attendeeChipRemove;

    /**
     * The attendee shown on the chip, last set through setAttendee.
     */
    @Bindable
    protected com.pelnenix.bearing.client.model.Attendee mAttendee;

    /**
     * Boxed so that it can be null; the subclass treats null as false.
     */
    @Bindable
    protected java.lang.Boolean mIsRemovable;

    /**
     * Receives the remove request when the remove button is tapped.
     */
    @Bindable
    protected com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel mViewModel;

    /**
     * The views arrive already found in the inflated tree, and each one is stored in a final
     * field.
     */
    protected AttendeeChipLayoutBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.widget.LinearLayout attendeeChip
        , android.widget.TextView attendeeChipName
        , android.widget.ImageView attendeeChipRemove
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.attendeeChip = attendeeChip;
        this.attendeeChipName = attendeeChipName;
        this.attendeeChipRemove = attendeeChipRemove;
    }

    /**
     * The subclass stores the value, sets this variable's dirty bit and schedules a rebind.
     */
    public abstract void setAttendee(@Nullable com.pelnenix.bearing.client.model.Attendee attendee);

    @Nullable
    public com.pelnenix.bearing.client.model.Attendee getAttendee() {
        return mAttendee;
    }

    /**
     * Turning this on or off shows or hides the remove button on the next pass.
     */
    public abstract void setIsRemovable(@Nullable java.lang.Boolean isRemovable);

    @Nullable
    public java.lang.Boolean getIsRemovable() {
        return mIsRemovable;
    }

    public abstract void setViewModel(@Nullable com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel viewModel);

    @Nullable
    public com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel getViewModel() {
        return mViewModel;
    }

    @NonNull
    public static AttendeeChipLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Uses the default binding component.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static AttendeeChipLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // A non-null root supplies layout params even when attachToRoot is false.
        return ViewDataBinding.<AttendeeChipLayoutBinding>inflateInternal(inflater, R.layout.attendee_chip_layout, root, attachToRoot, component);
    }

    @NonNull
    public static AttendeeChipLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with the default component and no parent.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static AttendeeChipLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        // No parent and not attached; the caller must add the chip to a container itself.
        return ViewDataBinding.<AttendeeChipLayoutBinding>inflateInternal(inflater, R.layout.attendee_chip_layout, null, false, component);
    }

    public static AttendeeChipLayoutBinding bind(@NonNull View view) {
        // Attaches to a chip view that is already inflated.
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static AttendeeChipLayoutBinding bind(@NonNull View view, @Nullable Object component) {
        // The view must come from attendee_chip_layout; the result is cast to this type.
        return (AttendeeChipLayoutBinding)bind(component, view, R.layout.attendee_chip_layout);
    }
}
