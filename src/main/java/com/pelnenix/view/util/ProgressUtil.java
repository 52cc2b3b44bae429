/*
 * Holds one static helper that recolours a progress bar's indeterminate animation with the app's
 * button colour, resolved through the bar's own context.
 */
package com.pelnenix.view.util;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.pelnenix.bearing.R;

/**
 * Colours progress bars with the app's theme.
 */
public final class ProgressUtil {

    private ProgressUtil() {
    }

    /**
     * Tints the indeterminate animation of the bar with the app's button colour.
     */
    public static void themeIndeterminateProgressBarWithAppTheme(@NonNull ProgressBar progressBar) {
        int color = ContextCompat.getColor(progressBar.getContext(), R.color.app_button_color);
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(color));
        // SRC_IN keeps the drawable's alpha shape and gives every visible pixel the tint colour,
        // so the whole animation turns that one colour.
        progressBar.setIndeterminateTintMode(PorterDuff.Mode.SRC_IN);
    }
}
