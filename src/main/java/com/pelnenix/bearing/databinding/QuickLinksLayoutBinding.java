/*
 * Gives typed access to quick_links_layout: a LinearLayout container and four child quick-link
 * rows. Each row is held as its own QuickLinkItemBinding with its own view model and compact flag.
 * The class also stores a QuickLinksViewModel and a compact flag for the whole strip, which
 * subclasses set through the abstract setters and callers read back through the getters. The
 * static inflate and bind overloads pass the layout id to ViewDataBinding, filling in the default
 * component when none is given.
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
 * Views of quick_links_layout: four included quick_link_item rows; the Impl binds a QuickLinksViewModel.
 */
public abstract class QuickLinksLayoutBinding extends ViewDataBinding {

    /**
     * Child binding of the first included row. The four children are distinct objects, so a value
     * set on one child through these fields does not reach the others.
     */
    @NonNull
    public final com.pelnenix.bearing.databinding.QuickLinkItemBinding quickLink1;

    @NonNull
    public final com.pelnenix.bearing.databinding.QuickLinkItemBinding quickLink2;

    @NonNull
    public final com.pelnenix.bearing.databinding.QuickLinkItemBinding quickLink3;

    @NonNull
    public final com.pelnenix.bearing.databinding.QuickLinkItemBinding quickLink4;

    /**
     * The container that holds the four rows.
     */
    @NonNull
    public final android.widget.LinearLayout quickLinks;

    /**
     * The last value given to setViewModel; null until one is set.
     */
    @Bindable
    protected com.pelnenix.bearing.client.eventguide.guide.viewmodel.QuickLinksViewModel mViewModel;

    /**
     * Strip-wide compact flag, false until setCompact is called.
     */
    @Bindable
    protected boolean mCompact;

    /**
     * Receives the child bindings and the container already built by the subclass, in the order of
     * the fields above.
     */
    protected QuickLinksLayoutBinding(Object _bindingComponent, View _root, int _localFieldCount
        , com.pelnenix.bearing.databinding.QuickLinkItemBinding quickLink1
        , com.pelnenix.bearing.databinding.QuickLinkItemBinding quickLink2
        , com.pelnenix.bearing.databinding.QuickLinkItemBinding quickLink3
        , com.pelnenix.bearing.databinding.QuickLinkItemBinding quickLink4
        , android.widget.LinearLayout quickLinks
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.quickLink1 = quickLink1;
        this.quickLink2 = quickLink2;
        this.quickLink3 = quickLink3;
        this.quickLink4 = quickLink4;
        this.quickLinks = quickLinks;
    }

    public abstract void setViewModel(@Nullable com.pelnenix.bearing.client.eventguide.guide.viewmodel.QuickLinksViewModel viewModel);

    @Nullable
    public com.pelnenix.bearing.client.eventguide.guide.viewmodel.QuickLinksViewModel getViewModel() {
        return mViewModel;
    }

    public abstract void setCompact(boolean compact);

    public boolean getCompact() {
        return mCompact;
    }

    @NonNull
    public static QuickLinksLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // root gives layout parameters and, when attachToRoot is true, becomes the parent of the
        // inflated strip.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static QuickLinksLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<QuickLinksLayoutBinding>inflateInternal(inflater, R.layout.quick_links_layout, root, attachToRoot, component);
    }

    @NonNull
    public static QuickLinksLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static QuickLinksLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        // Inflates without a parent, so the caller must add the returned root view to a container
        // itself.
        return ViewDataBinding.<QuickLinksLayoutBinding>inflateInternal(inflater, R.layout.quick_links_layout, null, false, component);
    }

    public static QuickLinksLayoutBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static QuickLinksLayoutBinding bind(@NonNull View view, @Nullable Object component) {
        // Works only on a view that is the root of a quick_links_layout inflation, since the
        // result is cast to this type.
        return (QuickLinksLayoutBinding)bind(component, view, R.layout.quick_links_layout);
    }
}
