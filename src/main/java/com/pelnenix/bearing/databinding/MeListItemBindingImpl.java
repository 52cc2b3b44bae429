/*
 * Keeps a me-list row in step with its MeListItemViewModel: title, icon, badge text and
 * visibility, content description, and a click on the row. The view model is registered as
 * observable slot 0, so its change notices reach onFieldChange, which turns field ids into dirty
 * bits. setViewModel and invalidateAll also set bits, and executeBindings reads only the values
 * whose bit groups are set. Bit 0x1 means a new view model or field 0, 0x2 field 21, 0x4 field 51,
 * and 0x8 a full rebind. Clicks go through one callback that reads the current view model when the
 * click happens.
 */
package com.pelnenix.bearing.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

public class MeListItemBindingImpl extends MeListItemBinding implements com.pelnenix.bearing.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // No ids are mapped, so mapBindings finds all four slots among the layout's bound views.
        sViewsWithIds = null;
    }
    @Nullable
    private final android.view.View.OnClickListener mCallback1;
    // dirty flag
    private long mDirtyFlags = -1L;

    public MeListItemBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private MeListItemBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // A local field count of 1 reserves slot 0 for watching the view model. Slot 0 is the row
        // container, slot 1 the icon, slot 2 the title and slot 3 the badge.
        super(bindingComponent, root, 1
            , (com.pelnenix.view.StyledTextView) bindings[3]
            , (android.widget.RelativeLayout) bindings[0]
            , (com.pelnenix.view.StyledImageView) bindings[1]
            , (android.widget.TextView) bindings[2]
            );
        this.listItemBadge.setTag(null);
        this.listItemComplex.setTag(null);
        this.listItemIcon.setTag(null);
        this.listItemTitle.setTag(null);
        setRootTag(root);
        // listeners
        mCallback1 = new com.pelnenix.bearing.generated.callback.OnClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x8 falls inside every mask in executeBindings (0x9, 0xb, 0xd and 0x8), so
                // setting it alone rebinds every view and reattaches the click listener.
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
        if (56 == variableId) {
            setViewModel((com.pelnenix.bearing.client.eventguide.me.viewmodel.MeListItemViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable com.pelnenix.bearing.client.eventguide.me.viewmodel.MeListItemViewModel ViewModel) {
        // Registering slot 0 moves observation from the previous view model to this one, so change
        // notices from the old object stop marking this binding dirty.
        updateRegistration(0, ViewModel);
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(56);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeViewModel((com.pelnenix.bearing.client.eventguide.me.viewmodel.MeListItemViewModel) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModel(com.pelnenix.bearing.client.eventguide.me.viewmodel.MeListItemViewModel ViewModel, int fieldId) {
        // Field id 0 sets the same bit as a new view model, so every value is read again. Field 21
        // (0x2) lies only inside mask 0xb and refreshes just the icon, and field 51 (0x4) lies
        // only inside 0xd and refreshes just the title. Other ids return false.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == 21) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        else if (fieldId == 51) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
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
            // Taking and clearing the bits together means a notice that arrives during the pass
            // sets fresh bits for the next pass.
            mDirtyFlags = 0;
        }
        int viewModelBadgeCountVisbility = 0;
        java.lang.String viewModelTitle = null;
        java.lang.String viewModelBadgeCountDisplay = null;
        java.lang.String viewModelContentDescription = null;
        int viewModelIcon = 0;
        com.pelnenix.bearing.client.eventguide.me.viewmodel.MeListItemViewModel viewModel = mViewModel;

        if ((dirtyFlags & 0xfL) != 0) {


            // Example: a field-51 notice leaves dirtyFlags at 0x4, so only the 0xd test passes.
            // The title is reread and set, while the badge, content description and icon keep what
            // their views already show.
            if ((dirtyFlags & 0x9L) != 0) {

                    // With a null view model the defaults stand: badge visibility 0, which is
                    // View.VISIBLE, null badge text, content description and title, and icon 0
                    // passed to loadImage.
                    if (viewModel != null) {
                        // read viewModel.getContentDescription(getRoot().getContext())
                        viewModelContentDescription = viewModel.getContentDescription(getRoot().getContext());
                        // read viewModel.getBadgeCountVisbility()
                        viewModelBadgeCountVisbility = viewModel.getBadgeCountVisbility();
                        // read viewModel.getBadgeCountDisplay()
                        viewModelBadgeCountDisplay = viewModel.getBadgeCountDisplay();
                    }
            }
            if ((dirtyFlags & 0xdL) != 0) {

                    if (viewModel != null) {
                        // read viewModel.getTitle()
                        viewModelTitle = viewModel.getTitle();
                    }
            }
            if ((dirtyFlags & 0xbL) != 0) {

                    if (viewModel != null) {
                        // read viewModel.getIcon()
                        viewModelIcon = viewModel.getIcon();
                    }
            }
        }
        if ((dirtyFlags & 0x9L) != 0) {

            this.listItemBadge.setVisibility(viewModelBadgeCountVisbility);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.listItemBadge, viewModelBadgeCountDisplay);
            if(getBuildSdkInt() >= 4) {
                this.listItemComplex.setContentDescription(viewModelContentDescription);
            }
        }
        if ((dirtyFlags & 0x8L) != 0) {

            this.listItemComplex.setOnClickListener(mCallback1);
        }
        if ((dirtyFlags & 0xbL) != 0) {

            com.pelnenix.bearing.client.eventguide.me.viewmodel.MeListItemViewModel.loadImage(this.listItemIcon, viewModelIcon);
        }
        if ((dirtyFlags & 0xdL) != 0) {

            this.listItemTitle.setText(viewModelTitle);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // viewModel
        com.pelnenix.bearing.client.eventguide.me.viewmodel.MeListItemViewModel viewModel = mViewModel;
        // viewModel != null
        boolean viewModelJavaLangObjectNull = false;



        // mViewModel is read at click time; with no view model the click is dropped, otherwise the
        // clicked view is handed to onClick.
        viewModelJavaLangObjectNull = (viewModel) != (null);
        if (viewModelJavaLangObjectNull) {


            viewModel.onClick(callbackArg_0);
        }
    }
}
