package com.pelnenix.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.pelnenix.bearing.R;
import com.pelnenix.util.CCLogger;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

import java.lang.reflect.Field;

/**
 * SearchView whose text, hint, close icon and cursor follow a single tint color. Child views are
 * found by the SearchView's internal ids.
 */
public class StyledSearchView extends SearchView implements IThemeable
{
    private static final String TAG = StyledSearchView.class.getSimpleName();
    protected SparseArray<Integer> styleValues;

    public StyledSearchView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        SparseArray<Integer> attrMap = new SparseArray<>();
        attrMap.put(1, StyleConstants.TINT_COLOR);
        attrMap.put(0, StyleConstants.DRAWABLE_CURSOR);
        styleValues = StyleManager.initializeStyle(getContext(), context.obtainStyledAttributes(attrs, R.styleable.StyledSearchView), this, attrMap);

        // Runs in the constructor after super, once the internal search text view exists.
        initializeOnTextChangeListener();
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        refreshThemeValues();
    }

    @Override
    public void onActionViewExpanded()
    {
        super.onActionViewExpanded();
        // Expanding the action view refreshes the colors again, so the tint also holds on a view
        // shown after inflation.
        refreshThemeValues();
    }

    @Override
    public void setThemedImage(Drawable themedImage) { }

    @Override
    public Drawable getThemedImage() { return null; }

    @Override
    public void refreshThemeValues()
    {
        if (isInEditMode() || styleValues == null)
        {
            return;
        }

        updateSearchTextColor();
        updateCloseButton();
        updateCursorDrawable();
    }

    /**
     * Updates tint of the close button. Please note that the close button is only visible when the text length > 0.
     */
    private void updateCloseButton()
    {
        Resources themeResources = getResources();
        if (themeResources != null && styleValues != null && styleValues.get(StyleConstants.TINT_COLOR) != null)
        {
            // Get our color.
            int colorTint = themeResources.getColor(styleValues.get(StyleConstants.TINT_COLOR));

            //Get View references and modify themed drawables.
            ImageView searchClose = findViewById(androidx.preference.R.id.search_close_btn);
            PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(colorTint, PorterDuff.Mode.SRC_ATOP);

            if(searchClose.getDrawable() != null)
            {
                // SRC_ATOP keeps the icon's alpha shape and replaces its color with the tint.
                searchClose.getDrawable().setColorFilter(porterDuffColorFilter);
            }
        }
    }

    /**
     * Updates the search text and hint color according to the tint color.
     */
    private void updateSearchTextColor()
    {
        Resources themeResources = getResources();
        if (themeResources != null && styleValues != null && styleValues.get(StyleConstants.TINT_COLOR) != null)
        {
            // Get the color.
            int colorTint = themeResources.getColor(styleValues.get(StyleConstants.TINT_COLOR));

            // Get the search EditText.
            SearchView.SearchAutoComplete mSearchTextAutoComplete = findViewById(androidx.preference.R.id.search_src_text);

            // Update hint color.
            if(mSearchTextAutoComplete.getCurrentHintTextColor() != colorTint) //Minor performance boost.
            {
                mSearchTextAutoComplete.setHintTextColor(colorTint);
            }

            // Update text color.
            if(mSearchTextAutoComplete.getCurrentTextColor() != colorTint) //Minor performance boost.
            {
                mSearchTextAutoComplete.setTextColor(colorTint);
            }
        }
    }

    /**
     * Update the cursor drawable using reflection. This will allow the cursor to blend with the search text and hint
     * color.
     */
    private void updateCursorDrawable()
    {
        // Resource ids of 0 or less are treated as unset.
        if (styleValues != null && styleValues.get(StyleConstants.DRAWABLE_CURSOR) != null && styleValues.get(StyleConstants.DRAWABLE_CURSOR) > 0)
        {
            try
            {
                // Get the SearchAutoComplete.
                SearchView.SearchAutoComplete mSearchTextAutoComplete = findViewById(androidx.preference.R.id.search_src_text);

                // Set the cursor drawable.
                Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
                mCursorDrawableRes.setAccessible(true);
                mCursorDrawableRes.set(mSearchTextAutoComplete, styleValues.get(StyleConstants.DRAWABLE_CURSOR));
            }
            catch (Exception ex)
            {
                CCLogger.warn(TAG, "updateCursorDrawable", "Failed to set cursor drawable using reflection.");
            }
        }
    }

    /**
     * Set a TextChange listener on the SearchView. This will detect when text has been removed and added to and then
     * refresh any necessary theme values.
     */
    private void initializeOnTextChangeListener()
    {
        //Grab search text view now that this is fully created.
        SearchView.SearchAutoComplete mSearchTextAutoComplete = findViewById(androidx.preference.R.id.search_src_text);

        //Listen for changes to the search text and update the colors according to the text value and hint.
        mSearchTextAutoComplete.addTextChangedListener(mTextWatcher);
    }

    /**
     * The TextWatcher that will detect when text has been removed and added to and then refresh any necessary theme
     * values.
     */
    private TextWatcher mTextWatcher = new TextWatcher()
    {
        // Starts true, so the first non-empty text tints the close button once. Clearing the text
        // arms it again.
        boolean needsUpdate = true;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            if (TextUtils.isEmpty(s))
            {
                needsUpdate = true;
            }
            else if (needsUpdate)
            {
                updateCloseButton();
                needsUpdate = false;
            }

            // Runs on every change, since setting text may reset the colors; it writes only when
            // they differ.
            updateSearchTextColor();
        }

        @Override
        public void afterTextChanged(Editable s) { }
    };
}
