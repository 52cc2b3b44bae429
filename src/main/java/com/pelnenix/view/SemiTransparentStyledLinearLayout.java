package com.pelnenix.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.pelnenix.bearing.client.view.util.ColorSetter;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

/**
 * A {@link StyledLinearLayout} that stores its themed base and text colors in a {@link ColorSetter}
 * and draws its background slightly transparent.
 */
public class SemiTransparentStyledLinearLayout extends StyledLinearLayout {
    private ColorSetter colorSetter;

    public SemiTransparentStyledLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void refreshThemeValues() {
        if(isInEditMode()) return;

        //We are going to first figure out what is the background
        int baseColor = ColorSetter.COLOR_DARK;
        int textColor = Color.WHITE;

        //The following if/else blocks determine what base and text colors to use
        if(styleValues.get(StyleConstants.BACKGROUND) != null) {
            //if we have a style defined background, then use that and that alone
            baseColor = getResources().
                getColor(styleValues.get(StyleConstants.BACKGROUND));
        }
        else if(styleValues.get(StyleConstants.TINT_COLOR) != null) {
            //if we have a style defined tint, then use that
            baseColor = getResources().
                getColor(styleValues.get(StyleConstants.TINT_COLOR));
        }

        if(styleValues.get(StyleConstants.TEXT_COLOR) != null) {
            //if we have a style defined text, then use that and that alone
            textColor = getResources().
                getColor(styleValues.get(StyleConstants.TEXT_COLOR));
        }

        //set the stored colors so they can be used elsewhere
        getColorSetter().setBackgroundColor(baseColor);
        getColorSetter().setIconLabelColor(textColor);
        // Listeners are notified only after both colors are set, so they never see a half-updated
        // pair.
        getColorSetter().notifyListener();

        setBackgroundColor(StyleManager.applyAlpha(baseColor, 0.95f));
    }

    public ColorSetter getColorSetter() {
        // Created lazily, so callers may reach it before the first theme refresh.
        if (colorSetter == null) {
            colorSetter = new ColorSetter();
        }
        return colorSetter;
    }
}
