package com.pelnenix.view;

import android.graphics.drawable.Drawable;

/**
 * A view that takes its colours and images from the current theme. StyleManager calls
 * refreshThemeValues() on every IThemeable in a view tree when the theme changes.
 */
public interface IThemeable {
    /**
     * Re-reads the theme's colours and images and applies them to the view.
     */
    void refreshThemeValues();

    /**
     * Sets the image the theme supplies for this view (its picture, or its background for layouts).
     */
    void setThemedImage(Drawable image);

    /**
     * @return the image last set from the theme, or the view's current one
     */
    Drawable getThemedImage();
}
