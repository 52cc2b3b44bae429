/*
 * Static adapters that data-binding layouts call by attribute name; the colour adapters resolve a
 * colour resource against the view's context.
 */
package com.pelnenix.bearing.client.util;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.databinding.BindingAdapter;

/**
 * Binding adapters of the social post screens: colours are given as colour resources.
 */
public final class DataBindingAdapters {

    private DataBindingAdapters() {
    }

    @BindingAdapter("textColorRes")
    public static void setTextViewTextColor(TextView textView, @ColorRes int colorRes) {
        // Resource ids are never 0, so 0 means no colour was given and the current text colour is
        // kept.
        if (colorRes != 0) {
            textView.setTextColor(ContextCompat.getColor(textView.getContext(), colorRes));
        }
    }

    @BindingAdapter("backgroundColorRes")
    public static void setTextViewBackgroundColor(View view, @ColorRes int colorRes) {
        if (colorRes != 0) {
            // Tinting keeps the view's background drawable, with its shape and states, and changes
            // only its colour; 0 leaves it alone.
            ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(ContextCompat.getColor(view.getContext(), colorRes)));
        }
    }

    @BindingAdapter("enabled")
    public static void setButtonEnabled(View view, boolean enabled) {
        // Accepts any view, not only buttons.
        view.setEnabled(enabled);
    }

    /** A null bitmap clears the image. */
    @BindingAdapter("imageBitmap")
    public static void setImageBitmap(ImageView imageView, @Nullable Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }
}
