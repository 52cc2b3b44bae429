/*
 * Glide target for an ImageView that can recolour the loaded drawable before it is shown. After a
 * load succeeds or fails, it tells a PendingImageLayout parent. Tinting maps MIDDLE_GRAY in the
 * image to the colour given by tintColorRes through DrawableTintingUtil.
 */
package com.pelnenix.view.glide;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.ColorRes;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.pelnenix.util.CCLogger;
import com.pelnenix.view.PendingImageLayout;
import com.pelnenix.view.util.DrawableTintingUtil;

public class TintableTarget extends DrawableImageViewTarget {
    private final String TAG = TintableTarget.class.getSimpleName();

    private final boolean isTintable;

    @ColorRes
    private final int tintColorRes;

    public TintableTarget(ImageView view, boolean isTintable, @ColorRes int tintColorRes) {
        super(view);
        this.isTintable = isTintable;
        this.tintColorRes = tintColorRes;
    }

    @Override
    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
        if (isTintable) {
            // MIDDLE_GRAY is also the fallback target, used when the view is null or the colour
            // resource is missing. Mapping a colour onto itself gives a ratio of 1 and an offset
            // of 0 per channel, so the image stays unchanged.
            int to = DrawableTintingUtil.MIDDLE_GRAY;

            if (view != null) {
                try {
                    to = ((ImageView) view).getResources().getColor(tintColorRes);
                } catch (Resources.NotFoundException nfe) {
                    CCLogger.warn(TAG, "Can not find resource color " + nfe.getMessage());
                }
            }

            DrawableTintingUtil.tintDrawable(resource, DrawableTintingUtil.MIDDLE_GRAY, to);
        }

        // The filter is set before the superclass installs the drawable, so the image is tinted
        // from its first draw.
        super.onResourceReady(resource, transition);

        notifyResourceReady();
    }

    @Override
    public void onLoadFailed(@Nullable Drawable errorDrawable) {
        super.onLoadFailed(errorDrawable);

        // A failed load also notifies the parent, so a layout waiting on images is not left
        // pending after an error.
        notifyResourceReady();
    }

    /**
     * Only a direct parent of type PendingImageLayout is notified; any other parent is ignored.
     */
    private void notifyResourceReady() {
        View view = this.view;
        if (view != null && ((ImageView) view).getParent() instanceof PendingImageLayout) {
            ((PendingImageLayout)((ImageView) view).getParent()).onResourceReady();
        }
    }
}
