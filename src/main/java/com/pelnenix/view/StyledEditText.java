/*
 * An EditText whose background, text color and link color come from theme style values. Those
 * values are applied again each time the view finishes inflating or is invalidated. The
 * constructor maps attribute indexes of its styleable to style keys and passes them to
 * StyleManager.initializeStyle. That call returns the style values that refreshThemeValues later
 * reads by key.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.EditText;

import com.pelnenix.bearing.R;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

public class StyledEditText extends EditText implements IThemeable {

    protected SparseArray<Integer> styleValues;

    public StyledEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Keys are attribute indexes within the StyledEditText styleable, and values are the
        // StyleConstants slots they fill.
        SparseArray<Integer> styles = new SparseArray<>(3);
        styles.put(0, StyleConstants.BACKGROUND);
        styles.put(2, StyleConstants.TEXT_COLOR);
        styles.put(1, StyleConstants.LINK_COLOR);
        styleValues = StyleManager.initializeStyle(this.getContext(),
                                                    context.obtainStyledAttributes(attrs, R.styleable.StyledEditText),
                                                    this,
                                                    styles);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        refreshThemeValues();
    }

    @Override
    public void refreshThemeValues() {
        // Make sure we don't load the theme when running in the layout editor.
        if (isInEditMode()) {
            return;
        }

        if (styleValues != null) {
            // Load the background if it's not set to transparent.
            StyleManager.refreshBackgroundForView(this, styleValues);

            // Each color is applied only when a value is stored under its key, so an unset
            // attribute leaves the EditText's own color in place.
            if (styleValues.get(StyleConstants.TEXT_COLOR) != null) {
                setTextColor(getContext().getResources().getColor(styleValues.get(StyleConstants.TEXT_COLOR)));
            }

            if (styleValues.get(StyleConstants.LINK_COLOR) != null) {
                setLinkTextColor(getContext().getResources().getColor(styleValues.get(StyleConstants.LINK_COLOR)));
            }
        }
    }

    @Override
    public void setThemedImage(Drawable drawable) {
    }

    @Override
    public Drawable getThemedImage() {
        return null;
    }

    @Override
    public void invalidate() {
        super.invalidate();
        // Every invalidate applies the stored theme colors again, so a color set directly with
        // setTextColor is replaced on the next invalidate.
        this.refreshThemeValues();
    }

}
