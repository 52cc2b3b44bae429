/*
 * A FrameLayout whose background image and optional tint come from theme style values. The
 * constructor reads a tiling flag and maps styleable attribute indexes to the background, image
 * key and tint color keys. onFinishInflate and refreshThemeValues hand those values to
 * StyleManager.loadTheme. setThemedImage tiles a bitmap when the flag is set, tints it and
 * installs it as the background.
 */
package com.pelnenix.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.FrameLayout;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

public class StyledFrameLayout extends FrameLayout implements IThemeable {

    protected boolean tiled;
    protected SparseArray<Integer> styleValues;

    public StyledFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StyledFrameLayout);
        tiled = a.getBoolean(1, false);

        SparseArray<Integer> styles = new SparseArray<Integer>();
        styles.put(0, StyleConstants.BACKGROUND);
        styles.put(3, StyleConstants.IMAGE_KEY);
        styles.put(2, StyleConstants.TINT_COLOR);
        // The same TypedArray that supplied the tiling flag is passed on, so StyleManager reads
        // the remaining attributes from it.
        styleValues = StyleManager.initializeStyle(this.getContext(), a, this, styles);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        refreshThemeValues();
    }

    @Override
    public void refreshThemeValues() {
        // Make sure we don't load the theme when running in the layout editor.
        if (isInEditMode()) {
            return;
        }

        StyleManager.loadTheme(this, styleValues);
    }

    @Override
    public void setThemedImage(Drawable drawable) {
        // Allow for images to be tiled.
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bd = (BitmapDrawable)drawable;
            // Tiling repeats the bitmap in both directions to fill the layout instead of
            // stretching it; drawables that are not bitmaps are never tiled.
            if (tiled) {
                bd.setTileModeX(Shader.TileMode.REPEAT);
                bd.setTileModeY(Shader.TileMode.REPEAT);
            }
        }

        tintDrawable(drawable);
        setBackgroundDrawable(drawable);
    }

    /**
     * Tints only when an image key and a tint color are both stored and the current Resources is a
     * ResourceProxy that reports that image key as tintable; in any other case the drawable's
     * colors are left untouched.
     */
    private void tintDrawable(Drawable drawable) {
        if (drawable != null &&
                styleValues.get(StyleConstants.IMAGE_KEY) != null &&
                styleValues.get(StyleConstants.TINT_COLOR) != null) {

            int tintColorValue = styleValues.get(StyleConstants.TINT_COLOR);
            Resources res = getResources();
            if (res != null) {
                if (res instanceof ResourceProxy) {
                    if (((ResourceProxy) res).isTintableForImageKey(styleValues.get(StyleConstants.IMAGE_KEY))) {
                        int color = res.getColor(tintColorValue);
                        // A resolved color of 0 is fully transparent, and MULTIPLY with it would
                        // make the image invisible, so 0 is treated as no tint.
                        if (color != 0)
                            drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                    }
                }
            }
        }
    }

    @Override
    public Drawable getThemedImage() {
        return getBackground();
    }
}
