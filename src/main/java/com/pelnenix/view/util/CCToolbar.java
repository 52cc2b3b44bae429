/*
 * Toolbar with one themeable entry point. updateTheme passes this toolbar, the two colours and the
 * host activity to MenuStyleHelper.colorizeToolbar, which does all of the recolouring.
 */
package com.pelnenix.view.util;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

/**
 * The app's toolbar: a support Toolbar that recolours its title, icons and overflow button for the
 * current theme.
 */
public class CCToolbar extends Toolbar {

    public CCToolbar(@NonNull Context context) {
        super(context);
    }

    public CCToolbar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CCToolbar(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Applies the theme's toolbar colours.
     *
     * @param activity the activity that hosts this toolbar (its overflow button is searched for there)
     * @param titleColor colour of the title, the navigation and menu icons, and the overflow button
     * @param backgroundColor colour of the toolbar's background
     */
    public void updateTheme(@NonNull Activity activity, @ColorInt int titleColor, @ColorInt int backgroundColor) {
        // Note the argument order: colorizeToolbar takes the toolbar and colours first and the
        // activity last, unlike this method.
        MenuStyleHelper.colorizeToolbar(this, titleColor, backgroundColor, activity);
    }
}
