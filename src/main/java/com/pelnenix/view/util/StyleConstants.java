/*
 * Defines the integer keys of a styled view's style map, one for each kind of styleable attribute
 * (colours, tints, selection-state images, compound and progress drawables); the class only holds
 * constants and cannot be instantiated.
 */
package com.pelnenix.view.util;

/**
 * Slots of a styled view's style map: each Styled* view maps its styleable indices to these keys, and
 * StyleManager looks the resource ids up by them.
 */
public final class StyleConstants {
    /**
     * Values run from 0 to 18 with no gaps or repeats, so a new slot takes the next free number
     * and cannot share a key with an existing one.
     */
    public static final int BACKGROUND = 0;
    public static final int TEXT_COLOR = 1;
    public static final int LINK_COLOR = 2;
    public static final int TINT_COLOR = 3;
    public static final int IMAGE_KEY = 4;
    public static final int STATE_SELECTED = 5;
    public static final int STATE_UNSELECTED = 6;
    public static final int DRAWABLE_LEFT = 7;
    public static final int DRAWABLE_TOP = 8;
    public static final int DRAWABLE_RIGHT = 9;
    public static final int DRAWABLE_BOTTOM = 10;
    public static final int DRAWABLE_CURSOR = 11;
    public static final int DRAWABLE_BACKGROUND = 12;
    public static final int DRAWABLE_PROGRESS = 13;
    public static final int DRAWABLE_AVERAGE_PROGRESS = 14;
    public static final int DISABLED_TEXT_COLOR = 15;
    public static final int DIVIDER_COLOR = 16;
    public static final int HINT_COLOR = 17;
    public static final int TAB_INDICATOR_COLOR = 18;

    private StyleConstants() {
    }
}
