/*
 * Binds one AppointmentAttendeeViewModel to an attendee row. All pending work is held in the bits
 * of mDirtyFlags. Bit 0x1 is set when the watched appointment state reports a change, 0x2 when a
 * new view model is set, and 0x4 on a full invalidate. Setters and field callbacks only set bits
 * and request a rebind. executeBindings later takes and clears the bits under the lock and writes
 * the avatar, texts, visibilities and state into the views. Clicks go through mCallback1, which
 * reads mViewModel at click time.
 */
package com.pelnenix.bearing.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.pelnenix.bearing.R;

/**
 * One attendee of an appointment: avatar, name, title, company and the attendee's answer; a tap opens the attendee.
 */
public class AppointmentDetailRowAttendeesBindingImpl extends AppointmentDetailRowAttendeesBinding implements com.pelnenix.bearing.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Null, because every view this binding keeps comes from the six slots filled by
        // mapBindings.
        sViewsWithIds = null;
    }
    // views
    // variables
    @Nullable
    private final android.view.View.OnClickListener mCallback1;
    // dirty flag
    private long mDirtyFlags = -1L;

    public AppointmentDetailRowAttendeesBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Six slots; indexes 0 to 5 are the row, avatar, name, title, company and state, in the
        // order the private constructor casts them.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private AppointmentDetailRowAttendeesBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // One observable slot: slot 0 watches the attendee's appointment state.
        super(bindingComponent, root, 1
            , (android.widget.RelativeLayout) bindings[0]
            , (com.pelnenix.view.PersonAvatarPendingImageLayout) bindings[1]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[5]
            );
        // Drops the layout's marker tags once the views are found, which frees each view's tag for
        // other uses.
        this.appointmentAttendeeRow.setTag(null);
        this.appointmentAttendeeAvatar.setTag(null);
        this.appointmentAttendeeName.setTag(null);
        this.appointmentAttendeeTitle.setTag(null);
        this.appointmentAttendeeCompany.setTag(null);
        this.appointmentAttendeeState.setTag(null);
        // Stores this binding on the root so that bind can find it again later.
        setRootTag(root);
        // listeners
        mCallback1 = new com.pelnenix.bearing.generated.callback.OnClickListener(this, 1);
        // Sets only the full-rebind bit and schedules the first pass, which writes every view and
        // installs the click listener.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x4L;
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
        // Any other id returns false so the caller can tell that the variable is not part of this
        // layout.
        if (56 == variableId) {
            setViewModel((com.pelnenix.bearing.client.eventguide.detail.appointment.AppointmentAttendeeViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable com.pelnenix.bearing.client.eventguide.detail.appointment.AppointmentAttendeeViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        // Observers of the binding hear about the new model at once; the views update later, when
        // the requested rebind runs.
        notifyPropertyChanged(56);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // field 0: the attendee's answer, which accept / decline change while the row shows
        if (localFieldId == 0 && fieldId == com.pelnenix.bearing.BR._all) {
            synchronized(this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            // Taking and clearing the bits together means a change that arrives during the pass
            // sets fresh bits and triggers another pass, so it is not lost.
            mDirtyFlags = 0;
        }
        com.pelnenix.bearing.client.eventguide.detail.appointment.AppointmentAttendeeViewModel viewModel = mViewModel;

        // 0x7 covers all three bits, so any change rewrites every view in the row.
        if ((dirtyFlags & 0x7L) != 0) {
            // Registering again on every pass moves the watch to the current attendee's state and
            // drops a replaced one; passing null stops watching.
            updateRegistration(0, viewModel != null && viewModel.attendee != null ? viewModel.attendee.appointmentState : null);
            // With no model or no attendee the views keep what they showed before; nothing is
            // cleared.
            if (viewModel != null && viewModel.attendee != null) {
                com.pelnenix.bearing.client.util.BindingAdaptersKt.loadAvatarImage(this.appointmentAttendeeAvatar, viewModel.attendee.getAvatarUrl(), viewModel.attendee.getInitials());
                androidx.databinding.adapters.TextViewBindingAdapter.setText(this.appointmentAttendeeName, viewModel.attendee.getName());
                androidx.databinding.adapters.TextViewBindingAdapter.setText(this.appointmentAttendeeTitle, viewModel.attendee.getTitle());
                // Visibility for title and company comes from the model's getTextViewVisibility,
                // applied to the same string that was set as the text.
                this.appointmentAttendeeTitle.setVisibility(viewModel.getTextViewVisibility(viewModel.attendee.getTitle()));
                androidx.databinding.adapters.TextViewBindingAdapter.setText(this.appointmentAttendeeCompany, viewModel.attendee.getCompany());
                this.appointmentAttendeeCompany.setVisibility(viewModel.getTextViewVisibility(viewModel.attendee.getCompany()));
                com.pelnenix.bearing.client.eventguide.detail.appointment.AppointmentAttendeeViewModel.loadAppointmentState(this.appointmentAttendeeState, viewModel.attendee.getAppointmentState());
            }
        }
        // listeners are set on a full rebind; they read the variables when clicked
        if ((dirtyFlags & 0x4L) != 0) {
            // Runs only on the 0x4 bit, that is on the first bind or after invalidateAll; the
            // listener object never changes.
            this.appointmentAttendeeRow.setOnClickListener(mCallback1);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        switch(sourceId) {
            case 1: {
                com.pelnenix.bearing.client.eventguide.detail.appointment.AppointmentAttendeeViewModel viewModel = mViewModel;
                // A tap before any model is set does nothing.
                if (viewModel != null) {
                    viewModel.showDetailPage(callbackArg_0);
                }
                break;
            }
        }
    }
}
