/*
 * Holds the text and button views of the text-and-button layout together with the
 * SimpleTextButtonViewModel they show, and supplies inflate and bind entry points for
 * R.layout.guide_card_simple_text_button_content. The root LinearLayout stays private to the
 * subclass; callers reach the two content views through the public fields. All overloads delegate
 * to ViewDataBinding with the layout id, which returns the concrete binding.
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
 * Views of guide_card_simple_text_button_content; the Impl subclass binds its variables to them.
 */
public abstract class GuideCardSimpleTextButtonContentBinding extends ViewDataBinding {

    /**
     * The subclass hides this view whenever the model's text is null or empty, so the button can
     * stand alone.
     */
    @NonNull
    public final android.widget.TextView simpleText;

    /**
     * Only this button takes the click listener. Its label comes from the model's action text.
     */
    @NonNull
    public final com.pelnenix.view.StyledMaterialButton simpleButton;

    /**
     * Set only through the subclass setter, which also schedules the rebind. Null before the first
     * set.
     */
    @Bindable
    protected com.pelnenix.bearing.client.eventguide.guide.viewmodel.SimpleTextButtonViewModel mViewModel;

    protected GuideCardSimpleTextButtonContentBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.widget.TextView simpleText
        , com.pelnenix.view.StyledMaterialButton simpleButton
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.simpleText = simpleText;
        this.simpleButton = simpleButton;
    }

    public abstract void setViewModel(@Nullable com.pelnenix.bearing.client.eventguide.guide.viewmodel.SimpleTextButtonViewModel viewModel);

    @Nullable
    public com.pelnenix.bearing.client.eventguide.guide.viewmodel.SimpleTextButtonViewModel getViewModel() {
        return mViewModel;
    }

    @NonNull
    public static GuideCardSimpleTextButtonContentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static GuideCardSimpleTextButtonContentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<GuideCardSimpleTextButtonContentBinding>inflateInternal(inflater, R.layout.guide_card_simple_text_button_content, root, attachToRoot, component);
    }

    @NonNull
    public static GuideCardSimpleTextButtonContentBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static GuideCardSimpleTextButtonContentBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        // No parent is given, so the result is detached and gets layout params only once it is
        // added.
        return ViewDataBinding.<GuideCardSimpleTextButtonContentBinding>inflateInternal(inflater, R.layout.guide_card_simple_text_button_content, null, false, component);
    }

    /**
     * For a view already inflated from this layout, rather than creating new views.
     */
    public static GuideCardSimpleTextButtonContentBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static GuideCardSimpleTextButtonContentBinding bind(@NonNull View view, @Nullable Object component) {
        return (GuideCardSimpleTextButtonContentBinding)bind(component, view, R.layout.guide_card_simple_text_button_content);
    }
}
