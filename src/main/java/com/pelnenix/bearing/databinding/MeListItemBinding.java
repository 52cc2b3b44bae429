/*
 * Declares the four views of the me_list_item layout and the bound MeListItemViewModel. Its
 * inflate helpers return a binding for a fresh inflation of that layout, and subclasses supply
 * setViewModel and the work of pushing view model values into the views.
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
import com.pelnenix.bearing.client.eventguide.me.viewmodel.MeListItemViewModel;

public abstract class MeListItemBinding extends ViewDataBinding {

    @NonNull
    public final com.pelnenix.view.StyledTextView listItemBadge;

    @NonNull
    public final RelativeLayout listItemComplex;

    @NonNull
    public final com.pelnenix.view.StyledImageView listItemIcon;

    @NonNull
    public final TextView listItemTitle;

    /**
     * Subclasses write this in setViewModel and read it when binding and on clicks.
     */
    @Bindable
    protected MeListItemViewModel mViewModel;

    /**
     * The view arguments arrive in the order the subclass takes them from its mapped array;
     * _localFieldCount is how many observables the subclass watches.
     */
    protected MeListItemBinding(Object _bindingComponent, View _root, int _localFieldCount
        , com.pelnenix.view.StyledTextView listItemBadge
        , RelativeLayout listItemComplex
        , com.pelnenix.view.StyledImageView listItemIcon
        , TextView listItemTitle
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.listItemBadge = listItemBadge;
        this.listItemComplex = listItemComplex;
        this.listItemIcon = listItemIcon;
        this.listItemTitle = listItemTitle;
    }

    public abstract void setViewModel(@Nullable MeListItemViewModel viewModel);

    @NonNull
    public static MeListItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Uses the default binding component set for the app, which may be null.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    @NonNull
    public static MeListItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // inflateInternal inflates R.layout.me_list_item and returns the binding for its root
        // view; with attachToRoot true, that view is also added to root.
        return ViewDataBinding.<MeListItemBinding>inflateInternal(inflater, R.layout.me_list_item, root, attachToRoot, component);
    }
}
