/*
 * Image view that loads its picture from an ImageSource through ImageLoader and can recolour it.
 * Callers set the source, options and tint colour resource, then call loadImage.
 * refreshThemeValues repeats that load, so a theme change fetches and tints the image again.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.annotation.ColorRes;

import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.view.glide.TintableTarget;
import com.pelnenix.view.util.ImageSource;

public class StyledTintableImageView extends ImageView implements IThemeable {
    @ColorRes
    int tintColorRes;

    ImageSource imageSource;

    ImageLoader.Options options;

    public StyledTintableImageView(Context context) {
        super(context);
    }

    public StyledTintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StyledTintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setImageSource(ImageSource imageSource) {
        this.imageSource = imageSource;
    }

    public void setImageOptions(ImageLoader.Options options) {
        this.options = options;
    }

    public void loadImage() {
        if (imageSource == null) {
            return;
        }

        // Default options of fit-center and cross-fade are stored in the field, so later loads
        // reuse them unless setImageOptions replaces them.
        if (options == null) {
            options = new ImageLoader.Options() {
                {
                   fitCenter = true;
                   crossFade = true;
                }
            };
        }

        String uri = imageSource.getAssetUrl();

        // A null or empty asset URL clears the current drawable instead of leaving an earlier
        // image showing.
        if (TextUtils.isEmpty(uri)) {
            setImageDrawable(null);
        } else {
            // tintColorRes is read when the target is built, so a later setTintColorRes only takes
            // effect on the next loadImage.
            ImageLoader.loadImage(new TintableTarget(this, imageSource.isTintable(), tintColorRes), uri, options);
        }
    }

    public void setTintColorRes(@ColorRes int tintColorRes) {
        this.tintColorRes = tintColorRes;
    }

    @Override
    public void refreshThemeValues() {
        loadImage();
    }

    @Override
    public void setThemedImage(Drawable image) {
        setImageDrawable(image);
    }

    @Override
    public Drawable getThemedImage() {
        return getDrawable();
    }
}
