/*
 * Holds the person card's container, rounded image, name, title and organization views and the
 * current PersonViewModel, and offers static factories for the guide_card_person_base layout. Each
 * factory reaches ViewDataBinding's inflateInternal or bind with that layout id, which creates a
 * GuideCardPersonBaseBindingImpl. Callers give that binding a model through setViewModel, and
 * getViewModel reads back the last one stored.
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
 * Views of guide_card_person_base; the Impl subclass binds its variables to them.
 */
public abstract class GuideCardPersonBaseBinding extends ViewDataBinding {

    @NonNull
    public final android.widget.LinearLayout personItem;

    @NonNull
    public final com.pelnenix.view.RoundedLoadableImageView personImage;

    @NonNull
    public final android.widget.TextView personName;

    @NonNull
    public final android.widget.TextView personTitle;

    @NonNull
    public final android.widget.TextView personOrganization;

    /**
     * Written by setViewModel in GuideCardPersonBaseBindingImpl; null until a model is set, so
     * getViewModel may return null.
     */
    @Bindable
    protected com.pelnenix.bearing.client.eventguide.guide.viewmodel.PersonViewModel mViewModel;

    /**
     * Stores the five view references that the subclass casts out of its mapped view array, in the
     * same order as the parameters.
     */
    protected GuideCardPersonBaseBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.widget.LinearLayout personItem
        , com.pelnenix.view.RoundedLoadableImageView personImage
        , android.widget.TextView personName
        , android.widget.TextView personTitle
        , android.widget.TextView personOrganization
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.personItem = personItem;
        this.personImage = personImage;
        this.personName = personName;
        this.personTitle = personTitle;
        this.personOrganization = personOrganization;
    }

    public abstract void setViewModel(@Nullable com.pelnenix.bearing.client.eventguide.guide.viewmodel.PersonViewModel viewModel);

    @Nullable
    public com.pelnenix.bearing.client.eventguide.guide.viewmodel.PersonViewModel getViewModel() {
        return mViewModel;
    }

    @NonNull
    public static GuideCardPersonBaseBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Falls back to the default binding component; when attachToRoot is false, root only
        // supplies layout parameters and the caller adds the view.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static GuideCardPersonBaseBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<GuideCardPersonBaseBinding>inflateInternal(inflater, R.layout.guide_card_person_base, root, attachToRoot, component);
    }

    @NonNull
    public static GuideCardPersonBaseBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and without attaching, so the card gets no parent layout
        // parameters until it is added to a container.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static GuideCardPersonBaseBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        return ViewDataBinding.<GuideCardPersonBaseBinding>inflateInternal(inflater, R.layout.guide_card_person_base, null, false, component);
    }

    /**
     * Uses the default component to find or create the binding for a view that was inflated from
     * guide_card_person_base.
     */
    public static GuideCardPersonBaseBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static GuideCardPersonBaseBinding bind(@NonNull View view, @Nullable Object component) {
        // Narrows the general binding returned for guide_card_person_base to this type.
        return (GuideCardPersonBaseBinding)bind(component, view, R.layout.guide_card_person_base);
    }
}
