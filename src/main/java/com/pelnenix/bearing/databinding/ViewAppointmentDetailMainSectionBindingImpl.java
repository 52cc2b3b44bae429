/*
 * Shows an appointment's name, readable date-time and location from an
 * AppointmentDetailMainSectionViewModel, and wires the accept and decline buttons to it. The view
 * model is not observed: only setViewModel or invalidateAll mark the layout dirty, so changes made
 * inside the model reach the screen only after the model is set again. executeBindings redraws the
 * texts when bit 0x1 (view model) or 0x2 (full rebind) is set, but attaches the two click
 * listeners only on a full rebind. The listeners fetch the current model at click time.
 */
package com.pelnenix.bearing.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.pelnenix.bearing.R;

/**
 * Binds an appointment's name, time and location, and its accept and decline buttons.
 */
public class ViewAppointmentDetailMainSectionBindingImpl extends ViewAppointmentDetailMainSectionBinding implements com.pelnenix.bearing.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        // Only the location icon needs an id entry; mapBindings places the other bound views
        // without one. The array spans 9 slots, 0 through 8.
        sViewsWithIds.put(R.id.view_appointment_location_icon, 8);
    }
    // views
    // variables
    @Nullable
    private final android.view.View.OnClickListener mCallback1;
    @Nullable
    private final android.view.View.OnClickListener mCallback2;
    // dirty flag
    private long mDirtyFlags = -1L;

    public ViewAppointmentDetailMainSectionBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }
    private ViewAppointmentDetailMainSectionBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Zero observable slots, because the view model is stored without registering it.
        super(bindingComponent, root, 0
            , (com.pelnenix.view.StyledMaterialButton) bindings[6]
            , (com.pelnenix.view.BoundedLinearLayout) bindings[5]
            , (com.pelnenix.view.StyledMaterialButton) bindings[7]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[4]
            , (android.widget.RelativeLayout) bindings[3]
            , (com.pelnenix.view.StyledImageView) bindings[8]
            , (android.widget.TextView) bindings[1]
            , (android.widget.LinearLayout) bindings[0]
            );
        // Resets each bound view's tag after mapBindings has placed the view in its slot.
        this.acceptButton.setTag(null);
        this.appointmentStatusContainer.setTag(null);
        this.declineButton.setTag(null);
        this.viewAppointmentDate.setTag(null);
        this.viewAppointmentLocation.setTag(null);
        this.viewAppointmentLocationContainer.setTag(null);
        this.viewAppointmentName.setTag(null);
        this.viewPersonDetailMainSection.setTag(null);
        setRootTag(root);
        // listeners
        mCallback1 = new com.pelnenix.bearing.generated.callback.OnClickListener(this, 1);
        mCallback2 = new com.pelnenix.bearing.generated.callback.OnClickListener(this, 2);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Sets only the full-rebind bit. Because 0x2 & 0x3 is nonzero, the texts are
                // redrawn as well as the listeners attached.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Matches the id that setViewModel notifies; any other id is rejected with false.
        if (56 == variableId) {
            setViewModel((com.pelnenix.bearing.client.eventguide.detail.appointment.AppointmentDetailMainSectionViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable com.pelnenix.bearing.client.eventguide.detail.appointment.AppointmentDetailMainSectionViewModel ViewModel) {
        // There is no updateRegistration here, so property changes inside the new model never
        // reach onFieldChange.
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(56);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.pelnenix.bearing.client.eventguide.detail.appointment.AppointmentDetailMainSectionViewModel viewModel = mViewModel;

        if ((dirtyFlags & 0x3L) != 0) {
            // When the model or its appointment is null, nothing is written and the views keep
            // whatever they last showed.
            if (viewModel != null && viewModel.appointment != null) {
                androidx.databinding.adapters.TextViewBindingAdapter.setText(this.viewAppointmentName, viewModel.appointment.getName());
                androidx.databinding.adapters.TextViewBindingAdapter.setText(this.viewAppointmentDate, viewModel.getReadableAppointmentDateTime());
                java.lang.String location = viewModel.appointment.getLocation();
                androidx.databinding.adapters.TextViewBindingAdapter.setText(this.viewAppointmentLocation, location);
                // TextUtils.isEmpty covers both null and "", so a missing location hides the
                // location container. For example, location "" gives GONE and "Hall B" gives
                // VISIBLE.
                this.viewAppointmentLocationContainer.setVisibility(android.text.TextUtils.isEmpty(location) ? View.GONE : View.VISIBLE);
            }
        }
        // listeners are set on a full rebind; they read the variables when clicked
        if ((dirtyFlags & 0x2L) != 0) {
            this.acceptButton.setOnClickListener(mCallback1);
            this.declineButton.setOnClickListener(mCallback2);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        switch(sourceId) {
            case 1: {
                com.pelnenix.bearing.client.eventguide.detail.appointment.AppointmentDetailMainSectionViewModel viewModel = mViewModel;
                // Skipping a null model makes a click before setViewModel a no-op.
                if (viewModel != null) {
                    // Passes the clicked button's context, so the model receives a context tied to
                    // the current view hierarchy.
                    viewModel.acceptAppointment(callbackArg_0.getContext());
                }
                break;
            }
            case 2: {
                com.pelnenix.bearing.client.eventguide.detail.appointment.AppointmentDetailMainSectionViewModel viewModel = mViewModel;
                if (viewModel != null) {
                    viewModel.declineAppointment(callbackArg_0.getContext());
                }
                break;
            }
        }
    }
}
