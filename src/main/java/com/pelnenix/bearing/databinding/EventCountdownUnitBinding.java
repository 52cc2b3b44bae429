/*
 * Holds the two text views of the event_countdown_unit layout and the value and label strings
 * shown in them, and leaves the setters to the Impl subclass, which schedules the rebind. Every
 * instance comes from the static inflate and bind factories. Each of them ends in
 * ViewDataBinding.inflateInternal or bind with R.layout.event_countdown_unit, so the layout must
 * match the views the subclass expects. The getters return the last strings passed to the setters,
 * not what the views show, because the views change only on the next binding pass.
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
 * Views of event_countdown_unit; the Impl subclass binds its variables to them.
 */
public abstract class EventCountdownUnitBinding extends ViewDataBinding {

    /**
     * Number text of the unit, which receives mValue on each binding pass.
     */
    @NonNull
    public final android.widget.TextView countdownValue;

    @NonNull
    public final android.widget.TextView countdownLabel;

    /**
     * Backing field for getValue, written only by the subclass setter, which also marks it dirty.
     */
    @Bindable
    protected java.lang.String mValue;

    @Bindable
    protected java.lang.String mLabel;

    /**
     * The views arrive already found and cast by the subclass, so this constructor only stores
     * them.
     */
    protected EventCountdownUnitBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.widget.TextView countdownValue
        , android.widget.TextView countdownLabel
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.countdownValue = countdownValue;
        this.countdownLabel = countdownLabel;
    }

    public abstract void setValue(@Nullable java.lang.String value);

    @Nullable
    public java.lang.String getValue() {
        return mValue;
    }

    public abstract void setLabel(@Nullable java.lang.String label);

    @Nullable
    public java.lang.String getLabel() {
        return mLabel;
    }

    @NonNull
    public static EventCountdownUnitBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Supplies the default component. This overload and the one without a root are the ones to
        // call, since the overloads that take a component are marked deprecated.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static EventCountdownUnitBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<EventCountdownUnitBinding>inflateInternal(inflater, R.layout.event_countdown_unit, root, attachToRoot, component);
    }

    @NonNull
    public static EventCountdownUnitBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static EventCountdownUnitBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        return ViewDataBinding.<EventCountdownUnitBinding>inflateInternal(inflater, R.layout.event_countdown_unit, null, false, component);
    }

    /**
     * Wraps a view already inflated from event_countdown_unit. The cast in the two-argument
     * overload assumes the view came from that layout.
     */
    public static EventCountdownUnitBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static EventCountdownUnitBinding bind(@NonNull View view, @Nullable Object component) {
        return (EventCountdownUnitBinding)bind(component, view, R.layout.event_countdown_unit);
    }
}
