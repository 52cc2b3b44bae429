/*
 * Gives typed access to the six views of attendee_picker_layout. It has no bindable variables, so
 * it only finds the views and never binds data into them. Callers inflate or bind it, then drive
 * the search field, the container of chosen attendees, the progress bar and the result list
 * directly through the public fields. Each field points at one view of the inflated tree for as
 * long as the binding lives.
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
 * Views of attendee_picker_layout: the search field with its icon, the chosen attendees and the result list.
 */
public abstract class AttendeePickerLayoutBinding extends ViewDataBinding {

    @NonNull
    public final com.pelnenix.bearing.client.view.FlowLayout attendeesField;

    @NonNull
    public final android.widget.ProgressBar progressIndicator;

    @NonNull
    public final com.pelnenix.view.EmptyRecyclerView recyclerList;

    @NonNull
    public final android.widget.EditText searchField;

    @NonNull
    public final com.pelnenix.view.StyledImageView searchIcon;

    @NonNull
    public final android.widget.TextView searchText;

    /**
     * Only views follow the base arguments, because the layout declares no variables.
     */
    protected AttendeePickerLayoutBinding(Object _bindingComponent, View _root, int _localFieldCount
        , com.pelnenix.bearing.client.view.FlowLayout attendeesField
        , android.widget.ProgressBar progressIndicator
        , com.pelnenix.view.EmptyRecyclerView recyclerList
        , android.widget.EditText searchField
        , com.pelnenix.view.StyledImageView searchIcon
        , android.widget.TextView searchText
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.attendeesField = attendeesField;
        this.progressIndicator = progressIndicator;
        this.recyclerList = recyclerList;
        this.searchField = searchField;
        this.searchIcon = searchIcon;
        this.searchText = searchText;
    }

    @NonNull
    public static AttendeePickerLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Uses the default binding component.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static AttendeePickerLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // A non-null root supplies layout params even when attachToRoot is false.
        return ViewDataBinding.<AttendeePickerLayoutBinding>inflateInternal(inflater, R.layout.attendee_picker_layout, root, attachToRoot, component);
    }

    @NonNull
    public static AttendeePickerLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with the default component and no parent.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static AttendeePickerLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        // No parent and not attached; the caller must add the root view to a container itself.
        return ViewDataBinding.<AttendeePickerLayoutBinding>inflateInternal(inflater, R.layout.attendee_picker_layout, null, false, component);
    }

    public static AttendeePickerLayoutBinding bind(@NonNull View view) {
        // Attaches to a view that is already inflated, using the default component.
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static AttendeePickerLayoutBinding bind(@NonNull View view, @Nullable Object component) {
        // The view must come from attendee_picker_layout; the result is cast to this type.
        return (AttendeePickerLayoutBinding)bind(component, view, R.layout.attendee_picker_layout);
    }
}
