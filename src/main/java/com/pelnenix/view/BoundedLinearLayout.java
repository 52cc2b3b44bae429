/*
 * Caps the size this LinearLayout measures itself at. Each setter stores a pixel limit and
 * requests a new layout, and onMeasure passes the incoming width and height specs through bound()
 * before the normal LinearLayout measuring runs.
 */
package com.pelnenix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

/**
 * LinearLayout whose width and height can be capped (setMaxWidth / setMaxHeight, in pixels; 0 = no
 * cap), e.g. the row holding an appointment's status pill and buttons.
 */
public class BoundedLinearLayout extends LinearLayout {

    /**
     * Limits in pixels; zero or a negative value leaves that dimension's spec unchanged.
     */
    private int maxWidth;
    private int maxHeight;

    public BoundedLinearLayout(Context context) {
        super(context);
    }

    public BoundedLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BoundedLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        requestLayout();
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(bound(widthMeasureSpec, maxWidth), bound(heightMeasureSpec, maxHeight));
    }

    private static int bound(int measureSpec, int max) {
        if (max <= 0) {
            return measureSpec;
        }
        int size = MeasureSpec.getSize(measureSpec);
        int mode = MeasureSpec.getMode(measureSpec);
        // Example with max 500: AT_MOST 800 becomes AT_MOST 500, UNSPECIFIED becomes AT_MOST 500,
        // and EXACTLY 800 keeps its mode, so it is forced to exactly 500. A spec of 300 in either
        // bounded mode is returned as it is.
        if (mode == MeasureSpec.UNSPECIFIED || size > max) {
            return MeasureSpec.makeMeasureSpec(max, mode == MeasureSpec.EXACTLY ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
        }
        return measureSpec;
    }
}
