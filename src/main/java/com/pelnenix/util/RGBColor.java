/*
 * Parses colour strings into packed ARGB ints, and derives darker or more transparent versions of
 * a colour.
 */
package com.pelnenix.util;

import android.graphics.Color;

import java.util.Locale;

/**
 * Colour parsing and adjustment for theme values.
 */
public final class RGBColor {
    private static final float DARKEN_FACTOR = 0.8f;

    private RGBColor() {
    }

    /**
     * Parses "#RGB", "#RRGGBB", "#AARRGGBB" (the '#' optional) or "rgb(r,g,b)" / "rgba(r,g,b,a)"
     * (alpha 0-1); 0 (transparent) when the text is empty or not a colour.
     */
    public static int colorFromString(String text) {
        if (text == null) {
            return 0;
        }
        String value = text.trim().toLowerCase(Locale.US);
        if (value.isEmpty()) {
            return 0;
        }
        try {
            if (value.startsWith("rgb")) {
                // If a parenthesis is missing, substring or the index lookups throw. The catch
                // below then logs the text and returns 0.
                String inner = value.substring(value.indexOf('(') + 1, value.lastIndexOf(')'));
                String[] parts = inner.split(",");
                int r = Integer.parseInt(parts[0].trim());
                int g = Integer.parseInt(parts[1].trim());
                int b = Integer.parseInt(parts[2].trim());
                // The alpha value runs from 0 to 1 and is scaled to 0 to 255. For example,
                // rgba(255,0,0,0.5) gives round(127.5) = 128.
                int a = parts.length > 3 ? Math.round(Float.parseFloat(parts[3].trim()) * 255) : 255;
                return Color.argb(a, r, g, b);
            }
            if (value.startsWith("#")) {
                value = value.substring(1);
            } else if (value.startsWith("0x")) {
                value = value.substring(2);
            }
            if (value.length() == 3) {
                // Each shorthand digit is doubled: "abc" becomes "aabbcc".
                value = new String(new char[]{value.charAt(0), value.charAt(0), value.charAt(1),
                        value.charAt(1), value.charAt(2), value.charAt(2)});
            }
            if (value.length() == 6) {
                // Six hex digits carry no alpha, so full opacity 0xFF is added. "#aabbcc" gives
                // 0xFFAABBCC.
                return 0xFF000000 | (int) Long.parseLong(value, 16);
            }
            if (value.length() == 8) {
                // The value is parsed as a long because 8 hex digits with a high alpha, such as
                // "80ff0000", are too large for Integer.parseInt. The cast keeps all 32 bits.
                return (int) Long.parseLong(value, 16);
            }
        } catch (RuntimeException e) {
            CCLogger.warn("RGBColor", "colorFromString", "not a colour: " + text);
        }
        // Hex strings of any other length end up here without a warning.
        return 0;
    }

    /** The colour with each RGB channel reduced by 20%, alpha kept (used for ripples). */
    public static int darken(int color) {
        // Each channel is multiplied by 0.8 and rounded. For example, a red of 200 becomes 160.
        return Color.argb(Color.alpha(color),
                Math.round(Color.red(color) * DARKEN_FACTOR),
                Math.round(Color.green(color) * DARKEN_FACTOR),
                Math.round(Color.blue(color) * DARKEN_FACTOR));
    }

    /** The colour with its alpha scaled by factor (0-1). */
    public static int adjustAlpha(int color, float factor) {
        int alpha = Math.round(Color.alpha(color) * factor);
        // The alpha is clamped to 0 to 255, so a factor above 1 saturates at fully opaque. For
        // example, 255 × 0.5 gives 128.
        return Color.argb(Math.max(0, Math.min(255, alpha)), Color.red(color), Color.green(color), Color.blue(color));
    }
}
