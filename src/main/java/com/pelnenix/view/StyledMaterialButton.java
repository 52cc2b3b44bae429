/*
 * An AppCompat button whose colors come from styled XML attributes. The constructor reads them
 * into styleValues through StyleManager, and refreshThemeValues turns those color resource ids
 * into a background tint list, enabled and disabled text colors, and an optional flat tint.
 * refreshThemeValues runs at construction and again after inflation. In the layout editor
 * styleValues is never built, so it does nothing there. The public setters let callers recolor the
 * background or the start icon directly.
 */
package com.pelnenix.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;

import androidx.annotation.ColorRes;
import androidx.appcompat.widget.AppCompatButton;

import com.pelnenix.bearing.R;
import com.pelnenix.util.RGBColor;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

public class StyledMaterialButton extends AppCompatButton implements IThemeable
{
    /**
     * Styled color resource ids keyed by StyleConstants; stays null when the view is built in edit
     * mode, and each refresh step runs only for keys present here.
     */
    protected SparseArray<Integer> styleValues;

    public StyledMaterialButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        if(isInEditMode())
        {
            return; //Skipping layout preview load styles.
        }

        // Pairs each index of the StyledMaterialButton styleable array with the StyleConstants key
        // its value is stored under.
        SparseArray<Integer> attrMap = new SparseArray<>();
        attrMap.put(0, StyleConstants.BACKGROUND);
        attrMap.put(2, StyleConstants.TEXT_COLOR);
        attrMap.put(1, StyleConstants.DISABLED_TEXT_COLOR);
        attrMap.put(3, StyleConstants.TINT_COLOR);
        styleValues = StyleManager.initializeStyle(getContext(), context.obtainStyledAttributes(attrs, R.styleable.StyledMaterialButton), this, attrMap);

        refreshThemeValues();
    }

    public void setStyledBackgroundColor(@ColorRes int colorId)
    {
        // colorId is a color resource id, resolved here to a packed color; the pressed state uses
        // a darkened copy of it.
        int backgroundColor = getResources().getColor(colorId);
        int rippleColor = RGBColor.darken(backgroundColor);

        int disabledColor = getResources().getColor(R.color.cc_medium_grey);

        int[] colors;
        int[][] states;
        
        // Colors line up by index with the states below, and ColorStateList takes the first
        // matching entry. A pressed and focused button gets the darkened color, and a disabled
        // button that is neither pressed nor focused gets grey. The empty set comes last and
        // catches every other state.
        colors = new int[]{rippleColor, backgroundColor, disabledColor, backgroundColor};
        states = new int[][]{{android.R.attr.state_pressed}, {android.R.attr.state_focused}, {-android.R.attr.state_enabled}, new int[]{}};
 
        setSupportBackgroundTintList(new ColorStateList(states, colors));
    }

    public void setStyledDrawableStart(@ColorRes int colorId)
    {
        Drawable[] compoundDrawables = getCompoundDrawablesRelative();
        Drawable startDrawable = compoundDrawables[0];

        if (startDrawable != null) {
            // SRC_IN paints the color over the icon's own shape, keeping only the icon's alpha.
            startDrawable.setColorFilter(getResources().getColor(colorId), PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        // Repeats the constructor's refresh once inflation is done.
        refreshThemeValues();
    }

    @Override
    public void setThemedImage(Drawable themedImage) { }

    @Override
    public Drawable getThemedImage() { return null; }

    @Override
    public void refreshThemeValues()
    {
        if(!isInEditMode() && styleValues != null)
        {
            //Background Colors
            if(styleValues.get(StyleConstants.BACKGROUND) != null)
            {
                // This runs before the tint step below, and both set the support background tint
                // list. When a tint color is also styled, it replaces this state list.
                setStyledBackgroundColor(styleValues.get(StyleConstants.BACKGROUND));
            }

            //Text Colors
            if(styleValues.get(StyleConstants.TEXT_COLOR) != null)
            {
                int defaultDisabledTextColor = getResources().getColor(R.color.cc_medium_light_grey);

                // A styled disabled color wins; otherwise the medium-light grey default is used.
                final int disabledColor = styleValues.get(StyleConstants.DISABLED_TEXT_COLOR) != null ? getResources().getColor(styleValues.get(StyleConstants.DISABLED_TEXT_COLOR))
                        : defaultDisabledTextColor;

                setTextColor(new ColorStateList(new int[][]{new int[]{-android.R.attr.state_enabled}, new int[]{}},
                        new int[]{disabledColor, getResources().getColor(styleValues.get(StyleConstants.TEXT_COLOR))}));
            }

            // Tint colors.
            if (styleValues.get(StyleConstants.TINT_COLOR) != null)
            {
                int tintColor = getResources().getColor(styleValues.get(StyleConstants.TINT_COLOR));
                setSupportBackgroundTintList(new ColorStateList(new int[][] {new int[]{}}, new int[] {tintColor}));
            }

            this.invalidate();
        }
    }

    public void setIconTint()
    {
        if (styleValues != null)
        {
            // Reads the left compound drawable, unlike setStyledDrawableStart, which reads the
            // relative start one.
            Drawable left = getCompoundDrawables()[0];
            if (left != null && styleValues.get(StyleConstants.TEXT_COLOR) != null)
            {
                // Tints only when a text color is styled; otherwise the drawable is left as is.
                left.setTint(getResources().getColor(styleValues.get(StyleConstants.TEXT_COLOR)));
            }
        }
    }
}
