/*
 * Holds typed references to the eleven views of invitations_list_item, plus the
 * InvitationsListItemViewModel variable. The views include accept and decline buttons; date,
 * location, name and requester text views; a location icon; and a status container. Instances come
 * from the static inflate and bind methods, which pass this layout id to ViewDataBinding and cast
 * the result, while the constructor only stores the views it is given. setViewModel is abstract,
 * so storing the view model and scheduling a rebind is the subclass's job. getViewModel returns
 * whatever the subclass last stored.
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
 * Views of invitations_list_item; the Impl subclass binds an InvitationsListItemViewModel to them.
 */
public abstract class InvitationsListItemBinding extends ViewDataBinding {

    /**
     * Every view field is final and annotated non-null. Each is assigned once in the constructor
     * and never replaced for the life of the binding.
     */
    @NonNull
    public final com.pelnenix.view.StyledMaterialButton acceptButton;

    @NonNull
    public final android.view.View appointmentItemPillView;

    @NonNull
    public final com.pelnenix.view.BoundedLinearLayout appointmentStatusContainer;

    @NonNull
    public final com.pelnenix.view.StyledMaterialButton declineButton;

    @NonNull
    public final android.widget.TextView viewAppointmentDate;

    @NonNull
    public final android.widget.TextView viewAppointmentLocation;

    @NonNull
    public final android.widget.RelativeLayout viewAppointmentLocationContainer;

    @NonNull
    public final com.pelnenix.view.StyledImageView viewAppointmentLocationIcon;

    @NonNull
    public final android.widget.TextView viewAppointmentName;

    @NonNull
    public final android.widget.TextView viewAppointmentRequester;

    @NonNull
    public final android.widget.LinearLayout viewInvitationsListItem;

    /**
     * Protected so the subclass's setViewModel can write it. It stays null until the first set.
     */
    @Bindable
    protected com.pelnenix.bearing.client.eventguide.invitations.viewmodel.InvitationsListItemViewModel mViewModel;

    /**
     * The arguments after _localFieldCount must come in this order, because each one is stored by
     * position. Swapping two of the same type, such as the two buttons or two text views, would
     * still compile but bind the wrong views.
     */
    protected InvitationsListItemBinding(Object _bindingComponent, View _root, int _localFieldCount
        , com.pelnenix.view.StyledMaterialButton acceptButton
        , android.view.View appointmentItemPillView
        , com.pelnenix.view.BoundedLinearLayout appointmentStatusContainer
        , com.pelnenix.view.StyledMaterialButton declineButton
        , android.widget.TextView viewAppointmentDate
        , android.widget.TextView viewAppointmentLocation
        , android.widget.RelativeLayout viewAppointmentLocationContainer
        , com.pelnenix.view.StyledImageView viewAppointmentLocationIcon
        , android.widget.TextView viewAppointmentName
        , android.widget.TextView viewAppointmentRequester
        , android.widget.LinearLayout viewInvitationsListItem
    ) {
        // _localFieldCount tells ViewDataBinding how many observable slots the subclass will
        // register.
        super(_bindingComponent, _root, _localFieldCount);
        this.acceptButton = acceptButton;
        this.appointmentItemPillView = appointmentItemPillView;
        this.appointmentStatusContainer = appointmentStatusContainer;
        this.declineButton = declineButton;
        this.viewAppointmentDate = viewAppointmentDate;
        this.viewAppointmentLocation = viewAppointmentLocation;
        this.viewAppointmentLocationContainer = viewAppointmentLocationContainer;
        this.viewAppointmentLocationIcon = viewAppointmentLocationIcon;
        this.viewAppointmentName = viewAppointmentName;
        this.viewAppointmentRequester = viewAppointmentRequester;
        this.viewInvitationsListItem = viewInvitationsListItem;
    }

    public abstract void setViewModel(@Nullable com.pelnenix.bearing.client.eventguide.invitations.viewmodel.InvitationsListItemViewModel viewModel);

    @Nullable
    public com.pelnenix.bearing.client.eventguide.invitations.viewmodel.InvitationsListItemViewModel getViewModel() {
        return mViewModel;
    }

    @NonNull
    public static InvitationsListItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Uses the default binding component. attachToRoot decides whether the inflated row is
        // added to root or only given its layout parameters.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static InvitationsListItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // Deprecated. The overloads without a component argument reach this code path with
        // DataBindingUtil's default component.
        return ViewDataBinding.<InvitationsListItemBinding>inflateInternal(inflater, R.layout.invitations_list_item, root, attachToRoot, component);
    }

    @NonNull
    public static InvitationsListItemBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static InvitationsListItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        // No parent and no attachment, so the row gets no layout parameters from a container. A
        // caller that needs them should use the overload taking root.
        return ViewDataBinding.<InvitationsListItemBinding>inflateInternal(inflater, R.layout.invitations_list_item, null, false, component);
    }

    public static InvitationsListItemBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static InvitationsListItemBinding bind(@NonNull View view, @Nullable Object component) {
        // Casts the binding that ViewDataBinding returns for this view and layout id.
        return (InvitationsListItemBinding)bind(component, view, R.layout.invitations_list_item);
    }
}
