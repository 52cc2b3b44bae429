/*
 * Holds the schedule action card's icon, heading, description and button views and the current
 * ScheduleActionViewModel, with static factories for the guide_card_schedule_action layout. The
 * factories reach ViewDataBinding's inflateInternal or bind with that layout id, which creates a
 * GuideCardScheduleActionBindingImpl. The card's root container is not among these fields; the
 * subclass keeps it privately.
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
 * Views of guide_card_schedule_action; the Impl subclass binds its variables to them.
 */
public abstract class GuideCardScheduleActionBinding extends ViewDataBinding {

    @NonNull
    public final android.widget.ImageView actionIconImage;

    @NonNull
    public final android.widget.TextView actionHeading;

    @NonNull
    public final android.widget.TextView actionDescription;

    @NonNull
    public final com.pelnenix.view.StyledMaterialButton actionButton;

    /**
     * Assigned by setViewModel in GuideCardScheduleActionBindingImpl and null until then;
     * getViewModel returns it as is.
     */
    @Bindable
    protected com.pelnenix.bearing.client.eventguide.guide.viewmodel.ScheduleActionViewModel mViewModel;

    /**
     * Stores the four views the subclass casts from mapped slots 1 to 4; slot 0, the root, stays
     * in the subclass.
     */
    protected GuideCardScheduleActionBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.widget.ImageView actionIconImage
        , android.widget.TextView actionHeading
        , android.widget.TextView actionDescription
        , com.pelnenix.view.StyledMaterialButton actionButton
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.actionIconImage = actionIconImage;
        this.actionHeading = actionHeading;
        this.actionDescription = actionDescription;
        this.actionButton = actionButton;
    }

    public abstract void setViewModel(@Nullable com.pelnenix.bearing.client.eventguide.guide.viewmodel.ScheduleActionViewModel viewModel);

    @Nullable
    public com.pelnenix.bearing.client.eventguide.guide.viewmodel.ScheduleActionViewModel getViewModel() {
        return mViewModel;
    }

    @NonNull
    public static GuideCardScheduleActionBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Uses the default binding component; with attachToRoot false, root only lends layout
        // parameters and the caller adds the view.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static GuideCardScheduleActionBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<GuideCardScheduleActionBinding>inflateInternal(inflater, R.layout.guide_card_schedule_action, root, attachToRoot, component);
    }

    @NonNull
    public static GuideCardScheduleActionBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent and no attaching, so the card lacks parent layout parameters until placed in a
        // container.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static GuideCardScheduleActionBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        return ViewDataBinding.<GuideCardScheduleActionBinding>inflateInternal(inflater, R.layout.guide_card_schedule_action, null, false, component);
    }

    public static GuideCardScheduleActionBinding bind(@NonNull View view) {
        // Looks up or creates the binding for a view inflated from guide_card_schedule_action,
        // using the default component.
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static GuideCardScheduleActionBinding bind(@NonNull View view, @Nullable Object component) {
        // Narrows the general binding for guide_card_schedule_action to this type.
        return (GuideCardScheduleActionBinding)bind(component, view, R.layout.guide_card_schedule_action);
    }
}
