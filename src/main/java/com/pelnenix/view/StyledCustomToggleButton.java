/*
 * A button that works as a two-state toggle: it uses the view's selected flag as its checked state
 * and recolors its compound drawables to match. The constructor reads whether unchecked tinting is
 * turned off, sets default checked and unchecked color resources and picks SRC_ATOP as the filter
 * mode. setCheckedState then applies one of those colors to every non-null compound drawable, or
 * clears the filter. refreshThemeValues replays the current selected state so new colors take
 * effect.
 */
package com.pelnenix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.ColorRes;
import androidx.appcompat.widget.AppCompatButton;

import com.pelnenix.bearing.R;

public class StyledCustomToggleButton extends AppCompatButton implements IThemeable {

    /**
     * Color resource IDs are turned into colors only inside setCheckedState, so changing them
     * through the setters shows nothing until setCheckedState or refreshThemeValues runs.
     */
    @ColorRes int checkedColor;

    @ColorRes int uncheckedColor;

    private boolean ignoreUncheckedColor;

    private PorterDuff.Mode porterDuffMode;

    public StyledCustomToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Load the boolean allowing unchecked color to be ignored from XML.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.StyledCustomToggleButton, 0, 0);
        ignoreUncheckedColor = a.getBoolean(0, false);

        setCheckedColor(R.color.list_section_header_base);
        setUncheckedColor(R.color.cc_dark_grey);
        // SRC_ATOP paints the color over the drawable's opaque pixels only, so an icon's shape and
        // transparency are kept while its color is replaced.
        porterDuffMode = PorterDuff.Mode.SRC_ATOP;
        setTextColor( getResources().getColor(R.color.cc_medium_dark_grey) );
    }

    public void setCheckedState(boolean state) {
        setSelected(state);
        for (Drawable drawable : getCompoundDrawables()) {
            if (drawable != null) {
                if (state) {
                    drawable.setColorFilter( getResources().getColor(checkedColor), porterDuffMode);
                } else if (ignoreUncheckedColor) {
                    // With the flag set, an unchecked drawable shows its own colors instead of
                    // taking the unchecked tint.
                    drawable.setColorFilter(null);
                } else {
                    drawable.setColorFilter(getResources().getColor(uncheckedColor), porterDuffMode);
                }
            }
        }
    }

    public void setCheckedColor(@ColorRes int color) {
        checkedColor = color;
    }

    public void setUncheckedColor(@ColorRes int color) {
        uncheckedColor = color;
    }

    @Override
    public void refreshThemeValues() {
        setCheckedState(isSelected());
    }

    @Override
    public void setThemedImage(Drawable drawable) {
    }

    @Override
    public Drawable getThemedImage() {
        return null;
    }
}
