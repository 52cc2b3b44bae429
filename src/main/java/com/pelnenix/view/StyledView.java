/*
 * Colours a plain view's background from a theme colour resource. setColorRes stores the id and
 * applies it at once, and refreshThemeValues applies it again after a theme change.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.ColorRes;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

/**
 * A plain view (a border or divider line) coloured with a theme colour resource: setColorRes picks
 * the colour, refreshThemeValues() applies it again after a theme change.
 */
public class StyledView extends View implements IThemeable {

    @ColorRes private int colorRes;

    public StyledView(Context context) {
        super(context);
    }

    public StyledView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public StyledView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setColorRes(@ColorRes int colorRes) {
        this.colorRes = colorRes;
        refreshThemeValues();
    }

    @Override
    public void refreshThemeValues() {
        // In layout preview or with no colour set, the background is left as it is.
        if (!isInEditMode() && colorRes != 0) {
            setBackgroundColor(ContextCompat.getColor(getContext(), colorRes));
        }
    }

    @Override
    public void setThemedImage(Drawable image) {
        // A themed image replaces the background, but a later refreshThemeValues with a colour set
        // overwrites it with the solid colour.
        setBackground(image);
    }

    @Override
    public Drawable getThemedImage() {
        return getBackground();
    }
}
