/*
 * Draws one quick link from a MoreListItemViewModel and forwards taps on the row to it. Setters,
 * and change events from the observed view model, only set dirty bits and request a rebind.
 * executeBindings then copies the title, content description, icon and title visibility into the
 * views. Bit 0x1 marks the view model, 0x2 the compact flag and 0x4 a full rebind. Only a full
 * rebind attaches the click listener, which looks up the current view model each time it fires.
 */
package com.pelnenix.bearing.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.pelnenix.bearing.R;

/**
 * One quick link of the guide: icon and title of a MoreListItemViewModel (title hidden when compact); a tap opens it.
 */
public class QuickLinkItemBindingImpl extends QuickLinkItemBinding implements com.pelnenix.bearing.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.quick_link_icon, 1);
        sViewsWithIds.put(R.id.quick_link_title, 2);
    }
    // views
    // variables
    @Nullable
    private final android.view.View.OnClickListener mCallback1;
    // dirty flag
    private long mDirtyFlags = -1L;

    public QuickLinkItemBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private QuickLinkItemBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // One observable slot, which setViewModel uses to watch the view model.
        super(bindingComponent, root, 1
            , (android.widget.LinearLayout) bindings[0]
            , (com.pelnenix.view.StyledTintableImageView) bindings[1]
            , (android.widget.TextView) bindings[2]
            );
        this.quickLinkItem.setTag(null);
        setRootTag(root);
        // listeners
        mCallback1 = new com.pelnenix.bearing.generated.callback.OnClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Sets only the full-rebind bit. executeBindings still redraws text and
                // visibility, because its mask 0x7 includes 0x4.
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
        // These variable ids match the ones setViewModel and setCompact pass to
        // notifyPropertyChanged; any other id returns false.
        if (56 == variableId) {
            setViewModel((com.pelnenix.bearing.client.eventguide.more.MoreListItemViewModel) variable);
        }
        else if (11 == variableId) {
            setCompact((java.lang.Boolean) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable com.pelnenix.bearing.client.eventguide.more.MoreListItemViewModel ViewModel) {
        // Moves the change listener in slot 0 from the old view model to the new one, so
        // onFieldChange hears only the current model.
        updateRegistration(0, ViewModel);
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(56);
        super.requestRebind();
    }

    @Override
    public void setCompact(boolean Compact) {
        this.mCompact = Compact;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(11);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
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
            mDirtyFlags = 0;
        }
        com.pelnenix.bearing.client.eventguide.more.MoreListItemViewModel viewModel = mViewModel;
        boolean compact = mCompact;

        // Any of the three bits triggers the whole update. For example, setCompact(true) alone
        // sets 0x2; 0x2 & 0x7 is nonzero, so the title is hidden and the text and icon are
        // reapplied too.
        if ((dirtyFlags & 0x7L) != 0) {
            // A null view model yields a null title, which is written to both the text and the
            // content description, while the icon is left as it was.
            java.lang.String viewModelTitle = viewModel != null ? viewModel.getTitle() : null;
            if (viewModel != null) {
                com.pelnenix.bearing.client.eventguide.more.MoreListItemViewModel.loadImage(this.quickLinkIcon, viewModel.getIconName(), viewModel.getAssetUrl());
            }
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.quickLinkTitle, viewModelTitle);
            // The title also becomes the row's content description, so the row still carries it
            // when compact hides the text.
            this.quickLinkItem.setContentDescription(viewModelTitle);
            this.quickLinkTitle.setVisibility(compact ? View.GONE : View.VISIBLE);
        }
        // listeners are set on a full rebind; they read the variables when clicked
        if ((dirtyFlags & 0x4L) != 0) {
            this.quickLinkItem.setOnClickListener(mCallback1);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        switch(sourceId) {
            case 1: {
                com.pelnenix.bearing.client.eventguide.more.MoreListItemViewModel viewModel = mViewModel;
                boolean compact = mCompact;
                // With a null model, the tap does nothing.
                if (viewModel != null) {
                    viewModel.onClick(callbackArg_0);
                }
                break;
            }
        }
    }
}
