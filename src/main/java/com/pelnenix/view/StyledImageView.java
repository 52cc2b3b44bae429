/*
 * Tints an image with theme colour resources that have separate at-rest and pressed/selected
 * colours. The setters only store resource ids. refreshThemeValues resolves them into a
 * ColorStateList and applies it as the image tint, so a change shows only after that call.
 * clearTintAndColorFilter resets the ids and removes the tint.
 */
package com.pelnenix.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.ColorRes;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

/**
 * Image view that can be tinted with a theme colour. {@link #setTint(int)} gives the colour of the
 * image at rest and {@link #setTintTarget(int)} the colour it takes while pressed or selected; both
 * are applied by {@link #refreshThemeValues()}.
 */
public class StyledImageView extends AppCompatImageView implements IThemeable {

    @ColorRes
    private int tintRes;

    @ColorRes
    private int tintTargetRes;

    public StyledImageView(Context context) {
        super(context);
    }

    public StyledImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public StyledImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @param tintRes colour resource for the image's normal state; 0 for none
     */
    public void setTint(@ColorRes int tintRes) {
        this.tintRes = tintRes;
    }

    /**
     * @param tintTargetRes colour resource for the pressed and selected states; 0 to use the tint
     */
    public void setTintTarget(@ColorRes int tintTargetRes) {
        this.tintTargetRes = tintTargetRes;
    }

    /**
     * Forgets the tint colours and removes any tint or colour filter from the image.
     */
    public void clearTintAndColorFilter() {
        tintRes = 0;
        tintTargetRes = 0;
        ImageViewCompat.setImageTintList(this, null);
        clearColorFilter();
    }

    @Override
    public void refreshThemeValues() {
        // Skipped in layout preview and when no tint is set; a tint applied earlier then stays.
        if (isInEditMode() || tintRes == 0) {
            return;
        }

        int color = ContextCompat.getColor(getContext(), tintRes);
        // With no target colour, the pressed and selected states use the rest colour.
        int targetColor = tintTargetRes != 0 ? ContextCompat.getColor(getContext(), tintTargetRes) : color;
        // The first matching state set wins, so the empty set, which matches every state, must
        // stay last.
        ColorStateList tint = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_pressed},
                        new int[]{android.R.attr.state_selected},
                        new int[]{}
                },
                new int[]{targetColor, targetColor, color});
        ImageViewCompat.setImageTintList(this, tint);
    }

    @Override
    public void setThemedImage(Drawable image) {
        setImageDrawable(image);
    }

    @Override
    public Drawable getThemedImage() {
        return getDrawable();
    }
}
