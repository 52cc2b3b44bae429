/*
 * Holds the six views of the schedule card layout and the DatedViewModel they show, and supplies
 * the static ways to get a binding, either by inflating R.layout.guide_card_schedule_base or by
 * wrapping views already inflated from it. Every inflate and bind overload hands the layout id to
 * ViewDataBinding, and the data binding runtime then returns the concrete binding for that layout.
 * The view model is stored here but can only be written through the abstract setter, so every
 * change goes through the subclass's dirty tracking.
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
 * Views of guide_card_schedule_base; the Impl subclass binds its variables to them.
 */
public abstract class GuideCardScheduleBaseBinding extends ViewDataBinding {

    /**
     * Root of the card. The subclass attaches the click listener to it and sets its bottom
     * padding.
     */
    @NonNull
    public final android.widget.LinearLayout scheduleItem;

    @NonNull
    public final android.widget.TextView scheduleDayOfWeek;

    @NonNull
    public final android.widget.TextView scheduleTimeInfo1;

    @NonNull
    public final android.widget.TextView scheduleTimeInfo2;

    @NonNull
    public final android.widget.TextView scheduleName;

    @NonNull
    public final android.widget.TextView scheduleLocation;

    @Bindable
    protected com.pelnenix.bearing.client.eventguide.guide.viewmodel.DatedViewModel mViewModel;

    /**
     * _localFieldCount is the number of observable fields the binding tracks. The views arrive
     * already looked up, in the order the subclass takes them from its bindings array.
     */
    protected GuideCardScheduleBaseBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.widget.LinearLayout scheduleItem
        , android.widget.TextView scheduleDayOfWeek
        , android.widget.TextView scheduleTimeInfo1
        , android.widget.TextView scheduleTimeInfo2
        , android.widget.TextView scheduleName
        , android.widget.TextView scheduleLocation
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.scheduleItem = scheduleItem;
        this.scheduleDayOfWeek = scheduleDayOfWeek;
        this.scheduleTimeInfo1 = scheduleTimeInfo1;
        this.scheduleTimeInfo2 = scheduleTimeInfo2;
        this.scheduleName = scheduleName;
        this.scheduleLocation = scheduleLocation;
    }

    public abstract void setViewModel(@Nullable com.pelnenix.bearing.client.eventguide.guide.viewmodel.DatedViewModel viewModel);

    @Nullable
    public com.pelnenix.bearing.client.eventguide.guide.viewmodel.DatedViewModel getViewModel() {
        return mViewModel;
    }

    /**
     * Uses the app-wide default component. With attachToRoot false, the parent only supplies
     * layout params and the card is not added to it.
     */
    @NonNull
    public static GuideCardScheduleBaseBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static GuideCardScheduleBaseBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<GuideCardScheduleBaseBinding>inflateInternal(inflater, R.layout.guide_card_schedule_base, root, attachToRoot, component);
    }

    @NonNull
    public static GuideCardScheduleBaseBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static GuideCardScheduleBaseBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        // No parent is given, so the inflated card is detached and has no container layout params
        // until it is added somewhere.
        return ViewDataBinding.<GuideCardScheduleBaseBinding>inflateInternal(inflater, R.layout.guide_card_schedule_base, null, false, component);
    }

    /**
     * For a view already inflated from this layout. The runtime matches the view against this
     * layout id and returns a binding attached to it rather than creating new views.
     */
    public static GuideCardScheduleBaseBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static GuideCardScheduleBaseBinding bind(@NonNull View view, @Nullable Object component) {
        return (GuideCardScheduleBaseBinding)bind(component, view, R.layout.guide_card_schedule_base);
    }
}
