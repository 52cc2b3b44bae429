/*
 * Holds the card frame views of guide_card_base (the CardView container, header text, content
 * LinearLayout and footer text) and the GuideCard they display. The Impl subclass reads the header
 * and footer from mCard and sends footer clicks to it. cardContent is left for other code to fill
 * with the card's own views. Instances come from the inflate and bind factories, all of which use
 * R.layout.guide_card_base.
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
 * Views of guide_card_base; the Impl subclass binds its variables to them.
 */
public abstract class GuideCardBaseBinding extends ViewDataBinding {

    @NonNull
    public final androidx.cardview.widget.CardView cardContainer;

    @NonNull
    public final android.widget.TextView cardHeader;

    /**
     * Empty slot for card-specific views. No binding writes to it, so whoever inflates the card
     * adds children here.
     */
    @NonNull
    public final android.widget.LinearLayout cardContent;

    @NonNull
    public final android.widget.TextView cardFooter;

    /**
     * The card being shown. It is read on each binding pass and again when the footer is clicked,
     * so replacing it changes what a later footer tap acts on.
     */
    @Bindable
    protected com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideCard mCard;

    protected GuideCardBaseBinding(Object _bindingComponent, View _root, int _localFieldCount
        , androidx.cardview.widget.CardView cardContainer
        , android.widget.TextView cardHeader
        , android.widget.LinearLayout cardContent
        , android.widget.TextView cardFooter
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.cardContainer = cardContainer;
        this.cardHeader = cardHeader;
        this.cardContent = cardContent;
        this.cardFooter = cardFooter;
    }

    /**
     * Null is allowed: the header and footer then collapse, and footer taps do nothing.
     */
    public abstract void setCard(@Nullable com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideCard card);

    @Nullable
    public com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideCard getCard() {
        return mCard;
    }

    @NonNull
    public static GuideCardBaseBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static GuideCardBaseBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // This overload takes a component and is marked deprecated; the three-argument form
        // supplies the default component.
        return ViewDataBinding.<GuideCardBaseBinding>inflateInternal(inflater, R.layout.guide_card_base, root, attachToRoot, component);
    }

    @NonNull
    public static GuideCardBaseBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static GuideCardBaseBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        return ViewDataBinding.<GuideCardBaseBinding>inflateInternal(inflater, R.layout.guide_card_base, null, false, component);
    }

    /**
     * Wraps an existing guide_card_base view. The cast assumes the view came from that layout.
     */
    public static GuideCardBaseBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static GuideCardBaseBinding bind(@NonNull View view, @Nullable Object component) {
        return (GuideCardBaseBinding)bind(component, view, R.layout.guide_card_base);
    }
}
