/*
 * Data-binding model for a StyledLaunchButton backed by one LaunchItem. Its getters expose the
 * label, tag, image source and click listener, and each one copes with a null item. The static
 * loadImage adapter applies the image source together with a fallback loadable, which comes from
 * the item's PendingLoadable when it has one.
 */
package com.pelnenix.bearing.client.eventguide.controller.viewmodel;

import android.content.Context;
import android.view.View;

import androidx.databinding.BaseObservable;
import androidx.databinding.Bindable;
import androidx.databinding.BindingAdapter;

import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.PendingLoadable;
import com.pelnenix.view.StyledLaunchButton;
import com.pelnenix.view.util.ImageSource;

public class StyledLaunchButtonViewModel extends BaseObservable {
    /**
     * setOnClickListener does not notify observers, so the listener should be set before the
     * layout is bound.
     */
    View.OnClickListener listener;
    LaunchItem item;

    public StyledLaunchButtonViewModel(LaunchItem item) {
        this.item = item;
    }

    @Bindable
    public String getText() {
        // A null item shows an empty label instead of null.
        return item != null ? item.getDisplayName() : "";
    }

    @Bindable
    public Object getTag() {
        return item;
    }

    @Bindable
    public ImageSource getImageSource() {
        // With no item this returns null, which makes loadImage leave the button unchanged.
        if (item != null) {
            ImageSource.Builder imageSourceBuilder = new ImageSource.Builder();
            imageSourceBuilder.assetUrl(item.getAssetUrl());
            imageSourceBuilder.iconName(item.getIconName());
            ImageSource imageSource = imageSourceBuilder.build();
            return imageSource;
        }
        return null;
    }

    public ILoadable getFallbackLoadable(Context context) {
        if (item != null) {
            ILoadable loadable = item.getLoadable(context.getResources());
            // Only a PendingLoadable carries a fallback. Any other loadable, or none, yields null.
            if (loadable != null && loadable instanceof PendingLoadable) {
                return ((PendingLoadable)loadable).getFallback();
            }
        }
        return null;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Bindable
    public View.OnClickListener getOnClickListener() {
        return listener;
    }

    /**
     * BindingAdapter requires all listed attributes by default, so this runs only when both are
     * bound. A null image source returns early and leaves any earlier fallback in place.
     */
    @BindingAdapter(value = {"imageSource", "fallbackLoadable"})
    public static void loadImage(StyledLaunchButton button, ImageSource imageSource, ILoadable fallbackLoadable) {
        if (imageSource == null) {
            return;
        }
        button.setFallbackLoadable(fallbackLoadable);
        button.setImageSource(imageSource);
    }
}
