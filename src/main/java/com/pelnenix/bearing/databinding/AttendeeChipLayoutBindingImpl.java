/*
 * Binds attendee, isRemovable and viewModel to a chip. Each setter sets its own bit (0x1, 0x2 and
 * 0x4) and schedules a rebind; 0x8 is the full-invalidate bit. executeBindings recomputes the name
 * and the remove-button visibility whenever any bit is set, and installs the click listener only
 * on a full rebind. Nothing is observed, so a change inside an Attendee shows only after a
 * variable is set again or the binding is invalidated. The remove tap checks the current variables
 * again before asking the view model to remove the attendee.
 */
package com.pelnenix.bearing.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.pelnenix.bearing.R;

/**
 * A chosen attendee in the attendee picker: the name, and a remove button when the attendee may be removed.
 */
public class AttendeeChipLayoutBindingImpl extends AttendeeChipLayoutBinding implements com.pelnenix.bearing.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = null;
    }
    // views
    // variables
    @Nullable
    private final android.view.View.OnClickListener mCallback1;
    // dirty flag
    private long mDirtyFlags = -1L;

    public AttendeeChipLayoutBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Three slots: chip, name and remove button, in the order the private constructor casts
        // them.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private AttendeeChipLayoutBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Zero observable slots, which is why onFieldChange always returns false.
        super(bindingComponent, root, 0
            , (android.widget.LinearLayout) bindings[0]
            , (android.widget.TextView) bindings[1]
            , (android.widget.ImageView) bindings[2]
            );
        this.attendeeChip.setTag(null);
        this.attendeeChipName.setTag(null);
        this.attendeeChipRemove.setTag(null);
        setRootTag(root);
        // listeners
        mCallback1 = new com.pelnenix.bearing.generated.callback.OnClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Only the full-rebind bit, which the first pass needs to install the listener and
                // fill in every view.
                mDirtyFlags = 0x8L;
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
        // The ids 2, 28 and 56 match the notifyPropertyChanged calls in the setters for attendee,
        // isRemovable and viewModel; any other id returns false.
        if (2 == variableId) {
            setAttendee((com.pelnenix.bearing.client.model.Attendee) variable);
        }
        else if (28 == variableId) {
            setIsRemovable((java.lang.Boolean) variable);
        }
        else if (56 == variableId) {
            setViewModel((com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setAttendee(@Nullable com.pelnenix.bearing.client.model.Attendee Attendee) {
        this.mAttendee = Attendee;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    public void setIsRemovable(@Nullable java.lang.Boolean IsRemovable) {
        this.mIsRemovable = IsRemovable;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(28);
        super.requestRebind();
    }

    @Override
    public void setViewModel(@Nullable com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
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
            // Taking and clearing the bits under the lock lets changes that arrive during the pass
            // schedule another pass instead of being lost.
            mDirtyFlags = 0;
        }
        com.pelnenix.bearing.client.model.Attendee attendee = mAttendee;
        java.lang.Boolean isRemovable = mIsRemovable;
        com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel viewModel = mViewModel;

        // 0xf covers all four bits, so setting only the view model also recomputes the name and
        // the visibility, even though neither reads it.
        if ((dirtyFlags & 0xfL) != 0) {
            // A new AttendeeListItemViewModel is built around the attendee on every pass; the
            // attendee is passed as is, even when it has not been set yet.
            java.lang.String attendeeName = com.pelnenix.bearing.client.eventguide.attendees.viewmodel.AttendeeListItemViewModel.newInstance(attendee).getAttendeeName();
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.attendeeChipName, attendeeName);
            // safeUnbox turns null into false, so the remove button stays hidden until isRemovable
            // is set to true.
            boolean removable = androidx.databinding.ViewDataBinding.safeUnbox(isRemovable);
            // GONE rather than INVISIBLE, so a chip without the button takes up no space for it.
            this.attendeeChipRemove.setVisibility(removable ? View.VISIBLE : View.GONE);
        }
        // listeners are set on a full rebind; they read the variables when clicked
        if ((dirtyFlags & 0x8L) != 0) {
            // The listener is set even while the button is hidden; the click handler does its own
            // check.
            this.attendeeChipRemove.setOnClickListener(mCallback1);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        switch(sourceId) {
            case 1: {
                com.pelnenix.bearing.client.model.Attendee attendee = mAttendee;
                java.lang.Boolean isRemovable = mIsRemovable;
                com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel viewModel = mViewModel;
                // Removability is checked again at click time, so a chip whose flag was turned off
                // before the rebind ran still cannot remove its attendee; with no view model the
                // tap does nothing.
                if (viewModel != null && androidx.databinding.ViewDataBinding.safeUnbox(isRemovable)) {
                    // Passes the chip's root view, not the tapped icon, together with the attendee
                    // that is set at click time.
                    viewModel.removeAttendee(getRoot(), attendee);
                }
                break;
            }
        }
    }
}
