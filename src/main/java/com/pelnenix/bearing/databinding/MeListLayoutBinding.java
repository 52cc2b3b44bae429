/*
 * Exposes the RecyclerView and the ccLogoArea view of me_list_layout. It declares no variables, so
 * there is no view model to set or read. The static inflate and bind methods pass the layout id to
 * ViewDataBinding, which returns the concrete subclass typed as this class.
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
 * Views of me_list_layout; the Impl subclass binds its variables to them.
 */
public abstract class MeListLayoutBinding extends ViewDataBinding {

    @NonNull
    public final androidx.recyclerview.widget.RecyclerView recyclerList;

    @NonNull
    public final android.view.View ccLogoArea;

    protected MeListLayoutBinding(Object _bindingComponent, View _root, int _localFieldCount
        , androidx.recyclerview.widget.RecyclerView recyclerList
        , android.view.View ccLogoArea
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        // Both fields are final and set once from the constructor arguments, recyclerList first
        // and ccLogoArea second.
        this.recyclerList = recyclerList;
        this.ccLogoArea = ccLogoArea;
    }

    @NonNull
    public static MeListLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Delegates with the default binding component.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static MeListLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<MeListLayoutBinding>inflateInternal(inflater, R.layout.me_list_layout, root, attachToRoot, component);
    }

    @NonNull
    public static MeListLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflated without a parent, so the caller must attach the returned root.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static MeListLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        return ViewDataBinding.<MeListLayoutBinding>inflateInternal(inflater, R.layout.me_list_layout, null, false, component);
    }

    public static MeListLayoutBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static MeListLayoutBinding bind(@NonNull View view, @Nullable Object component) {
        // Returns the binding for an already inflated me_list_layout view, cast to this type.
        return (MeListLayoutBinding)bind(component, view, R.layout.me_list_layout);
    }
}
