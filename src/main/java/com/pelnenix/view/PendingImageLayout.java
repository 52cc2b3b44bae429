/*
 * Pairs an image with a loading spinner inside one frame. The getters resolve each part once:
 * first the first direct child of that type, and otherwise a new view that is added and cached.
 * onFinishInflate resolves both parts right after XML inflation, so children from XML win over
 * created ones. onResourceReady switches from the spinner to the image.
 */
package com.pelnenix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Frame holding an image and a progress spinner shown while the image loads. The image and spinner are
 * the layout's first ImageView and ProgressBar children; missing ones are created. A Glide
 * {@link com.pelnenix.view.glide.TintableTarget} on the image calls {@link #onResourceReady()} when the
 * picture arrives, which hides the spinner.
 */
public class PendingImageLayout extends FrameLayout {

    private ImageView imageView;
    private ProgressBar progressBar;

    public PendingImageLayout(@NonNull Context context) {
        super(context);
    }

    public PendingImageLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PendingImageLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        getImageView();
        getProgressBar();
    }

    @NonNull
    public ImageView getImageView() {
        if (imageView == null) {
            // Only direct children are searched, and the first match wins.
            imageView = findChild(ImageView.class);
            if (imageView == null) {
                imageView = new ImageView(getContext());
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Added at index 0 so the image is drawn beneath every other child.
                addView(imageView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }
        }
        return imageView;
    }

    @NonNull
    public ProgressBar getProgressBar() {
        if (progressBar == null) {
            progressBar = findChild(ProgressBar.class);
            if (progressBar == null) {
                progressBar = new ProgressBar(getContext());
                progressBar.setIndeterminate(true);
                // A created spinner starts hidden; the owner shows it when a load begins.
                progressBar.setVisibility(GONE);
                addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            }
        }
        return progressBar;
    }

    /**
     * The image has loaded: hide the spinner and show the image.
     */
    public void onResourceReady() {
        getProgressBar().setVisibility(GONE);
        getImageView().setVisibility(VISIBLE);
    }

    @Nullable
    protected <T extends View> T findChild(Class<T> type) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (type.isInstance(child)) {
                return type.cast(child);
            }
        }
        return null;
    }
}
