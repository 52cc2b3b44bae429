/*
 * A Button whose background state drawable and text color come from style attributes. The
 * constructors map styleable indices to StyleConstants keys and StyleManager resolves them into
 * styleValues; refreshThemeValues then applies those values and runs again after inflation. Edit
 * mode skips theming.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.Button;

import com.pelnenix.bearing.R;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

public class StyledButton extends Button implements IThemeable {

    protected SparseArray<Integer> styleValues = new SparseArray<Integer>();

    public StyledButton(Context c) {
        super(c);
    }

    public StyledButton(Context c, AttributeSet set, int d) {
        super(c, set, d);
        SparseArray<Integer> values = new SparseArray<Integer>();
        // Maps each StyledButton styleable index to the StyleConstants key it fills.
        values.put(1, StyleConstants.STATE_UNSELECTED);
        values.put(0, StyleConstants.STATE_SELECTED);
        values.put(2, StyleConstants.TEXT_COLOR);
        values.put(3, StyleConstants.TINT_COLOR);
        styleValues = StyleManager.initializeStyle(getContext(), c.obtainStyledAttributes(set,
                        R.styleable.StyledButton), this, values);
        refreshThemeValues();
    }

    public StyledButton(Context c, AttributeSet set) {
        this(c, set, 0);
        SparseArray<Integer> values = new SparseArray<Integer>();
        values.put(1, StyleConstants.STATE_UNSELECTED);
        values.put(0, StyleConstants.STATE_SELECTED);
        values.put(2, StyleConstants.TEXT_COLOR);
        values.put(3, StyleConstants.TINT_COLOR);
        styleValues = StyleManager.initializeStyle(getContext(), c.obtainStyledAttributes(set,
                        R.styleable.StyledButton), this, values);
    }

    @Override
    protected void onFinishInflate(){
        super.onFinishInflate();
        refreshThemeValues();
    }

    @Override
    public void refreshThemeValues() {
        if(isInEditMode()) return;

        //Load the themed state drawable as the background
        setThemedImage(StyleManager.loadThemedStates(this, styleValues));
        // Text color is changed only when a style supplies one.
        if(styleValues != null && styleValues.get(StyleConstants.TEXT_COLOR) != null)
            setTextColor(getContext().getResources().getColor(styleValues.get(StyleConstants.TEXT_COLOR)));
    }

    @Override
    public void setThemedImage(Drawable d) {
        // Setting a background can replace the padding with the drawable's own, so the current
        // padding is saved and restored.
        int padLeft = getPaddingLeft();
        int padRight = getPaddingRight();
        int padTop = getPaddingTop();
        int padBottom = getPaddingBottom();
        setBackground(d);
        setPadding(padLeft, padTop, padRight, padBottom);
    }

    @Override
    public Drawable getThemedImage() {
        return getBackground();
    }
}
