/*
 * Draws an image clipped to a circle. onSizeChanged rebuilds the circular clip path for each new
 * size, and onDraw clips the canvas to it around the normal image drawing.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view drawn clipped to a circle (avatars, person carousels); images are loaded into it with
 * Glide through {@link com.pelnenix.bearing.client.util.ImageLoader}.
 */
public class RoundedLoadableImageView extends AppCompatImageView {

    private final Path clipPath = new Path();

    public RoundedLoadableImageView(Context context) {
        super(context);
    }

    public RoundedLoadableImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedLoadableImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        clipPath.reset();
        // Example: a 100×60 view gives a circle centred at (50, 30) with radius 30.
        clipPath.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Before the first size change the path is empty, and the image is drawn unclipped.
        if (clipPath.isEmpty()) {
            super.onDraw(canvas);
            return;
        }
        // restoreToCount removes the clip so it does not spill into later drawing on the same
        // canvas.
        int save = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
