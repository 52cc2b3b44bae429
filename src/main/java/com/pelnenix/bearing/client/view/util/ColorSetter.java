/*
 * Holds the background and icon/label colours of a themed bar and applies the icon/label colour to
 * views and drawables. The setters only store a value. The listener hears nothing until
 * notifyListener is called, so a caller can change both colours and then notify once.
 * setSelectorBackground and tintWithIconLabelColor read the colour at the moment they are called,
 * so anything styled earlier keeps the old colour until it is styled again.
 */
package com.pelnenix.bearing.client.view.util;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Holds the background and icon/label colours of a themed bar (a semi-transparent header) so that the
 * views drawn on it can use them; a listener is told when they change.
 */
public class ColorSetter {

    /** Default background: a dark grey. */
    @ColorInt
    public static final int COLOR_DARK = 0xFF333333;

    public interface Listener {
        void onColorsChanged(ColorSetter colorSetter);
    }

    @ColorInt private int backgroundColor = COLOR_DARK;
    @ColorInt private int iconLabelColor = Color.WHITE;
    @Nullable private Listener listener;

    /**
     * Only stores the value; call notifyListener afterwards so the views on the bar pick it up.
     */
    public void setBackgroundColor(@ColorInt int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    @ColorInt
    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setIconLabelColor(@ColorInt int iconLabelColor) {
        this.iconLabelColor = iconLabelColor;
    }

    @ColorInt
    public int getIconLabelColor() {
        return iconLabelColor;
    }

    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    /**
     * Calls the listener at once on the calling thread; with no listener set, nothing happens.
     */
    public void notifyListener() {
        if (listener != null) {
            listener.onColorsChanged(this);
        }
    }

    /**
     * Gives the view a transparent background that ripples in the icon/label colour when pressed.
     */
    public void setSelectorBackground(@Nullable View view) {
        if (view == null) {
            return;
        }
        // Keeps the RGB of the icon/label colour but forces alpha to 0x40 (64 of 255, about a
        // quarter opaque); for example, white 0xFFFFFFFF becomes 0x40FFFFFF.
        int pressed = Color.argb(0x40, Color.red(iconLabelColor), Color.green(iconLabelColor), Color.blue(iconLabelColor));
        // No content drawable is passed, so the view is transparent at rest; the white
        // ColorDrawable only serves as the mask that keeps the ripple inside the view's bounds.
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(pressed), null, new ColorDrawable(Color.WHITE)));
    }

    /**
     * Tints the drawable with the icon/label colour.
     */
    public void tintWithIconLabelColor(@Nullable Drawable drawable) {
        if (drawable != null) {
            // mutate() gives this drawable its own state, so the tint does not spread to other
            // drawables that share the same constant state.
            DrawableCompat.setTint(drawable.mutate(), iconLabelColor);
        }
    }
}
