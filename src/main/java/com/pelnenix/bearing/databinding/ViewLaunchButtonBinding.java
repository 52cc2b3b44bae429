/*
 * Wraps view_launch_button, whose only view is a StyledLaunchButton, and keeps the
 * StyledLaunchButtonViewModel bound to it. Subclasses implement setViewModel, storing the model
 * and scheduling a rebind; getViewModel returns the last value set. The inflate and bind overloads
 * route the layout id view_launch_button through ViewDataBinding. Those without a component pass
 * DataBindingUtil.getDefaultComponent().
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
 * Views of view_launch_button; the Impl subclass binds its variables to them.
 */
public abstract class ViewLaunchButtonBinding extends ViewDataBinding {

    @NonNull
    public final com.pelnenix.view.StyledLaunchButton launchButton;

    /**
     * Null until setViewModel runs; the subclass writes nothing to the button while it is null.
     */
    @Bindable
    protected com.pelnenix.bearing.client.eventguide.controller.viewmodel.StyledLaunchButtonViewModel mViewModel;

    /**
     * The button is both the root and the only bound view of the layout.
     */
    protected ViewLaunchButtonBinding(Object _bindingComponent, View _root, int _localFieldCount
        , com.pelnenix.view.StyledLaunchButton launchButton
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.launchButton = launchButton;
    }

    public abstract void setViewModel(@Nullable com.pelnenix.bearing.client.eventguide.controller.viewmodel.StyledLaunchButtonViewModel viewModel);

    @Nullable
    public com.pelnenix.bearing.client.eventguide.controller.viewmodel.StyledLaunchButtonViewModel getViewModel() {
        return mViewModel;
    }

    @NonNull
    public static ViewLaunchButtonBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // root gives layout parameters and, when attachToRoot is true, also receives the button as
        // a child.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ViewLaunchButtonBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<ViewLaunchButtonBinding>inflateInternal(inflater, R.layout.view_launch_button, root, attachToRoot, component);
    }

    @NonNull
    public static ViewLaunchButtonBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ViewLaunchButtonBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        // Inflated without a parent, so the caller attaches the returned button itself.
        return ViewDataBinding.<ViewLaunchButtonBinding>inflateInternal(inflater, R.layout.view_launch_button, null, false, component);
    }

    public static ViewLaunchButtonBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ViewLaunchButtonBinding bind(@NonNull View view, @Nullable Object component) {
        // The view must be the root of a view_launch_button inflation, since the result is cast to
        // this type.
        return (ViewLaunchButtonBinding)bind(component, view, R.layout.view_launch_button);
    }
}
