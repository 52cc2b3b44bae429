/*
 * Shows a remotely loaded image above the button's text and falls back to a bundled asset when
 * that load fails. Setting an ImageSource, or refreshing the theme, loads the source's asset URL
 * into a fresh LaunchButtonTarget. That target passes its result to setThemedImage, which sets it
 * as the top compound drawable. A failed load can switch the current target to the fallback
 * loadable, and fallback images are never tinted.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.view.util.DrawableTintingUtil;
import com.pelnenix.view.util.ImageSource;
import com.pelnenix.view.util.StyleConstants;

public class StyledLaunchButton extends StyledButton implements IThemeable {

    ImageSource imageSource;
    ILoadable fallbackLoadable;
    LaunchButtonTarget target;

    public StyledLaunchButton(Context context) {
        super(context);
    }

    public StyledLaunchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // Index 1 of getCompoundDrawables is the top drawable, where setThemedImage puts the
        // image; pressing dims it to alpha 100 out of 255.
        Drawable image = getCompoundDrawables()[1];
        if (image != null) {
            image.setAlpha(pressed ? 100 : 255);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void setThemedImage(Drawable drawable) {
        // Padding is saved before the compound drawables are replaced and restored afterwards.
        int left = getPaddingLeft();
        int right = getPaddingRight();
        int top = getPaddingTop();
        int bottom = getPaddingBottom();
        setCompoundDrawablesWithIntrinsicBounds( null, drawable, null, null );
        setPadding( left, top, right, bottom );

        // Fallback images are not tinted.
        if (target != null && target.isFallback()) {
            return;
        }

        // Tint if enabled in theme and applied to the button
        if (styleValues != null && isDrawableTinted()) DrawableTintingUtil.tintDrawable(drawable, DrawableTintingUtil.MIDDLE_GRAY, getResources().getColor(styleValues.get(StyleConstants.TINT_COLOR)));
    }

    public void setImageSource(ImageSource imageSource) {
        this.imageSource = imageSource;
        loadImageSource();
    }

    public ImageSource getImageSource() {
        return imageSource;
    }

    public void setFallbackLoadable(ILoadable loadable) {
        this.fallbackLoadable = loadable;
    }

    public ILoadable getFallbackLoadable() {
        return fallbackLoadable;
    }

    private void loadImageSource() {
        if (imageSource == null)
            return;

        String imageKey = imageSource.getAssetUrl();
        // A new target is made for each load and starts as non-fallback; an empty URL skips
        // loading entirely, including the fallback, because the fallback is started only from the
        // target's failure handler.
        if (!TextUtils.isEmpty(imageKey)) {
            target = new LaunchButtonTarget();
            target.setIsFallback(false);
            ImageLoader.loadImageAsDrawable(target, imageKey);
        }
    }

    @Override
    public void refreshThemeValues() {
        if (styleValues != null && styleValues.get(StyleConstants.TEXT_COLOR) != null) {
            setTextColor(getContext().getResources().getColor(styleValues.get(StyleConstants.TEXT_COLOR)));
        }
        // Reloading runs the image through setThemedImage again, so tinting follows the current
        // theme.
        loadImageSource();
    }

    @Override
    public Drawable getThemedImage() {
        return getCompoundDrawables()[1];
    }

    public boolean isDrawableTinted() {
        return imageSource != null && imageSource.isTintable();
    }

    private class LaunchButtonTarget extends SimpleTarget<Drawable> {

        boolean isFallback;

        public void setIsFallback(boolean isFallback) {
            this.isFallback = isFallback;
        }

        public boolean isFallback() {
            return isFallback;
        }

        @Override
        public void onResourceReady(Drawable resource, @Nullable Transition<? super Drawable> glideAnimation) {
            if (resource != null) {
                StyledLaunchButton.this.setThemedImage(resource);
            }
        }

        @Override
        public void onLoadFailed(@Nullable Drawable errorDrawable) {
            // The fallback is tried once, and only when the failure has no error drawable, the
            // load was not already a fallback and a fallback loadable is set; every other failure
            // goes to the default handling.
            if (errorDrawable == null && !isFallback && fallbackLoadable != null) {
                target.setIsFallback(true);
                ImageLoader.loadImageFromAssetsFolder(target, fallbackLoadable);
            }
            else {
                super.onLoadFailed(errorDrawable);
            }
        }
    }
}
