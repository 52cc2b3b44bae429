/*
 * Holds the views of the guide_card_simple_text_content layout, a single TextView under the root,
 * together with the SimpleTextActionViewModel variable that feeds it. Callers get an instance from
 * an inflate or bind method. Those methods hand the layout id to ViewDataBinding and return the
 * concrete subclass typed as this class. setViewModel is abstract so that the subclass can record
 * the change and schedule a rebind.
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
 * Views of guide_card_simple_text_content; the Impl subclass binds its variables to them.
 */
public abstract class GuideCardSimpleTextContentBinding extends ViewDataBinding {

    @NonNull
    public final android.widget.TextView simpleText;

    /**
     * Only the subclass's setViewModel writes this field, so getViewModel returns null until a
     * view model is set.
     */
    @Bindable
    protected com.pelnenix.bearing.client.eventguide.guide.viewmodel.SimpleTextActionViewModel mViewModel;

    protected GuideCardSimpleTextContentBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.widget.TextView simpleText
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.simpleText = simpleText;
    }

    public abstract void setViewModel(@Nullable com.pelnenix.bearing.client.eventguide.guide.viewmodel.SimpleTextActionViewModel viewModel);

    @Nullable
    public com.pelnenix.bearing.client.eventguide.guide.viewmodel.SimpleTextActionViewModel getViewModel() {
        return mViewModel;
    }

    @NonNull
    public static GuideCardSimpleTextContentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Delegates with the default binding component. With attachToRoot false the view takes
        // root's layout parameters but is not added to root.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static GuideCardSimpleTextContentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<GuideCardSimpleTextContentBinding>inflateInternal(inflater, R.layout.guide_card_simple_text_content, root, attachToRoot, component);
    }

    @NonNull
    public static GuideCardSimpleTextContentBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static GuideCardSimpleTextContentBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        // Inflates with no parent and no attachment, so the returned root has no parent and the
        // caller must add it to a container.
        return ViewDataBinding.<GuideCardSimpleTextContentBinding>inflateInternal(inflater, R.layout.guide_card_simple_text_content, null, false, component);
    }

    public static GuideCardSimpleTextContentBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static GuideCardSimpleTextContentBinding bind(@NonNull View view, @Nullable Object component) {
        // Casts to this type the binding that ViewDataBinding builds for an already inflated view
        // of this layout id.
        return (GuideCardSimpleTextContentBinding)bind(component, view, R.layout.guide_card_simple_text_content);
    }
}
