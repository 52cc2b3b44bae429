/*
 * Gives typed access to the view_me_header views: a toolbar, a rounded avatar image, a title and a
 * sub-text line, plus the MeHeaderViewModel that a subclass binds to them. setViewModel is left to
 * the subclass, while getViewModel returns the last stored model. The static factories inflate or
 * bind view_me_header through ViewDataBinding. The overloads without a component supply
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
 * Views of view_me_header; the Impl subclass binds its variables to them.
 */
public abstract class ViewMeHeaderBinding extends ViewDataBinding {

    @NonNull
    public final com.pelnenix.view.StyledToolbar ccUserToolbar;

    @NonNull
    public final com.pelnenix.view.RoundedLoadableImageView meHeaderAvatar;

    @NonNull
    public final android.widget.TextView meHeaderTitle;

    @NonNull
    public final android.widget.TextView meHeaderSubText;

    /**
     * Null until setViewModel stores a model.
     */
    @Bindable
    protected com.pelnenix.bearing.client.eventguide.me.viewmodel.MeHeaderViewModel mViewModel;

    /**
     * Takes the four views the subclass located, in the order of the fields above.
     * _localFieldCount is how many observable slots the subclass will watch.
     */
    protected ViewMeHeaderBinding(Object _bindingComponent, View _root, int _localFieldCount
        , com.pelnenix.view.StyledToolbar ccUserToolbar
        , com.pelnenix.view.RoundedLoadableImageView meHeaderAvatar
        , android.widget.TextView meHeaderTitle
        , android.widget.TextView meHeaderSubText
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.ccUserToolbar = ccUserToolbar;
        this.meHeaderAvatar = meHeaderAvatar;
        this.meHeaderTitle = meHeaderTitle;
        this.meHeaderSubText = meHeaderSubText;
    }

    public abstract void setViewModel(@Nullable com.pelnenix.bearing.client.eventguide.me.viewmodel.MeHeaderViewModel viewModel);

    @Nullable
    public com.pelnenix.bearing.client.eventguide.me.viewmodel.MeHeaderViewModel getViewModel() {
        return mViewModel;
    }

    @NonNull
    public static ViewMeHeaderBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // root gives layout parameters and, if attachToRoot is true, becomes the parent of the
        // header.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ViewMeHeaderBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<ViewMeHeaderBinding>inflateInternal(inflater, R.layout.view_me_header, root, attachToRoot, component);
    }

    @NonNull
    public static ViewMeHeaderBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ViewMeHeaderBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        // With no parent, the header is returned detached and without parent layout parameters.
        return ViewDataBinding.<ViewMeHeaderBinding>inflateInternal(inflater, R.layout.view_me_header, null, false, component);
    }

    public static ViewMeHeaderBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ViewMeHeaderBinding bind(@NonNull View view, @Nullable Object component) {
        // The view must be the root of a view_me_header inflation, since the result is cast to
        // this type.
        return (ViewMeHeaderBinding)bind(component, view, R.layout.view_me_header);
    }
}
