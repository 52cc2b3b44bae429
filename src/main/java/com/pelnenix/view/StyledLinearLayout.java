/*
 * A LinearLayout whose background image, tint and other theme values come from style values.
 * StyleManager.loadTheme applies them once inflation finishes and on each refreshThemeValues call.
 * The constructor reads tiling and highlightable flags from the same TypedArray it then hands to
 * StyleManager.initializeStyle. setThemedImage can tile a bitmap, tints it through tintDrawable
 * and installs it as the background.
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
import android.widget.LinearLayout;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

public class StyledLinearLayout extends LinearLayout implements IThemeable {

    protected boolean tiled;
    /**
     * Read once from XML and only exposed through getHighlightable; this class does not act on it
     * itself.
     */
    private boolean highlightable;
    protected SparseArray<Integer> styleValues;

    public StyledLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StyledLinearLayout);
        tiled = a.getBoolean(3, false);
        highlightable = a.getBoolean(1, false);

        SparseArray<Integer> styles = new SparseArray<Integer>();
        styles.put(0, StyleConstants.BACKGROUND);
        styles.put(5, StyleConstants.IMAGE_KEY);
        styles.put(4, StyleConstants.TINT_COLOR);
        // This class reads only IMAGE_KEY and TINT_COLOR itself; the other values are passed on to
        // StyleManager.loadTheme.
        styles.put(2, StyleConstants.TEXT_COLOR);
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

    public boolean getHighlightable() {
        return highlightable;
    }

    @Override
    public void setThemedImage(Drawable drawable) {
        // Allow for images to be tiled.
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bd = (BitmapDrawable)drawable;
            // Tiling is set on the bitmap before it becomes the background, so the bitmap repeats
            // in both directions to fill the layout.
            if (tiled) {
                bd.setTileModeX(Shader.TileMode.REPEAT);
                bd.setTileModeY(Shader.TileMode.REPEAT);
            }
        }

        tintDrawable(drawable);
        setBackgroundDrawable(drawable);
    }

    /**
     * Example: with an image key and a tint color stored, and a ResourceProxy that reports that
     * key as tintable, a non-zero color is multiplied into the drawable; a color of 0, any missing
     * value or plain Resources skips tinting.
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
