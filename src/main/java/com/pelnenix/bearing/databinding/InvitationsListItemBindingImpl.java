/*
 * Binds one invitation row to an InvitationsListItemViewModel. It maps the row's views, writes the
 * view model's texts and visibilities into them, and sends three click targets back to the view
 * model. Changes are tracked in mDirtyFlags: bit 0x1 means the appointment's observable state
 * changed, 0x2 means a new view model was set, and 0x4 means a full refresh. setViewModel,
 * onFieldChange and invalidateAll set bits and ask for a rebind, and executeBindings consumes
 * those bits later. The appointment state is the only observed field, so a state change alone
 * updates the accept button text and pill view without re-reading the values that depend on bit
 * 0x2.
 */
package com.pelnenix.bearing.databinding;

import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ObservableField;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.generated.callback.OnClickListener;
import com.pelnenix.view.StyledMaterialButton;

public class InvitationsListItemBindingImpl extends InvitationsListItemBinding implements OnClickListener.Listener {

        /**
         * There are no included layouts, so mapBindings receives null for them.
         */
        @Nullable
        private static final ViewDataBinding.IncludedLayouts sIncludes = null;
        /**
         * Maps the two views that have ids but no binding expressions to their slots 9 and 10 in
         * the bindings array, so mapBindings can still find them.
         */
        @Nullable
        private static final SparseIntArray sViewsWithIds = new SparseIntArray();
        /**
         * Starts with every bit set; the constructor's invalidateAll narrows it to 0x4 before the
         * first pass.
         */
        private long mDirtyFlags = -1L;
        /**
         * The click listeners are created once in the constructor with source ids 2, 3 and 1, and
         * each one forwards to _internalCallbackOnClick with its id.
         */
        @Nullable
        private final android.view.View.OnClickListener mCallback15;
        @Nullable
        private final android.view.View.OnClickListener mCallback16;
        @Nullable
        private final android.view.View.OnClickListener mCallback14;

        static {
            sViewsWithIds.put(R.id.appointment_item_pill_view, 9);
            sViewsWithIds.put(R.id.view_appointment_location_icon, 10);
        }

