/*
 * Holds the single clickable TextView of the text action layout and the SimpleTextActionViewModel
 * it shows, with inflate and bind entry points for R.layout.guide_card_simple_text_action_content.
 * The layout's root LinearLayout is not exposed here; only the text view is public. Every overload
 * hands the layout id to ViewDataBinding, which returns the concrete binding.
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
 * Views of guide_card_simple_text_action_content; the Impl subclass binds its variables to them.
 */
public abstract class GuideCardSimpleTextActionContentBinding extends ViewDataBinding {

    /**
     * The text view itself takes the click listener. Only taps on the text reach the model; taps
     * on the surrounding row do not.
     */
    @NonNull
    public final android.widget.TextView simpleTextAction;

    /**
     * Null until the subclass setter runs. getViewModel returns it unchanged.
     */
    @Bindable
    protected com.pelnenix.bearing.client.eventguide.guide.viewmodel.SimpleTextActionViewModel mViewModel;

    protected GuideCardSimpleTextActionContentBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.widget.TextView simpleTextAction
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.simpleTextAction = simpleTextAction;
    }

    public abstract void setViewModel(@Nullable com.pelnenix.bearing.client.eventguide.guide.viewmodel.SimpleTextActionViewModel viewModel);

    @Nullable
    public com.pelnenix.bearing.client.eventguide.guide.viewmodel.SimpleTextActionViewModel getViewModel() {
        return mViewModel;
    }

    @NonNull
    public static GuideCardSimpleTextActionContentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Uses the default component. attachToRoot decides whether the inflated root is added to
        // root or only sized by it.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static GuideCardSimpleTextActionContentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<GuideCardSimpleTextActionContentBinding>inflateInternal(inflater, R.layout.guide_card_simple_text_action_content, root, attachToRoot, component);
    }

    @NonNull
    public static GuideCardSimpleTextActionContentBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static GuideCardSimpleTextActionContentBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        // Inflates without a parent, so the result is detached.
        return ViewDataBinding.<GuideCardSimpleTextActionContentBinding>inflateInternal(inflater, R.layout.guide_card_simple_text_action_content, null, false, component);
    }

    /**
     * Wraps a view already inflated from this layout instead of inflating new views.
     */
    public static GuideCardSimpleTextActionContentBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static GuideCardSimpleTextActionContentBinding bind(@NonNull View view, @Nullable Object component) {
        return (GuideCardSimpleTextActionContentBinding)bind(component, view, R.layout.guide_card_simple_text_action_content);
    }
}
