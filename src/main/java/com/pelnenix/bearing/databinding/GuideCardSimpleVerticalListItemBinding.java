/*
 * Holds the views of guide_card_simple_vertical_list_item, a LinearLayout row and its TextView,
 * plus the SimpleTextActionViewModel they show. The static inflate and bind methods hand this
 * layout id to ViewDataBinding and return the concrete subclass it builds, typed as this class.
 * setViewModel is abstract, so the subclass records the change and schedules a rebind before the
 * new value reaches the views.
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
 * Views of guide_card_simple_vertical_list_item; the Impl subclass binds its variables to them.
 */
public abstract class GuideCardSimpleVerticalListItemBinding extends ViewDataBinding {

    /**
     * In the subclass this is also the root view, and it carries the row's click listener.
     */
    @NonNull
    public final android.widget.LinearLayout listItem;

    @NonNull
    public final android.widget.TextView listItemText;

    /**
     * Set only through the subclass's setViewModel. It is null until then, and null is an accepted
     * value.
     */
    @Bindable
    protected com.pelnenix.bearing.client.eventguide.guide.viewmodel.SimpleTextActionViewModel mViewModel;

    protected GuideCardSimpleVerticalListItemBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.widget.LinearLayout listItem
        , android.widget.TextView listItemText
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.listItem = listItem;
        this.listItemText = listItemText;
    }

    public abstract void setViewModel(@Nullable com.pelnenix.bearing.client.eventguide.guide.viewmodel.SimpleTextActionViewModel viewModel);

    @Nullable
    public com.pelnenix.bearing.client.eventguide.guide.viewmodel.SimpleTextActionViewModel getViewModel() {
        return mViewModel;
    }

    @NonNull
    public static GuideCardSimpleVerticalListItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Delegates with the default binding component. attachToRoot decides whether the row is
        // added to root or only given its layout parameters.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static GuideCardSimpleVerticalListItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<GuideCardSimpleVerticalListItemBinding>inflateInternal(inflater, R.layout.guide_card_simple_vertical_list_item, root, attachToRoot, component);
    }

    @NonNull
    public static GuideCardSimpleVerticalListItemBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and attachToRoot false, so the caller must add the returned root
        // to a container.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static GuideCardSimpleVerticalListItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        return ViewDataBinding.<GuideCardSimpleVerticalListItemBinding>inflateInternal(inflater, R.layout.guide_card_simple_vertical_list_item, null, false, component);
    }

    public static GuideCardSimpleVerticalListItemBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static GuideCardSimpleVerticalListItemBinding bind(@NonNull View view, @Nullable Object component) {
        // Builds or fetches the binding for a view already inflated from this layout, cast to this
        // type.
        return (GuideCardSimpleVerticalListItemBinding)bind(component, view, R.layout.guide_card_simple_vertical_list_item);
    }
}
