/*
 * A TextView that, when built outside the layout editor, stores styled background, text, link and
 * four compound drawable values. It applies them in refreshThemeValues once inflation finishes.
 * Background handling and drawable lookup are left to StyleManager; this class only decides which
 * steps run, based on the keys present in styleValues.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

public class StyledTextView extends TextView implements IThemeable
{
    protected SparseArray<Integer> styleValues;

    public StyledTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        if(isInEditMode())
        {
            return;
        }

        // Pairs each StyledTextView styleable index with the StyleConstants key under which
        // StyleManager stores its value.
        SparseArray<Integer> attrMap = new SparseArray<>();
        attrMap.put(0, StyleConstants.BACKGROUND);
        attrMap.put(6, StyleConstants.TEXT_COLOR);
        attrMap.put(5, StyleConstants.LINK_COLOR);
        attrMap.put(2, StyleConstants.DRAWABLE_LEFT);
        attrMap.put(4, StyleConstants.DRAWABLE_TOP);
        attrMap.put(3, StyleConstants.DRAWABLE_RIGHT);
        attrMap.put(1, StyleConstants.DRAWABLE_BOTTOM);
        styleValues = StyleManager.initializeStyle(getContext(), context.obtainStyledAttributes(attrs, R.styleable.StyledTextView), this, attrMap);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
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
            // Runs on every refresh, regardless of which keys are present.
            StyleManager.refreshBackgroundForView(this, styleValues);

            if(styleValues.get(StyleConstants.TEXT_COLOR) != null)
            {
                // Stored values are color resource ids, resolved through the context's resources.
                setTextColor(getContext().getResources().getColor(styleValues.get(StyleConstants.TEXT_COLOR)));
            }

            if(styleValues.get(StyleConstants.LINK_COLOR) != null)
            {
                setLinkTextColor(getContext().getResources().getColor(styleValues.get(StyleConstants.LINK_COLOR)));
            }

            // Any one styled side is enough to rebuild all four.
            if(styleValues.get(StyleConstants.DRAWABLE_LEFT) != null ||
               styleValues.get(StyleConstants.DRAWABLE_TOP) != null ||
               styleValues.get(StyleConstants.DRAWABLE_RIGHT) != null ||
               styleValues.get(StyleConstants.DRAWABLE_BOTTOM) != null)
            {
                Drawable leftDrawable = StyleManager.getImage(StyleConstants.DRAWABLE_LEFT, this, styleValues);
                Drawable topDrawable = StyleManager.getImage(StyleConstants.DRAWABLE_TOP, this, styleValues);
                Drawable rightDrawable = StyleManager.getImage(StyleConstants.DRAWABLE_RIGHT, this, styleValues);
                Drawable bottomDrawable = StyleManager.getImage(StyleConstants.DRAWABLE_BOTTOM, this, styleValues);

                // Replaces all four sides at once, so every side takes what StyleManager.getImage
                // returned for it, including sides that had no styled value. Each drawable is
                // bounded to its intrinsic size.
                setCompoundDrawablesWithIntrinsicBounds(leftDrawable, topDrawable, rightDrawable, bottomDrawable);
            }
        }
    }
}
