/*
 * Holds the views of a vertical person carousel item and the PersonCarouselViewModel they display;
 * ViewPersonCarouselVerticalBindingImpl supplies the views through this constructor and does the
 * binding.
 */
package com.pelnenix.bearing.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

public abstract class ViewPersonCarouselVerticalBinding extends ViewDataBinding {

    @NonNull
    public final com.pelnenix.view.RoundedLoadableImageView personImage;

    @NonNull
    public final android.widget.RelativeLayout personLayoutVertical;

    @NonNull
    public final com.pelnenix.view.StyledTextView personSubtext;

    @NonNull
    public final com.pelnenix.view.StyledTextView personTitle;

    protected ViewPersonCarouselVerticalBinding(Object _bindingComponent, View _root, int _localFieldCount
        , com.pelnenix.view.RoundedLoadableImageView personImage
        , android.widget.RelativeLayout personLayoutVertical
        , com.pelnenix.view.StyledTextView personSubtext
        , android.widget.LinearLayout personTextLayout
        , com.pelnenix.view.StyledTextView personTitle
    ) {
        // personTextLayout is accepted but not stored, so only the image, the two texts and the
        // root layout are reachable through fields.
        super(_bindingComponent, _root, _localFieldCount);
        this.personImage = personImage;
        this.personLayoutVertical = personLayoutVertical;
        this.personSubtext = personSubtext;
        this.personTitle = personTitle;
    }


    /**
     * Assigned by setViewModel in the subclass, and read from there by executeBindings and the
     * click callback.
     */
    @Bindable
    protected com.pelnenix.bearing.client.eventguide.guide.viewmodel.PersonCarouselViewModel mViewModel;

}
