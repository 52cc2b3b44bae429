/*
 * Declares the three views of the more_list_item layout and the bound MoreListItemViewModel, with
 * inflate helpers that build a binding from a fresh inflation. The subclass implements
 * setViewModel and copies view model values into the views.
 */
package com.pelnenix.bearing.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.more.MoreListItemViewModel;

public abstract class MoreListItemBinding extends ViewDataBinding {

    @NonNull
    public final RelativeLayout listItemComplex;

    @NonNull
    public final com.pelnenix.view.StyledTintableImageView listItemIcon;

    @NonNull
    public final TextView listItemTitle;

    /**
     * Subclasses set this in setViewModel and read it both when binding and on clicks.
     */
    @Bindable
    protected MoreListItemViewModel mViewModel;

    /**
     * Views arrive in the order of the subclass's mapped array; _localFieldCount is the number of
     * observables it watches.
     */
    protected MoreListItemBinding(Object _bindingComponent, View _root, int _localFieldCount
        , RelativeLayout listItemComplex
        , com.pelnenix.view.StyledTintableImageView listItemIcon
        , TextView listItemTitle
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.listItemComplex = listItemComplex;
        this.listItemIcon = listItemIcon;
        this.listItemTitle = listItemTitle;
    }

    public abstract void setViewModel(@Nullable MoreListItemViewModel viewModel);

    @NonNull
    public static MoreListItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Falls back to the default binding component for the app, which may be null.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    @NonNull
    public static MoreListItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // Returns the binding for the root of the inflated more_list_item; attachToRoot decides
        // whether that root is added to root.
        return ViewDataBinding.<MoreListItemBinding>inflateInternal(inflater, R.layout.more_list_item, root, attachToRoot, component);
    }
}
