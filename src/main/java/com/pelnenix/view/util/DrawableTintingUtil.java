package com.pelnenix.view.util;

import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

/**
 * Builds color-matrix filters that remap one color to another per RGB channel, leaving alpha
 * untouched.
 */
public class DrawableTintingUtil {

    public static int MIDDLE_GRAY = Color.parseColor("#838383");

    /**
     * Tints/filters a drawable with a given map background from color to color.
     *
     * @param drawable {@link Drawable} which you want to re-tint
     * @param from     the source color to convert
     * @param to       the target color to convert
     */
    public static
    @Nullable
    void tintDrawable(Drawable drawable, int from, int to) {

        if (drawable == null) return;

        ColorMatrix colorMatrix = generateColorMatrix(from, to);

        drawable.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
    }

    @NonNull
    public static ColorMatrix generateColorMatrix(int from, int to) {
        int toR = Color.red(to);
        int toG = Color.green(to);
        int toB = Color.blue(to);

        int fromR = Color.red(from);
        int fromG = Color.green(from);
        int fromB = Color.blue(from);

        // Each row is [R G B A offset] for one output channel; only the diagonal and offset are
        // set, so channels don't mix.
        float[] fromRArray = {
                getColorChannelRatio(fromR, toR), 0, 0, 0,
                getColorChannelOffset(fromR, toR) };

        float[] fromGArray = {
                0, getColorChannelRatio(fromG, toG), 0, 0,
                getColorChannelOffset(fromG, toG) };

        float[] fromBArray = {
                0, 0, getColorChannelRatio(fromB, toB), 0,
                getColorChannelOffset(fromB, toB) };

        // Alpha passes through unchanged.
        float[] fromAArray = { 0, 0, 0, 1.0f, 0 };

        float[] alphaMatrix = new float[20];

        System.arraycopy(fromRArray, 0, alphaMatrix, 0, 5);
        System.arraycopy(fromGArray, 0, alphaMatrix, 5, 5);
        System.arraycopy(fromBArray, 0, alphaMatrix, 10, 5);
        System.arraycopy(fromAArray, 0, alphaMatrix, 15, 5);

        return new ColorMatrix(alphaMatrix);
    }

    public static Drawable tintDrawable(ILoadable loadable, Drawable drawable) {
        if (drawable != null && loadable != null && loadable.isTintable()) {
            // Clearing first keeps an earlier filter from lingering if tinting changes.
            drawable.clearColorFilter();
            DrawableTintingUtil.tintDrawable(drawable, DrawableTintingUtil.MIDDLE_GRAY, loadable.getThemedTintColor());
        }

        return drawable;
    }

    /**
     * Example from=131,to=200: returns 0, so only the ratio scales. from=131,to=50:
     * (50-131)/(124)*255 ≈ -166.6.
     */
    private static float getColorChannelOffset(int from, int to) {
        // Protect against divide by zero in interpolation. All we can do is jump to a constant value.
        if (from <= 0 || from >= 255) {
            return to -from;
        } else if (to < from) {
            return (float) (to - from) / (255 - from) * 255.0f;
        } else {
            // If the to is above the from, the interpolation line will pass over zero. There isn't a direct way to handle this
            // semantic. We can approximate with a constant, but it is going to be a linear interpolation.
            return 0.0f;
        }
    }

    private static float getColorChannelRatio(int from, int to) {
        
        float toColor;
        float fromColor;

        // Protect against divide by zero in interpolation. All we can do is jump to a constant value.
        if (from <= 0 || from >= 255) {
            // Channel at 0 or 255 can't be scaled; the offset alone moves it.
            return 1.0f;
        }

        if (to >= from) {
            toColor = to;
            fromColor = from;
        } else {
            // To bring an inverted color back to non inverted, remember to invert the "to" and the "from"
            toColor = 255 - to;
            fromColor = 255 - from;
        }

        // Example from=131,to=200: 200/131 ≈ 1.53. from=131,to=50: 205/124 ≈ 1.65.
        final float colorRatio = toColor / fromColor;

        return colorRatio;
    }
}
