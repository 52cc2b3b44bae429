/*
 * Gives typed access to the countdown row, its four included unit bindings and the countdown view
 * model variable. The unit fields are bindings, not views: each wraps its own event_countdown_unit
 * layout and has its own value and label setters, which the subclass calls. Callers inflate or
 * bind, then call setViewModel; the subclass watches the model and refreshes the units when it
 * changes.
 */
package com.pelnenix.bearing.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.pelnenix.bearing.R;

/**
 * Views of event_countdown_layout; the Impl subclass binds its variables to them.
 */
public abstract class EventCountdownLayoutBinding extends ViewDataBinding {

    @NonNull
    public final android.widget.LinearLayout countdownLayout;

    /**
     * A nested binding for one unit; it is refreshed during this binding's pass, not on its own.
     */
    @NonNull
    public final com.pelnenix.bearing.databinding.EventCountdownUnitBinding countdownDays;

    @NonNull
    public final com.pelnenix.bearing.databinding.EventCountdownUnitBinding countdownHours;

    @NonNull
    public final com.pelnenix.bearing.databinding.EventCountdownUnitBinding countdownMinutes;

    @NonNull
    public final com.pelnenix.bearing.databinding.EventCountdownUnitBinding countdownSeconds;

    /**
     * The model last passed to setViewModel; null until one is set.
     */
    @Bindable
    protected com.pelnenix.bearing.client.eventguide.guide.viewmodel.CountdownViewModel mViewModel;

    /**
     * The four unit arguments are bindings that are already built for the included layouts.
     */
    protected EventCountdownLayoutBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.widget.LinearLayout countdownLayout
        , com.pelnenix.bearing.databinding.EventCountdownUnitBinding countdownDays
        , com.pelnenix.bearing.databinding.EventCountdownUnitBinding countdownHours
        , com.pelnenix.bearing.databinding.EventCountdownUnitBinding countdownMinutes
        , com.pelnenix.bearing.databinding.EventCountdownUnitBinding countdownSeconds
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.countdownLayout = countdownLayout;
        this.countdownDays = countdownDays;
        this.countdownHours = countdownHours;
        this.countdownMinutes = countdownMinutes;
        this.countdownSeconds = countdownSeconds;
    }

    /**
     * The subclass also starts watching the model, so later changes reported by the model refresh
     * the units without another call.
     */
    public abstract void setViewModel(@Nullable com.pelnenix.bearing.client.eventguide.guide.viewmodel.CountdownViewModel viewModel);

    @Nullable
    public com.pelnenix.bearing.client.eventguide.guide.viewmodel.CountdownViewModel getViewModel() {
        return mViewModel;
    }

    @NonNull
    public static EventCountdownLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Uses the default binding component.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static EventCountdownLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // A non-null root supplies layout params even when attachToRoot is false.
        return ViewDataBinding.<EventCountdownLayoutBinding>inflateInternal(inflater, R.layout.event_countdown_layout, root, attachToRoot, component);
    }

    @NonNull
    public static EventCountdownLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with the default component and no parent.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static EventCountdownLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        // No parent and not attached; the caller must add the row to a container itself.
        return ViewDataBinding.<EventCountdownLayoutBinding>inflateInternal(inflater, R.layout.event_countdown_layout, null, false, component);
    }

    public static EventCountdownLayoutBinding bind(@NonNull View view) {
        // Attaches to a countdown view that is already inflated.
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static EventCountdownLayoutBinding bind(@NonNull View view, @Nullable Object component) {
        // The view must come from event_countdown_layout; the result is cast to this type.
        return (EventCountdownLayoutBinding)bind(component, view, R.layout.event_countdown_layout);
    }
}
