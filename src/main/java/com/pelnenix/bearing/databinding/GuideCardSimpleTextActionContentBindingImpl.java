/*
 * Puts the view model's text into the action TextView and passes taps on that text to onTextClick.
 * The root LinearLayout is kept privately as mboundView0 only so its tag can be cleared; it
 * receives no data and no listener. mDirtyFlags carries 0x1 from setViewModel and 0x2 from
 * invalidateAll. executeBindings, scheduled by requestRebind, reads and clears the mask under the
 * lock before updating views.
 */
package com.pelnenix.bearing.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.pelnenix.bearing.R;

/**
 * Binds the variables of guide_card_simple_text_action_content to its views.
 */
public class GuideCardSimpleTextActionContentBindingImpl extends GuideCardSimpleTextActionContentBinding implements com.pelnenix.bearing.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    // variables
    @Nullable
    private final android.view.View.OnClickListener mCallback1;
    // dirty flag
    private long mDirtyFlags = -1L;

    public GuideCardSimpleTextActionContentBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Two views are expected: the root at index 0 and the text view at index 1. The order
        // matters because the constructor casts by index.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    private GuideCardSimpleTextActionContentBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[1]
            );
        // The root is cast here rather than passed up, since the parent class exposes only the
        // text view.
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.simpleTextAction.setTag(null);
        setRootTag(root);
        // listeners
        mCallback1 = new com.pelnenix.bearing.generated.callback.OnClickListener(this, 1);
        // Placed after mCallback1 is created so the first full rebind has a listener to attach.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // This is a plain assignment, so whatever was pending collapses to 0x2. That bit
                // already covers the text update that 0x1 would trigger.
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
        // 56 selects viewModel. A value of another type throws ClassCastException, and any other
        // id returns false.
        if (56 == variableId) {
            setViewModel((com.pelnenix.bearing.client.eventguide.guide.viewmodel.SimpleTextActionViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable com.pelnenix.bearing.client.eventguide.guide.viewmodel.SimpleTextActionViewModel ViewModel) {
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
        com.pelnenix.bearing.client.eventguide.guide.viewmodel.SimpleTextActionViewModel viewModel = mViewModel;

        if ((dirtyFlags & 0x3L) != 0) {
            // Example: right after construction the mask is 0x2, so the text is set (to null while
            // no model exists) and the listener is attached. A later setViewModel leaves 0x1,
            // which refreshes only the text.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.simpleTextAction, viewModel != null ? viewModel.getText() : null);
        }
        // listeners are set on a full rebind; they read the variables when clicked
        if ((dirtyFlags & 0x2L) != 0) {
            this.simpleTextAction.setOnClickListener(mCallback1);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        switch(sourceId) {
            case 1: {
                // Read at click time, so the tap reaches whichever model is set. With no model,
                // the tap is dropped.
                com.pelnenix.bearing.client.eventguide.guide.viewmodel.SimpleTextActionViewModel viewModel = mViewModel;
                if (viewModel != null) {
                    viewModel.onTextClick(callbackArg_0);
                }
                break;
            }
        }
    }
}
