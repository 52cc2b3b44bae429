/*
 * A FloatingActionButton that takes its background color and icon color from theme style values.
 * The constructors build a map from attribute indexes to style keys for
 * StyleManager.initializeStyle. refreshThemeValues then sets the drawable built from the themed
 * states as the background, tints the background and ripple with the background color, and
 * multiplies the icon by the text color. The theme is applied when inflation finishes and, for the
 * three-argument constructor, during construction as well.
 */
package com.pelnenix.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;

import com.pelnenix.bearing.R;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class StyledFloatingActionButton extends FloatingActionButton implements IThemeable {

    protected SparseArray<Integer> styleValues;

    public StyledFloatingActionButton(Context context) {
        super(context);
        // With no attributes there is nothing to map, so the empty array makes refreshThemeValues
        // skip both color steps.
        this.styleValues = new SparseArray<Integer>();
    }

    public StyledFloatingActionButton(Context context, AttributeSet attrs) {
        // Unlike the three-argument constructor, this one leaves applying the theme to
        // onFinishInflate.
        super(context, attrs, 0);

        SparseArray<Integer> styles = new SparseArray<Integer>();
        styles.put(0, StyleConstants.BACKGROUND);
        styles.put(1, StyleConstants.TEXT_COLOR);
        this.styleValues = StyleManager.initializeStyle(this.getContext(),
                context.obtainStyledAttributes(attrs, R.styleable.StyledFloatingActionButton),
                this,
                styles);
    }

    public StyledFloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        SparseArray<Integer> styles = new SparseArray<Integer>();
        styles.put(0, StyleConstants.BACKGROUND);
        styles.put(1, StyleConstants.TEXT_COLOR);
        this.styleValues = StyleManager.initializeStyle(this.getContext(),
                context.obtainStyledAttributes(attrs, R.styleable.StyledFloatingActionButton),
                this,
                styles);
        this.refreshThemeValues();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.refreshThemeValues();
    }

    @Override
    public void refreshThemeValues() {
        // Make sure we don't load the theme when running in the layout editor.
        if (isInEditMode()) {
            return;
        }

        // The drawable that StyleManager builds from the style values replaces the background
        // before the tint list below is applied to it.
        setThemedImage(StyleManager.loadThemedStates(this, styleValues));

        if (styleValues != null) {
            if (styleValues.get(StyleConstants.BACKGROUND) != null) {
                // ColorStateList.valueOf gives one color for every state, so the background stays
                // the same whether the button is pressed, focused or disabled; the ripple uses
                // that same color.
                this.setBackgroundTintList(ColorStateList.valueOf(this.getContext().getResources().getColor(styleValues.get(StyleConstants.BACKGROUND))));
                this.setRippleColor(this.getContext().getResources().getColor(styleValues.get(StyleConstants.BACKGROUND)));
            }
        }

        if (styleValues != null) {
            if (styleValues.get(StyleConstants.TEXT_COLOR) != null) {
                Drawable d = this.getDrawable();
                // mutate keeps the MULTIPLY filter off other users sharing this drawable's state;
                // a text color set with no drawable is skipped.
                if (d != null) {
                    d.mutate().setColorFilter(this.getContext().getResources().getColor(styleValues.get(StyleConstants.TEXT_COLOR)), PorterDuff.Mode.MULTIPLY);
                    this.setImageDrawable(d);
                }
            }
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void setThemedImage(Drawable drawable) {
        // setBackground can replace the padding with the new drawable's own padding, so the
        // current values are saved here and restored after it.
        int left = getPaddingLeft();
        int right = getPaddingRight();
        int top = getPaddingTop();
        int bottom = getPaddingBottom();
        setBackground(drawable);
        setPadding(left, top, right, bottom);
    }

    @Override
    public Drawable getThemedImage() {
        return this.getBackground();
    }
}
