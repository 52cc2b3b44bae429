/*
 * Holds the views of the view_person_carousel_horizontal layout and the PersonCarouselViewModel
 * bound to them. The static inflate and bind methods create an instance through ViewDataBinding
 * from the layout id. The subclass implements setViewModel and does the actual binding. The
 * overloads without a component argument pass DataBindingUtil's default component on to the
 * deprecated overloads that take one.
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
 * Views of view_person_carousel_horizontal; the Impl subclass binds a PersonCarouselViewModel to them.
 */
public abstract class ViewPersonCarouselHorizontalBinding extends ViewDataBinding {

    /**
     * Round image view that shows the person's picture.
     */
    @NonNull
    public final com.pelnenix.view.RoundedLoadableImageView personImage;

    /**
     * Outer RelativeLayout of the row.
     */
    @NonNull
    public final android.widget.RelativeLayout personLayoutHorizontal;

    /**
     * Styled text view for the line under the person's title.
     */
    @NonNull
    public final com.pelnenix.view.StyledTextView personSubtext;

    /**
     * LinearLayout field passed in through the constructor.
     */
    @NonNull
    public final android.widget.LinearLayout personTextLayout;

    /**
     * Styled text view for the person's title.
     */
    @NonNull
    public final com.pelnenix.view.StyledTextView personTitle;

    @Bindable
    protected com.pelnenix.bearing.client.eventguide.guide.viewmodel.PersonCarouselViewModel mViewModel;

    /**
     * The view arguments are the layout's mapped views, stored once in the final fields;
     * _localFieldCount is the number of observables the subclass watches.
     */
    protected ViewPersonCarouselHorizontalBinding(Object _bindingComponent, View _root, int _localFieldCount
        , com.pelnenix.view.RoundedLoadableImageView personImage
        , android.widget.RelativeLayout personLayoutHorizontal
        , com.pelnenix.view.StyledTextView personSubtext
        , android.widget.LinearLayout personTextLayout
        , com.pelnenix.view.StyledTextView personTitle
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.personImage = personImage;
        this.personLayoutHorizontal = personLayoutHorizontal;
        this.personSubtext = personSubtext;
        this.personTextLayout = personTextLayout;
        this.personTitle = personTitle;
    }

    /**
     * Implemented by the subclass, which stores the model in mViewModel and schedules a rebind.
     */
    public abstract void setViewModel(@Nullable com.pelnenix.bearing.client.eventguide.guide.viewmodel.PersonCarouselViewModel viewModel);

    /**
     * Null until setViewModel has been called with a model.
     */
    @Nullable
    public com.pelnenix.bearing.client.eventguide.guide.viewmodel.PersonCarouselViewModel getViewModel() {
        return mViewModel;
    }

    @NonNull
    public static ViewPersonCarouselHorizontalBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ViewPersonCarouselHorizontalBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // Inflates R.layout.view_person_carousel_horizontal and builds the binding for its root.
        return ViewDataBinding.<ViewPersonCarouselHorizontalBinding>inflateInternal(inflater, R.layout.view_person_carousel_horizontal, root, attachToRoot, component);
    }

    @NonNull
    public static ViewPersonCarouselHorizontalBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and without attaching.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ViewPersonCarouselHorizontalBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        return ViewDataBinding.<ViewPersonCarouselHorizontalBinding>inflateInternal(inflater, R.layout.view_person_carousel_horizontal, null, false, component);
    }

    /**
     * Binds to a view that was already inflated from view_person_carousel_horizontal.
     */
    public static ViewPersonCarouselHorizontalBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ViewPersonCarouselHorizontalBinding bind(@NonNull View view, @Nullable Object component) {
        // The cast holds only when the view is the root of this layout.
        return (ViewPersonCarouselHorizontalBinding)bind(component, view, R.layout.view_person_carousel_horizontal);
    }
}
