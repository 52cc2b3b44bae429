/*
 * Concrete binding for a pending-contact row that only wires clicks: the row opens the contact
 * detail, one button accepts the contact and the other ignores it, each through
 * PendingContactItemViewModel. mDirtyFlags uses bit 0x1 for a new item view model and 0x2 for a
 * full refresh. executeBindings attaches listeners only on 0x2, and no view content is bound from
 * the model. Because each click reads mItemViewModel when it happens, replacing the model needs no
 * new listeners.
 */
package com.pelnenix.bearing.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.generated.callback.OnClickListener;

public class ListItemMyContactPendingContactBindingImpl extends ListItemMyContactPendingContactBinding
        implements OnClickListener.Listener {

        @Nullable
        private static final ViewDataBinding.IncludedLayouts sIncludes = null;
        /**
         * Eight views that have ids but no expressions, mapped into slots 4 to 11 of the 12-slot
         * bindings array.
         */
        @Nullable
        private static final SparseIntArray sViewsWithIds = new SparseIntArray();
        /**
         * All bits are set until the constructor's invalidateAll resets the value to 0x2.
         */
        private long mDirtyFlags = -1L;
        /**
         * Listeners are created once in the constructor with source ids 2, 3 and 1.
         */
        @Nullable
        private final android.view.View.OnClickListener mCallback7;
        @Nullable
        private final android.view.View.OnClickListener mCallback8;
        @Nullable
        private final android.view.View.OnClickListener mCallback6;

        static {
            sViewsWithIds.put(R.id.guidelinePaddingStart, 4);
            sViewsWithIds.put(R.id.guidelinePaddingTop, 5);
            sViewsWithIds.put(R.id.guidelinePaddingEnd, 6);
            sViewsWithIds.put(R.id.guideLinePaddingBot, 7);
            sViewsWithIds.put(R.id.cc_my_contact_contact_name, 8);
            sViewsWithIds.put(R.id.cc_my_contact_contact_title, 9);
            sViewsWithIds.put(R.id.cc_my_contact_contact_organization, 10);
            sViewsWithIds.put(R.id.flow_id, 11);
        }

    public ListItemMyContactPendingContactBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds));
    }
    private ListItemMyContactPendingContactBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // No observable fields are used, so localFieldCount is 0 and onFieldChange has nothing to
        // handle.
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[8]
            , (android.widget.TextView) bindings[10]
            , (android.widget.TextView) bindings[9]
            , (com.pelnenix.view.StyledMaterialButton) bindings[2]
            , (com.pelnenix.view.StyledMaterialButton) bindings[3]
            , (com.pelnenix.view.PersonAvatarPendingImageLayout) bindings[1]
            , (com.pelnenix.bearing.client.view.FlowLayout) bindings[11]
            , (androidx.constraintlayout.widget.Guideline) bindings[7]
            , (androidx.constraintlayout.widget.Guideline) bindings[6]
            , (androidx.constraintlayout.widget.Guideline) bindings[4]
            , (androidx.constraintlayout.widget.Guideline) bindings[5]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            );
        this.ccMyContactPendingContactAcceptButton.setTag(null);
        this.ccMyContactPendingContactIgnoreButton.setTag(null);
        this.contactListItemAsyncImageLayout.setTag(null);
        this.pendingContactListItemContainer.setTag(null);
        setRootTag(root);
        // Source 1 is the row container, 2 the accept button and 3 the ignore button.
        mCallback7 = new OnClickListener(this, 2);
        mCallback8 = new OnClickListener(this, 3);
        mCallback6 = new OnClickListener(this, 1);
        invalidateAll();
    }

    /**
     * Sets exactly 0x2 so that the next pass attaches the listeners.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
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

    /**
     * Variable id 29 is the only one accepted, and it goes to setItemViewModel; any other id
     * returns false.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (29 == variableId) {
            setItemViewModel((com.pelnenix.bearing.client.eventguide.contacts.viewmodel.PendingContactItemViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Marks 0x1 and requests a rebind. The pass that follows has no view work for that bit, but
     * mItemViewModel is already in place for the next click.
     */
    @Override
    public void setItemViewModel(@Nullable com.pelnenix.bearing.client.eventguide.contacts.viewmodel.PendingContactItemViewModel ItemViewModel) {
        this.mItemViewModel = ItemViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(29);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
        }
        return false;
    }

    /**
     * Clears the flags under the lock; listeners are reattached only when the full-refresh bit was
     * among them.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }

        if ((dirtyFlags & 0x2L) != 0) {

            this.ccMyContactPendingContactAcceptButton.setOnClickListener(mCallback7);
            this.ccMyContactPendingContactIgnoreButton.setOnClickListener(mCallback8);
            this.pendingContactListItemContainer.setOnClickListener(mCallback6);
        }
    }

    /**
     * Routes clicks by source id; a null item view model turns any click into a no-op.
     */
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        switch(sourceId) {
            case 1: {
                // localize variables for thread safety
                // itemViewModel
                com.pelnenix.bearing.client.eventguide.contacts.viewmodel.PendingContactItemViewModel itemViewModel = mItemViewModel;
                // itemViewModel != null
                boolean itemViewModelNotNull = false;


                // data binding null check
                itemViewModelNotNull = (itemViewModel) != (null);
                if (itemViewModelNotNull) {


                    // The clicked view is passed on here, unlike the two button actions, which
                    // take no argument.
                    itemViewModel.viewContactDetail(callbackArg_0);
                }
                break;
            }
            case 2: {
                // localize variables for thread safety
                // itemViewModel
                com.pelnenix.bearing.client.eventguide.contacts.viewmodel.PendingContactItemViewModel itemViewModel = mItemViewModel;
                // itemViewModel != null
                boolean itemViewModelNotNull = false;


                // data binding null check
                itemViewModelNotNull = (itemViewModel) != (null);
                if (itemViewModelNotNull) {


                    itemViewModel.acceptContact();
                }
                break;
            }
            case 3: {
                // localize variables for thread safety
                // itemViewModel
                com.pelnenix.bearing.client.eventguide.contacts.viewmodel.PendingContactItemViewModel itemViewModel = mItemViewModel;
                // itemViewModel != null
                boolean itemViewModelNotNull = false;


                // data binding null check
                itemViewModelNotNull = (itemViewModel) != (null);
                if (itemViewModelNotNull) {


                    itemViewModel.ignoreContact();
                }
                break;
            }
        }
    }
}
