/*
 * Toolbar that reads colour resources from its XML attributes and applies them as theme values.
 * The two inflating constructors map StyledToolbar styleable indices to StyleConstants keys
 * through StyleManager, which stores the resource ids in styleValues. onFinishInflate then calls
 * refreshThemeValues. That method passes background handling to StyleManager.loadTheme and itself
 * sets the title colour and tints the overflow icon. The code-only constructor leaves styleValues
 * null, so a refresh changes nothing.
 */
package com.pelnenix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;

import com.pelnenix.bearing.R;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

public class StyledToolbar extends Toolbar implements IThemeable {
    protected SparseArray<Integer> styleValues;

    public StyledToolbar(Context context) {
        super(context);
    }

    public StyledToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initStyleAttributes(attrs, context);
    }

    public StyledToolbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initStyleAttributes(attrs, context);
    }

    protected void initStyleAttributes(AttributeSet attrs, Context context) {
        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.StyledToolbar);

        if (a == null) return;

        // map styleable attribute indices to style const values
        final SparseArray<Integer> styleMap = new SparseArray<>();
        // Keys are indices into the StyledToolbar styleable array and values are StyleConstants
        // keys. Only attributes that hold a resource id end up in the result.
        styleMap.put(0, StyleConstants.BACKGROUND);
        styleMap.put(2, StyleConstants.TEXT_COLOR);
        styleMap.put(1, StyleConstants.TINT_COLOR);

        // initializeStyle recycles the TypedArray and returns null in edit mode, so styleValues
        // may still be null afterwards.
        styleValues = StyleManager.initializeStyle(getContext(), a, this, styleMap);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        refreshThemeValues();
    }

    /**
     * @see IThemeable#refreshThemeValues()
     */
    @Override
    public void refreshThemeValues() {
        if (isInEditMode()) {
            // Don't load resources in editor mode
            return;
        }

        StyleManager.loadTheme(this, styleValues);

        if (styleValues != null) {
            // Apply text color
            if (styleValues.get(StyleConstants.TEXT_COLOR) != null) {
                // Stored values are colour resource ids, so they are resolved through Resources
                // before use.
                setTitleTextColor(getContext().getResources().getColor(styleValues.get(StyleConstants.TEXT_COLOR)));
            }

            if (styleValues.get(StyleConstants.TINT_COLOR) != null) {
                Drawable overflowIcon = getOverflowIcon();

                if (overflowIcon != null) {
                    // Wrapping and mutating gives the icon its own state, so the tint does not
                    // spread to other drawables that share the same constant state.
                    // setOverflowIcon then installs the tinted copy.
                    overflowIcon = DrawableCompat.wrap(overflowIcon);
                    DrawableCompat.setTint(overflowIcon.mutate(), getContext().getResources().getColor(styleValues.get(StyleConstants.TINT_COLOR)));
                    setOverflowIcon(overflowIcon);
                }
            }
        }
    }

    @Override
    public void setThemedImage(Drawable theme) {
        setBackground(theme);
    }

    @Override
    public Drawable getThemedImage() {
        return getBackground();
    }
}
