/*
 * Binds one attendee row to its view model and routes row clicks to the picker. Each setter stores
 * its variable, sets a dirty bit, notifies the property id and requests a rebind. executeBindings
 * takes and clears the dirty bits under the lock, reads the attendee's fields and pushes text,
 * visibility and avatar data into the four child views. It also attaches one click listener, whose
 * callback gives the row's attendee to the click handler's addAttendee. Dirty bits: 0x1 click
 * handler, 0x2 view model, 0x4 full invalidate.
 */
package com.pelnenix.bearing.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class AttendeesListItemBindingImpl extends AttendeesListItemBinding implements com.pelnenix.bearing.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // No view needs an id-keyed slot; each of the five slots is cast directly in the private
        // constructor.
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final android.widget.RelativeLayout mboundView0;
    // listeners
    @Nullable
    private final android.view.View.OnClickListener mCallback9;
    // dirty flags
    private long mDirtyFlags = 0xffffffffffffffffL;

    public AttendeesListItemBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 5 slots: 0 is the root RelativeLayout, 1 the avatar, 2 the name, 3 the title, 4 the
        // organization.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private AttendeesListItemBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The superclass expects name (slot 2), organization (4), title (3), then avatar (1).
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[2]
            , (com.pelnenix.view.StyledTextView) bindings[4]
            , (android.widget.TextView) bindings[3]
            , (com.pelnenix.view.PersonAvatarPendingImageLayout) bindings[1]
            );
        this.ccMyContactContactName.setTag(null);
        this.ccMyContactOrganization.setTag(null);
        this.ccMyContactTitle.setTag(null);
        this.listItemAsyncImageLayout.setTag(null);
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // listeners
        mCallback9 = new com.pelnenix.bearing.generated.callback.OnClickListener(this, 1);
        // Runs after mCallback9 is created, because the first binding pass attaches that listener.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // On a full invalidate only 0x4 is set, yet both blocks in executeBindings run:
                // 0x4 & 0x6 = 0x4 and 0x4 & 0x4 = 0x4.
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
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        // Id 10 goes to setClickHandler and 56 to setViewModel, the same ids those setters notify.
        // Any other id returns false, meaning this layout has no such variable.
        if (10 == variableId) {
            setClickHandler((com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel) variable);
        }
        else if (56 == variableId) {
            setViewModel((com.pelnenix.bearing.client.eventguide.attendees.viewmodel.AttendeeListItemViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setClickHandler(@Nullable com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel ClickHandler) {
        this.mClickHandler = ClickHandler;
        synchronized(this) {
            // Bit 0x1 is not in either mask that executeBindings tests (0x6 and 0x4), so changing
            // only the handler rebinds no views; the new handler takes effect at the next click.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(10);
        // requestRebind schedules executeBindings rather than running it now, so several setter
        // calls can be handled in one pass.
        super.requestRebind();
    }
    @Override
    public void setViewModel(@Nullable com.pelnenix.bearing.client.eventguide.attendees.viewmodel.AttendeeListItemViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Bit 0x2 is in mask 0x6, so a new view model refreshes every text, visibility and
            // avatar value.
            mDirtyFlags |= 0x2L;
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
        // Copying and clearing the flags under the lock means bits set by a setter during this
        // pass are kept for the next pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String viewModelAttendeeGetOrganizationName = null;
        java.lang.String viewModelAttendeeName = null;
        int viewModelGetTextViewVisibilityViewModelAttendeeNameInt0ViewModelAttendeeNameString0 = 0;
        java.lang.String viewModelAttendeeAvatarUrl = null;
        com.pelnenix.bearing.client.eventguide.attendees.viewmodel.AttendeeListItemViewModel viewModel = mViewModel;
        int viewModelGetTextViewVisibilityViewModelAttendeeOrg = 0;
        java.lang.String viewModelAttendeeOrg = null;
        java.lang.String viewModelAttendeeInitials = null;
        int viewModelGetTextViewVisibilityViewModelAttendeeJobTitleInt0ViewModelAttendeeJobTitleString0 = 0;
        com.pelnenix.bearing.client.model.Attendee viewModelAttendee = null;
        java.lang.String viewModelAttendeeJobTitle = null;

        // True for a view-model change (0x2) or a full invalidate (0x4).
        if ((dirtyFlags & 0x6L) != 0) {



                // With a null view model every string stays null and every visibility stays 0.
                if (viewModel != null) {
                    // read viewModel.attendee
                    viewModelAttendee = viewModel.attendee;
                    // read viewModel.getAttendeeName()
                    viewModelAttendeeName = viewModel.getAttendeeName();
                }
                // The attendee may be null even when the view model is not; then the organization,
                // title, avatar URL and initials stay null while the name still comes from
                // getAttendeeName.
                if (viewModelAttendee != null) {
                    // read viewModel.attendee.organizationName
                    viewModelAttendeeOrg = viewModelAttendee.getOrganizationName();
                    // read viewModel.attendee.jobTitle
                    viewModelAttendeeJobTitle = viewModelAttendee.getJobTitle();
                    // read viewModel.attendee.avatarUrl
                    viewModelAttendeeAvatarUrl = viewModelAttendee.getAvatarUrl();
                    // read viewModel.attendee.initials
                    viewModelAttendeeInitials = viewModelAttendee.getInitials();
                }


                // read viewModel.getTextViewVisibility(viewModel.getAttendeeName())
                viewModelGetTextViewVisibilityViewModelAttendeeNameInt0ViewModelAttendeeNameString0 = (viewModel != null) ? viewModel.getTextViewVisibility(viewModelAttendeeName) : 0;
                // read viewModel.getTextViewVisibility(viewModel.attendee.organizationName)
                viewModelGetTextViewVisibilityViewModelAttendeeOrg = (viewModel != null) ? viewModel.getTextViewVisibility(viewModelAttendeeOrg) : 0;
                // read viewModel.getTextViewVisibility(viewModel.attendee.jobTitle)
                viewModelGetTextViewVisibilityViewModelAttendeeJobTitleInt0ViewModelAttendeeJobTitleString0 = (viewModel != null) ? viewModel.getTextViewVisibility(viewModelAttendeeJobTitle) : 0;
        }
        // A visibility of 0 is View.VISIBLE, so with a null view model all three text views stay
        // shown with null text.
        if ((dirtyFlags & 0x6L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.ccMyContactContactName, viewModelAttendeeName);
            this.ccMyContactContactName.setVisibility(viewModelGetTextViewVisibilityViewModelAttendeeNameInt0ViewModelAttendeeNameString0);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.ccMyContactOrganization, viewModelAttendeeOrg);
            this.ccMyContactOrganization.setVisibility(viewModelGetTextViewVisibilityViewModelAttendeeOrg);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.ccMyContactTitle, viewModelAttendeeJobTitle);
            this.ccMyContactTitle.setVisibility(viewModelGetTextViewVisibilityViewModelAttendeeJobTitleInt0ViewModelAttendeeJobTitleString0);
            com.pelnenix.bearing.client.util.BindingAdaptersKt.loadAvatarImage(this.listItemAsyncImageLayout, viewModelAttendeeAvatarUrl, viewModelAttendeeInitials);
        }
        // mCallback9 never changes, so the listener is attached only on a full invalidate.
        if ((dirtyFlags & 0x4L) != 0) {

            this.mboundView0.setOnClickListener(mCallback9);
        }
    }
    // Listeners
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        // clickHandler != null
        boolean clickHandlerJavaLangObjectNull = false;
        // clickHandler
        com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel clickHandler = mClickHandler;
        // viewModel != null
        boolean viewModelJavaLangObjectNull = false;
        // viewModel
        com.pelnenix.bearing.client.eventguide.attendees.viewmodel.AttendeeListItemViewModel viewModel = mViewModel;



        clickHandlerJavaLangObjectNull = (clickHandler) != (null);
        viewModelJavaLangObjectNull = (viewModel) != (null);
        // The click does nothing unless both the handler and the view model are set;
        // viewModel.attendee is passed as it is, even when null.
        if (clickHandlerJavaLangObjectNull) {
            if (viewModelJavaLangObjectNull) {


                clickHandler.addAttendee(viewModel.attendee);
            }
        }
    }
}
