/*
 * Exposes the row, icon and title of one quick_link_item, and holds its two bindable inputs: a
 * MoreListItemViewModel and a compact flag. Subclasses implement the setters, which store the
 * value, mark it dirty and schedule a rebind. The getters here return whatever was last set. The
 * static inflate and bind overloads route the layout id quick_link_item to ViewDataBinding, and
 * those without a component use the default one.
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
 * Views of quick_link_item; the Impl subclass binds its variables to them.
 */
public abstract class QuickLinkItemBinding extends ViewDataBinding {

    @NonNull
    public final android.widget.LinearLayout quickLinkItem;

    @NonNull
    public final com.pelnenix.view.StyledTintableImageView quickLinkIcon;

    @NonNull
    public final android.widget.TextView quickLinkTitle;

    /**
     * Written only through the subclass's setViewModel. Null is allowed, and the subclass then
     * writes a null title to the row.
     */
    @Bindable
    protected com.pelnenix.bearing.client.eventguide.more.MoreListItemViewModel mViewModel;

    /**
     * False until setCompact is called; when true, the subclass hides the title and shows only the
     * icon.
     */
    @Bindable
    protected boolean mCompact;

    protected QuickLinkItemBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.widget.LinearLayout quickLinkItem
        , com.pelnenix.view.StyledTintableImageView quickLinkIcon
        , android.widget.TextView quickLinkTitle
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.quickLinkItem = quickLinkItem;
        this.quickLinkIcon = quickLinkIcon;
        this.quickLinkTitle = quickLinkTitle;
    }

    /**
     * The implementation also registers for the model's change events, so later updates inside the
     * model redraw the row.
     */
    public abstract void setViewModel(@Nullable com.pelnenix.bearing.client.eventguide.more.MoreListItemViewModel viewModel);

    @Nullable
    public com.pelnenix.bearing.client.eventguide.more.MoreListItemViewModel getViewModel() {
        return mViewModel;
    }

    /**
     * Takes a primitive, so compact has no null state here.
     */
    public abstract void setCompact(boolean compact);

    public boolean getCompact() {
        return mCompact;
    }

    @NonNull
    public static QuickLinkItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // root gives layout parameters and, when attachToRoot is true, receives the inflated row
        // as a child.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static QuickLinkItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<QuickLinkItemBinding>inflateInternal(inflater, R.layout.quick_link_item, root, attachToRoot, component);
    }

    @NonNull
    public static QuickLinkItemBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static QuickLinkItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        return ViewDataBinding.<QuickLinkItemBinding>inflateInternal(inflater, R.layout.quick_link_item, null, false, component);
    }

    public static QuickLinkItemBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static QuickLinkItemBinding bind(@NonNull View view, @Nullable Object component) {
        // The view must be the root of a quick_link_item inflation for the cast to hold.
        return (QuickLinkItemBinding)bind(component, view, R.layout.quick_link_item);
    }
}
