/*
 * Fills a StyledLaunchButton from an observable StyledLaunchButtonViewModel: its text, tag, click
 * listener and image, with a fallback image built from the button's context. setViewModel
 * registers the model in observable slot 0, so both a new model and a change event inside it set
 * bit 0x1. invalidateAll sets 0x2. Either bit makes executeBindings copy every property again.
 */
package com.pelnenix.bearing.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.pelnenix.bearing.R;

/**
 * A launch button of the event guide, bound to an observable StyledLaunchButtonViewModel.
 */
public class ViewLaunchButtonBindingImpl extends ViewLaunchButtonBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // There is no id table: the button is the root and fills slot 0 of the single-slot
        // bindings array.
        sViewsWithIds = null;
    }
    // views
    // variables
    // dirty flag
    private long mDirtyFlags = -1L;

    public ViewLaunchButtonBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds));
    }
    private ViewLaunchButtonBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 1
            , (com.pelnenix.view.StyledLaunchButton) bindings[0]
            );
        // Clears the button's layout tag; executeBindings later replaces it with the view model's
        // tag.
        this.launchButton.setTag(null);
        setRootTag(root);
        // listeners
        invalidateAll();
    }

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

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (56 == variableId) {
            setViewModel((com.pelnenix.bearing.client.eventguide.controller.viewmodel.StyledLaunchButtonViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable com.pelnenix.bearing.client.eventguide.controller.viewmodel.StyledLaunchButtonViewModel ViewModel) {
        // Swaps the change listener from the previous model to this one, so onFieldChange only
        // hears the current model.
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
            // Slot 0 is the view model. Any property change marks it dirty and returns true, so a
            // rebind is scheduled.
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
        com.pelnenix.bearing.client.eventguide.controller.viewmodel.StyledLaunchButtonViewModel viewModel = mViewModel;

        // 0x3 covers both the model bit 0x1 and the full-rebind bit 0x2. For example, dirtyFlags
        // 0x1 gives 0x1 & 0x3 = 1, so the button is refreshed.
        if ((dirtyFlags & 0x3L) != 0) {
            // With a null model nothing is written, so the button keeps its previous text, tag,
            // listener and image.
            if (viewModel != null) {
                androidx.databinding.adapters.TextViewBindingAdapter.setText(this.launchButton, viewModel.getText());
                this.launchButton.setTag(viewModel.getTag());
                // The listener is taken from the model on every rebind rather than fixed once, so
                // a model may hand out a different listener after a change.
                this.launchButton.setOnClickListener(viewModel.getOnClickListener());
                com.pelnenix.bearing.client.eventguide.controller.viewmodel.StyledLaunchButtonViewModel.loadImage(this.launchButton, viewModel.getImageSource(), viewModel.getFallbackLoadable(this.launchButton.getContext()));
            }
        }
    }
}
