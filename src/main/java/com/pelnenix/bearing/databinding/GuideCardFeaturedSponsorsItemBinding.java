/*
 * Holds the sponsor tile's frame, image and name views and the current SponsorViewModel, and
 * offers static factories for the guide_card_featured_sponsors_item layout. Every factory ends in
 * ViewDataBinding's inflateInternal or bind with that layout id, which builds a
 * GuideCardFeaturedSponsorsItemBindingImpl. Callers then pass a model to setViewModel, and
 * getViewModel returns whatever was last stored.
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
 * Views of guide_card_featured_sponsors_item; the Impl subclass binds its variables to them.
 */
public abstract class GuideCardFeaturedSponsorsItemBinding extends ViewDataBinding {

    @NonNull
    public final android.widget.FrameLayout sponsorItem;

    @NonNull
    public final android.widget.ImageView sponsorImage;

    @NonNull
    public final android.widget.TextView sponsorName;

    /**
     * Set by setViewModel in GuideCardFeaturedSponsorsItemBindingImpl; until a model is set it
     * stays null, and getViewModel returns that null.
     */
    @Bindable
    protected com.pelnenix.bearing.client.eventguide.guide.viewmodel.SponsorViewModel mViewModel;

    /**
     * Keeps the view references the subclass casts out of the mapped view array; _localFieldCount
     * goes unchanged to ViewDataBinding.
     */
    protected GuideCardFeaturedSponsorsItemBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.widget.FrameLayout sponsorItem
        , android.widget.ImageView sponsorImage
        , android.widget.TextView sponsorName
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.sponsorItem = sponsorItem;
        this.sponsorImage = sponsorImage;
        this.sponsorName = sponsorName;
    }

    public abstract void setViewModel(@Nullable com.pelnenix.bearing.client.eventguide.guide.viewmodel.SponsorViewModel viewModel);

    @Nullable
    public com.pelnenix.bearing.client.eventguide.guide.viewmodel.SponsorViewModel getViewModel() {
        return mViewModel;
    }

    @NonNull
    public static GuideCardFeaturedSponsorsItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Uses the default binding component; with attachToRoot false, root only supplies layout
        // parameters and the caller must add the returned view itself.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static GuideCardFeaturedSponsorsItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<GuideCardFeaturedSponsorsItemBinding>inflateInternal(inflater, R.layout.guide_card_featured_sponsors_item, root, attachToRoot, component);
    }

    @NonNull
    public static GuideCardFeaturedSponsorsItemBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and without attaching, so the root view has no parent layout
        // parameters until it is added somewhere.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static GuideCardFeaturedSponsorsItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        return ViewDataBinding.<GuideCardFeaturedSponsorsItemBinding>inflateInternal(inflater, R.layout.guide_card_featured_sponsors_item, null, false, component);
    }

    public static GuideCardFeaturedSponsorsItemBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static GuideCardFeaturedSponsorsItemBinding bind(@NonNull View view, @Nullable Object component) {
        // Finds or builds the binding for a view inflated from guide_card_featured_sponsors_item
        // and narrows it to this type.
        return (GuideCardFeaturedSponsorsItemBinding)bind(component, view, R.layout.guide_card_featured_sponsors_item);
    }
}