    /**
     * mapBindings walks root and fills an array of 11 views indexed by the layout's binding slots,
     * which the private constructor then unpacks.
     */
    public InvitationsListItemBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
    }
    private InvitationsListItemBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // A localFieldCount of 1 reserves one observer slot, used for the appointment state field
        // at local id 0.
        super(bindingComponent, root, 1
            , (StyledMaterialButton) bindings[7]
            , (android.view.View) bindings[9]
            , (com.pelnenix.view.BoundedLinearLayout) bindings[6]
            , (StyledMaterialButton) bindings[8]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[5]
            , (android.widget.RelativeLayout) bindings[4]
            , (com.pelnenix.view.StyledImageView) bindings[10]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[1]
            , (LinearLayout) bindings[0]
            );
        // Clears the tags the layout used to mark bound views, now that mapBindings has located
        // them.
        this.acceptButton.setTag(null);
        this.appointmentStatusContainer.setTag(null);
        this.declineButton.setTag(null);
        this.viewAppointmentDate.setTag(null);
        this.viewAppointmentLocation.setTag(null);
        this.viewAppointmentLocationContainer.setTag(null);
        this.viewAppointmentName.setTag(null);
        this.viewAppointmentRequester.setTag(null);
        this.viewInvitationsListItem.setTag(null);
        // Tags the root with this binding so the binding can be retrieved from the view later.
        setRootTag(root);
        // Ids 1 to 3 are the sourceId values that _internalCallbackOnClick switches on: 1 is the
        // whole row, 2 the accept button and 3 the decline button.
        mCallback15 = new OnClickListener(this, 2);
        mCallback16 = new OnClickListener(this, 3);
        mCallback14 = new OnClickListener(this, 1);
        // Schedules the first binding pass with the full-refresh bit.
        invalidateAll();
    }

    /**
     * Replaces the flags with 0x4 rather than ORing it in. 0x4 satisfies every mask in
     * executeBindings (0x7, 0x6 and 0x4), so the next pass rewrites every view and attaches the
     * listeners.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    /**
     * Reports true while any dirty bit is still waiting for executeBindings, reading under the
     * same lock the writers use.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only variable id 56 is accepted, and it is routed to setViewModel. Any other id returns
     * false, so the caller knows the variable does not belong to this layout.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (56 == variableId) {
            setViewModel((com.pelnenix.bearing.client.eventguide.invitations.viewmodel.InvitationsListItemViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Stores the view model before marking bit 0x2, so the pass that follows reads the new
     * instance; observers of property 56 are then notified and a rebind is requested.
     */
    @Override
    public void setViewModel(@Nullable com.pelnenix.bearing.client.eventguide.invitations.viewmodel.InvitationsListItemViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(56);
        super.requestRebind();
    }

    /**
     * Called when a registered observable changes. Local field 0 is the appointment state
     * registered in executeBindings, and all other ids are ignored.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelAppointmentAppointmentState((androidx.databinding.ObservableField<com.pelnenix.bearing.client.model.ScheduleItemInvitee.State>) object, fieldId);
        }
        return false;
    }
    /**
     * Only fieldId 0, which the library uses for a whole-object change, marks bit 0x1; returning
     * true lets the base class schedule a rebind.
     */
    private boolean onChangeViewModelAppointmentAppointmentState(androidx.databinding.ObservableField<com.pelnenix.bearing.client.model.ScheduleItemInvitee.State> ViewModelAppointmentAppointmentState, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    /**
     * Runs one binding pass, driven by the flags captured at its start.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Takes the pending flags and clears them under the lock, so a change that arrives during
        // this pass sets fresh bits and causes another pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // localize variables for thread safety
        java.lang.String viewModelGetReadableAppointmentDateTime = null;
        java.lang.String viewModelAppointmentRequestersName = null;
        java.lang.String viewModelAppointmentDetailLocation = null;
        java.lang.String viewModelAppointmentDetailName = null;
        com.pelnenix.bearing.client.eventguide.detail.model.Appointment viewModelAppointment = null;
        String appointmentRequesterLabel = null;
        String acceptButtonText = null;
        int viewModelGetLeftButtonVisibility = 0;
        ScheduleItemInvitee.State viewModelAppointmentAppointmentStateGetValue = null;
        androidx.databinding.ObservableField<com.pelnenix.bearing.client.model.ScheduleItemInvitee.State> viewModelAppointmentAppointmentState = null;
        int viewModelGetRightButtonText = 0;
        // The field is read once, and every read below uses this local even if setViewModel
        // replaces the field mid-pass.
        com.pelnenix.bearing.client.eventguide.invitations.viewmodel.InvitationsListItemViewModel viewModel = mViewModel;
        boolean viewModelAppointmentDetailLocationEmpty = false;
        boolean appointmentPending = false;
        boolean appointmentAccepted = false;
        boolean viewModelAppointmentSelfRequester = false;
        int pillViewVisibility = 0;
        int locationContainerVisibility = 0;
        int requesterVisibility = 0;

        // Nothing is computed unless some bit is set.
        if ((dirtyFlags & 0x7L) != 0) {

            // Texts and button settings from the view model are read only for a new view model or
            // a full refresh; a state change alone (0x1) skips them.
            if ((dirtyFlags & 0x6L) != 0) {

                // With a null view model the defaults of null and 0 stay in place.
                if (viewModel != null) {
                    // read viewModel.getReadableAppointmentDateTime()
                    viewModelGetReadableAppointmentDateTime = viewModel.getReadableAppointmentDateTime();
                    viewModelGetLeftButtonVisibility = viewModel.getLeftButtonVisibility();
                    // read viewModel.getAppointmentRequestersName()
                    viewModelAppointmentRequestersName = viewModel.getAppointmentRequestersName();
                    // read viewModel.getRightButtonText()
                    viewModelGetRightButtonText = viewModel.getRightButtonText();
                }

                // The requester's name is filled into the appointment_requested_by_label format
                // string, read through this view's Resources.
                appointmentRequesterLabel = this.viewAppointmentRequester.getResources().getString(R.string.appointment_requested_by_label, viewModelAppointmentRequestersName);
            }

            if (viewModel != null) {
                // read viewModel.appointment
                viewModelAppointment = viewModel.appointment;
            }
            if (viewModelAppointment != null) {
                viewModelAppointmentAppointmentState = viewModelAppointment.appointmentState;
            }
            // Moves the observer for local field 0 onto the current state field. With a null field
            // the old registration is dropped, so a replaced appointment stops triggering rebinds.
            updateRegistration(0, viewModelAppointmentAppointmentState);

            if (viewModelAppointmentAppointmentState != null) {
                viewModelAppointmentAppointmentStateGetValue = viewModelAppointmentAppointmentState.get();
            }

            // A missing state makes both flags false. Example: PENDING hides the pill and keeps
            // the accept text; ACCEPTED shows the pill and switches the text to
            // universal_accepted; null shows the pill with the accept text.
            appointmentPending = viewModelAppointmentAppointmentStateGetValue == ScheduleItemInvitee.State.PENDING;
            appointmentAccepted = viewModelAppointmentAppointmentStateGetValue == ScheduleItemInvitee.State.ACCEPTED;
            if((dirtyFlags & 0x7L) != 0) {
                if(appointmentPending) {
                        dirtyFlags |= 0x10L;
                }
                else {
                        dirtyFlags |= 0x8L;
                }
            }
            if((dirtyFlags & 0x7L) != 0) {
                if(appointmentAccepted) {
                        dirtyFlags |= 0x400L;
                }
                else {
                        dirtyFlags |= 0x200L;
                }
            }

            pillViewVisibility = appointmentPending ? View.GONE : View.VISIBLE;
            acceptButtonText = this.acceptButton.getResources().getString(appointmentAccepted ? R.string.universal_accepted : R.string.schedule_schedule_item_accept_button);

            // Appointment details are also read only under 0x6, even though the appointment itself
            // was fetched above for its state.
            if ((dirtyFlags & 0x6L) != 0) {

                if (viewModelAppointment != null) {
                    viewModelAppointmentSelfRequester = viewModelAppointment.isSelfRequester();
                    viewModelAppointmentDetailLocation = viewModelAppointment.getLocation();
                    viewModelAppointmentDetailName = viewModelAppointment.getName();
                }
                if((dirtyFlags & 0x6L) != 0) {
                    if(viewModelAppointmentSelfRequester) {
                            dirtyFlags |= 0x100L;
                    }
                    else {
                            dirtyFlags |= 0x80L;
                    }
                }
                // The requester line is hidden when the current user is the requester.
                requesterVisibility = viewModelAppointmentSelfRequester ? View.GONE : View.VISIBLE;

                // TextUtils.isEmpty is true for both null and "", so a missing or empty location
                // hides the whole location container: "" gives GONE, "Hall B" gives VISIBLE.
                viewModelAppointmentDetailLocationEmpty = TextUtils.isEmpty(viewModelAppointmentDetailLocation);
                if((dirtyFlags & 0x6L) != 0) {
                    if(viewModelAppointmentDetailLocationEmpty) {
                            dirtyFlags |= 0x40L;
                    }
                    else {
                            dirtyFlags |= 0x20L;
                    }
                }
                locationContainerVisibility = viewModelAppointmentDetailLocationEmpty ? View.GONE : View.VISIBLE;
            }
        }
        // State-dependent views are written for any dirty bit, because the state can change
        // without a new view model.
        if ((dirtyFlags & 0x7L) != 0) {
            TextViewBindingAdapter.setText(this.acceptButton, acceptButtonText);
            this.appointmentItemPillView.setVisibility(pillViewVisibility);
        }
        // Listeners are attached only on a full refresh. They read mViewModel at click time, so a
        // later setViewModel needs no reattachment.
        if ((dirtyFlags & 0x4L) != 0) {
            this.acceptButton.setOnClickListener(mCallback15);
            this.declineButton.setOnClickListener(mCallback16);
            this.viewInvitationsListItem.setOnClickListener(mCallback14);
        }
        // All texts and visibilities derived from the view model are written together, under the
        // same mask used to compute them.
        if ((dirtyFlags & 0x6L) != 0) {
            this.acceptButton.setVisibility(viewModelGetLeftButtonVisibility);
            this.declineButton.setText(viewModelGetRightButtonText);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.viewAppointmentDate, viewModelGetReadableAppointmentDateTime);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.viewAppointmentLocation, viewModelAppointmentDetailLocation);
            this.viewAppointmentLocationContainer.setVisibility(locationContainerVisibility);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.viewAppointmentName, viewModelAppointmentDetailName);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.viewAppointmentRequester, appointmentRequesterLabel);
            this.viewAppointmentRequester.setVisibility(requesterVisibility);
        }
    }

    /**
     * Dispatches clicks by the source id each OnClickListener received in the constructor. The
     * view model is read at click time, a null one makes the click do nothing, and each action
     * receives the root's Context.
     */
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        switch(sourceId) {
            // A click on the row opens the detail page.
            case 1: {
                // localize variables for thread safety
                // viewModel != null
                boolean viewModelNotNull = false;
                // viewModel
                com.pelnenix.bearing.client.eventguide.invitations.viewmodel.InvitationsListItemViewModel viewModel = mViewModel;


                // data binding null check
                viewModelNotNull = (viewModel) != (null);
                if (viewModelNotNull) {

                                // viewModel.navigateToDetailPage(getRoot().getContext())
                                viewModel.navigateToDetailPage(getRoot().getContext());
                }
                break;
            }
            // Accept button.
            case 2: {
                // localize variables for thread safety
                // viewModel
                com.pelnenix.bearing.client.eventguide.invitations.viewmodel.InvitationsListItemViewModel viewModel = mViewModel;
                // viewModel != null
                boolean viewModelNotNull = false;


                // data binding null check
                viewModelNotNull = (viewModel) != (null);
                if (viewModelNotNull) {

                                // viewModel.acceptAppointment(getRoot().getContext())
                                viewModel.acceptAppointment(getRoot().getContext());
                }
                break;
            }
            // The decline button delegates to rightButtonAction, matching the label it shows from
            // getRightButtonText.
            case 3: {
                // localize variables for thread safety
                // viewModel != null
                boolean viewModelNotNull = false;
                // viewModel
                com.pelnenix.bearing.client.eventguide.invitations.viewmodel.InvitationsListItemViewModel viewModel = mViewModel;


                // data binding null check
                viewModelNotNull = (viewModel) != (null);
                if (viewModelNotNull) {

                                // viewModel.rightButtonAction(getRoot().getContext())
                                viewModel.rightButtonAction(getRoot().getContext());
                }
                break;
            }
        }
    }
}
