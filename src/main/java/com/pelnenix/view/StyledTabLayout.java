/*
 * A Material tab strip that, outside the layout editor, raises its elevation and applies styled
 * background, tab text and indicator colors once, at construction. refreshThemeValues can be
 * called again later to reapply them from styleValues.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;

import com.pelnenix.bearing.R;
import com.pelnenix.util.RGBColor;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;
import com.google.android.material.tabs.TabLayout;

public class StyledTabLayout extends TabLayout implements IThemeable
{

    protected SparseArray<Integer> styleValues;

    public StyledTabLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        if(isInEditMode())
        {
            return;
        }

        SparseArray<Integer> attrMap = new SparseArray<>();
        attrMap.put(0, StyleConstants.BACKGROUND);
        attrMap.put(2, StyleConstants.TEXT_COLOR);
        attrMap.put(1, StyleConstants.TAB_INDICATOR_COLOR);

        // Elevation is set from a dimension resource whether or not any color is styled.
        setElevation(getResources().getDimension(R.dimen.app_bar_elevation));
        styleValues = StyleManager.initializeStyle(getContext(), context.obtainStyledAttributes(attrs, R.styleable.StyledTabLayout), this, attrMap);

        // Called directly here, since this class does not override onFinishInflate.
        refreshThemeValues();
    }

    @Override
    public void setThemedImage(Drawable themedImage) {

    }

    @Override
    public Drawable getThemedImage()
    {
        return null;
    }

    @Override
    public void refreshThemeValues()
    {
        if(!isInEditMode() && styleValues != null)
        {

            if(styleValues.get(StyleConstants.BACKGROUND) != null)
            {
                setBackgroundColor(getResources().getColor(styleValues.get(StyleConstants.BACKGROUND)));
            }

            if(styleValues.get(StyleConstants.TEXT_COLOR) != null)
            {
                int textColor = getResources().getColor(styleValues.get(StyleConstants.TEXT_COLOR));
                // Unselected tabs get the text color with its alpha adjusted by 0.70 through
                // RGBColor.adjustAlpha; the selected tab gets the color unchanged.
                setTabTextColors(RGBColor.adjustAlpha(textColor, .70f), textColor);
            }

            if(styleValues.get(StyleConstants.TAB_INDICATOR_COLOR) != null)
            {
                int indicatorColor = getResources().getColor(styleValues.get(StyleConstants.TAB_INDICATOR_COLOR));
                setSelectedTabIndicatorColor(indicatorColor);
            }
        }
    }
}
