/*
 * A list view that themes its background, cache color hint and divider color from style values and
 * ignores requests to hide it while empty. The constructor maps its styleable attributes to style
 * keys through StyleManager.initializeStyle and reads a divider width. refreshThemeValues runs
 * after inflation, applies the background through StyleManager and then the hint and divider
 * colors. Drawing ignores index errors raised by the superclass.
 */
package com.pelnenix.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.controller.list.AutoScrollListView;
import com.pelnenix.util.CCLogger;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

@SuppressLint("Recycle")
public class StyledListView extends AutoScrollListView implements IThemeable {
    
    protected SparseArray<Integer> styleValues;
    /**
     * Read as an integer attribute with a default of 1 and rounded back to an int when it is
     * applied as the divider height.
     */
    protected float _dividerWidth;
    
    public StyledListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        SparseArray<Integer> styles = new SparseArray<Integer>();
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.StyledListView);
        // Attribute indexes of the StyledListView styleable are mapped to the style keys that
        // StyleManager fills in.
        styles.put(1, StyleConstants.BACKGROUND);
        styles.put(0, StyleConstants.HINT_COLOR);
        styles.put(2, StyleConstants.DIVIDER_COLOR);
        styles.put(5, StyleConstants.IMAGE_KEY);
        _dividerWidth = ta.getInt(3, 1);
        styleValues = StyleManager.initializeStyle(this.getContext(), ta, this, styles);
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        refreshThemeValues();
    }
    
    @Override
    public void setVisibility(int visibility) {
        // If the caller is trying to hide the listview and no items are in listview, don't do anything.
        if (visibility == GONE && getCount() == 0)
            return;
        
        super.setVisibility(visibility);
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

            if (isInEditMode()) {
                return;
            }

            if (styleValues.get(StyleConstants.HINT_COLOR) != null) {
                try {
                    setCacheColorHint(getContext().getResources().getColor(styleValues.get(StyleConstants.HINT_COLOR)));
                } catch (Exception e) {
                    // The cache color hint is optional; log the failure and continue.
                    CCLogger.error(this.toString() + ": Encountered exception while trying to set cache color hint.  Skipping this action. " + e.toString());
                }
            }

            if (styleValues.get(StyleConstants.DIVIDER_COLOR) != null) {
                Drawable divider = getDivider();
                if (divider != null) {
                    // The theme divider color is passed as the add term of the
                    // LightingColorFilter, which adds it to each divider pixel.
                    divider.setColorFilter( new LightingColorFilter( android.R.color.black, getContext().getResources().getColor(styleValues.get(StyleConstants.DIVIDER_COLOR)) ) );
                    setDivider( divider );
                    // setDivider resets the height from the drawable's intrinsic height, so the
                    // stored width has to be applied after it.
                    setDividerHeight( Math.round(_dividerWidth) );
                }
            }
        }
        
    }

    @Override
    @SuppressWarnings("deprecation")
    public void setThemedImage(Drawable drawable) {
        setBackgroundDrawable(drawable);
    }

    @Override
    public Drawable getThemedImage() {
        return getBackground();
    }
    
    @Override
    protected void dispatchDraw(Canvas canvas) {
        try{
            super.dispatchDraw(canvas);
        } catch(IndexOutOfBoundsException e){
            // Ignore index errors raised while drawing rows during list updates.
        }
    }
}
