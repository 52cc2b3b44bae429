/*
 * Keeps four unit bindings in step with an observable CountdownViewModel. setViewModel registers
 * the model as observed slot 0 and sets bit 0x1. Any change the model reports also sets 0x1, and
 * invalidateAll sets 0x2. executeBindings copies the current value and label into each unit, then
 * runs the units' own pending bindings at once. That way all four units update in the same pass as
 * this binding, not in separate later rebinds.
 */
package com.pelnenix.bearing.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.pelnenix.bearing.R;

/**
 * The event countdown: four included units (days, hours, minutes, seconds) fed from an observable CountdownViewModel.
 */
public class EventCountdownLayoutBindingImpl extends EventCountdownLayoutBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Five slots: the root at index 0 plus one for each of the four included units.
        sIncludes = new ViewDataBinding.IncludedLayouts(5);
        // Under the view at index 0, four includes of the same unit layout fill slots 1 to 4; the
        // private constructor reads them as days, hours, minutes and seconds.
        sIncludes.setIncludes(0,
            new String[] {"event_countdown_unit", "event_countdown_unit", "event_countdown_unit", "event_countdown_unit"},
            new int[] {1, 2, 3, 4},
            new int[] {com.pelnenix.bearing.R.layout.event_countdown_unit, com.pelnenix.bearing.R.layout.event_countdown_unit,
            com.pelnenix.bearing.R.layout.event_countdown_unit, com.pelnenix.bearing.R.layout.event_countdown_unit});
        sViewsWithIds = null;
    }
    // views
    // variables
    // dirty flag
    private long mDirtyFlags = -1L;

    public EventCountdownLayoutBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private EventCountdownLayoutBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // One observable slot, used for the view model itself.
        super(bindingComponent, root, 1
            , (android.widget.LinearLayout) bindings[0]
            , (com.pelnenix.bearing.databinding.EventCountdownUnitBinding) bindings[1]
            , (com.pelnenix.bearing.databinding.EventCountdownUnitBinding) bindings[2]
            , (com.pelnenix.bearing.databinding.EventCountdownUnitBinding) bindings[3]
            , (com.pelnenix.bearing.databinding.EventCountdownUnitBinding) bindings[4]
            );
        this.countdownLayout.setTag(null);
        // Marks each unit as contained in this binding, so a rebind a unit asks for goes through
        // this binding.
        setContainedBinding(this.countdownDays);
        setContainedBinding(this.countdownHours);
        setContainedBinding(this.countdownMinutes);
        setContainedBinding(this.countdownSeconds);
        setRootTag(root);
        // listeners
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Only 0x2, which the 0x3 mask in executeBindings includes, so the first pass
                // fills all four units.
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
            setViewModel((com.pelnenix.bearing.client.eventguide.guide.viewmodel.CountdownViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable com.pelnenix.bearing.client.eventguide.guide.viewmodel.CountdownViewModel ViewModel) {
        // Registering before storing moves the watch from the old model to the new one; a null
        // model just stops the watching.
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
            // Any change the model reports, whatever its property id, marks the whole countdown
            // dirty, so a single tick refreshes all four units.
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
            // Taking and clearing the bits under the lock lets a tick that arrives during the pass
            // schedule another pass instead of being lost.
            mDirtyFlags = 0;
        }
        com.pelnenix.bearing.client.eventguide.guide.viewmodel.CountdownViewModel viewModel = mViewModel;

        if ((dirtyFlags & 0x3L) != 0) {
            // With a null model the units keep their last values.
            if (viewModel != null) {
                this.countdownDays.setValue(viewModel.getDays());
                this.countdownDays.setLabel(viewModel.getDaysLabel());
                this.countdownHours.setValue(viewModel.getHours());
                this.countdownHours.setLabel(viewModel.getHoursLabel());
                this.countdownMinutes.setValue(viewModel.getMinutes());
                this.countdownMinutes.setLabel(viewModel.getMinutesLabel());
                this.countdownSeconds.setValue(viewModel.getSeconds());
                this.countdownSeconds.setLabel(viewModel.getSecondsLabel());
            }
        }
        // Runs each unit's pending bindings now, so the values set above reach the views in this
        // same pass; this runs even when none of this binding's bits were set.
        executeBindingsOn(countdownDays);
        executeBindingsOn(countdownHours);
        executeBindingsOn(countdownMinutes);
        executeBindingsOn(countdownSeconds);
    }
}
