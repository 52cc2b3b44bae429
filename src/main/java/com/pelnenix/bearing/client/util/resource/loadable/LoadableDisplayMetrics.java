/*
 * Converts the fixed icon edge, in dp for a phone or a tablet, into pixels for a given screen
 * density.
 */
package com.pelnenix.bearing.client.util.resource.loadable;

/**
 * Sizes of loaded images for the device class and screen density.
 */
public final class LoadableDisplayMetrics {

    /** Icon edge in dp on phones. */
    public static final int PHONE_ICON_DP = 48;
    /** Icon edge in dp on tablets. */
    public static final int TABLET_ICON_DP = 64;

    private LoadableDisplayMetrics() {
    }

    /**
     * @param tablet true on a tablet
     * @param densityDpi the density bucket's dpi (e.g. 160, 240, 320)
     * @return the edge of a square icon in pixels
     */
    public static int iconDimension(boolean tablet, int densityDpi) {
        int dp = tablet ? TABLET_ICON_DP : PHONE_ICON_DP;
        // 160 dpi is the 1:1 baseline. A tablet at 320 dpi gives 64*320/160 = 128 px; a phone at
        // 213 dpi gives 10224/160 = 63.9, rounded to 64.
        return Math.round(dp * densityDpi / 160f);
    }
}
