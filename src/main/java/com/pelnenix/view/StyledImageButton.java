/*
 * An image button whose image is chosen from theme states. The constructor maps its selected and
 * unselected attributes to style keys. refreshThemeValues runs StyleManager.loadTheme and then
 * sets the drawable from StyleManager.loadThemedStates as the button's image.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;

import androidx.appcompat.widget.AppCompatImageButton;

import com.pelnenix.bearing.R;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

public class StyledImageButton extends AppCompatImageButton implements IThemeable {

    protected SparseArray<Integer> _styleValues;

    public StyledImageButton(Context context, AttributeSet attrs) {
        // Delegating with a default style of 0 keeps all setup in one constructor.
        this(context, attrs, 0);
    }

    public StyledImageButton(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);

        SparseArray<Integer> styles = new SparseArray<Integer>();
        styles.put(0, StyleConstants.STATE_SELECTED);
        styles.put(1, StyleConstants.STATE_UNSELECTED);
        _styleValues = StyleManager.initializeStyle(this.getContext(),
                                                    context.obtainStyledAttributes(attrs, R.styleable.StyledImageButton),
                                                    this,
                                                    styles);
        // The theme is applied during construction, since this class has no onFinishInflate hook.
        refreshThemeValues();
    }

    @Override
    public void refreshThemeValues() {
        // Make sure we don't load the theme when running in the layout editor.
        if (isInEditMode()) {
            return;
        }

        // loadTheme runs first, then the image built from the selected and unselected states
        // replaces whatever image the button had.
        StyleManager.loadTheme(this, _styleValues);
        setThemedImage(StyleManager.loadThemedStates(this, _styleValues));
    }

    @Override
    public void setThemedImage(Drawable drawable) {
        this.setImageDrawable(drawable);
    }

    @Override
    public Drawable getThemedImage() {
        return getDrawable();
    }
}
