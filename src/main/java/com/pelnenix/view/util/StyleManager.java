package com.pelnenix.view.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.util.resource.IThemedResources;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.bearing.client.util.resource.processor.LayerDrawableProcessor;
import com.pelnenix.bearing.client.util.resource.processor.StateListDrawableProcessor;
import com.pelnenix.view.IThemeable;
import com.pelnenix.view.StyledLinearLayout;

/**
 * Utilities related to using styles in the theme system such as refreshing background colours,
 * images, etc.
 */
public class StyleManager {

    /**
     * Refreshes all color values for the given View.  It will go down the
     * View hierarchy until all color values have been refreshed.
     *
     * @param view the view in which all color values should be refreshed
     */
    public static void refreshColorValues(View view) {
        if (view instanceof ViewGroup) {
            view.invalidate();

            ViewGroup vg = (ViewGroup) view;

            int childCount = vg.getChildCount();

            for (int i = 0; i < childCount; i++) {
                View child = vg.getChildAt(i);
                // Recurses first so children are queued before the parent.
                refreshColorValues(child);
            }
        }

        if (view instanceof IThemeable) {
            // Refresh the theme values on the view's message queue
            view.post(((IThemeable) view)::refreshThemeValues);
        }
    }

    /**
     * Helper method to return a {@link SparseArray} with all the style IDs and their corresponding
     * resource IDs, or null if not in a runtime context. If not in a runtime context, callers should
     * handle the null case by not loading themes.
     *
     * @param context the runtime context in which this method is executing
     * @param a Resource holding the style ID to resource ID mapping
     * @param v The view being styled
     * @param styleMap a map of resource IDs to style IDs
     */
    public static SparseArray<Integer> initializeStyle(Context context, TypedArray a, View v, SparseArray<Integer> styleMap) {
        final SparseArray<Integer> stylesArray;
        // Edit mode yields null so the layout preview loads no theme resources.
        if (context == null || a == null || v.isInEditMode()) {
            stylesArray = null;
        } else {
            stylesArray = new SparseArray<>();

            for (int i = 0; i < styleMap.size(); i++) {
                int resourceId = styleMap.keyAt(i);
                // Attributes left unset give -1 and are left out, so lookups on them return null.
                int themeId = a.getResourceId(resourceId, -1);

                if (themeId != -1) {
                    stylesArray.put(styleMap.get(resourceId), themeId);
                }
            }

            // TypedArray is recycled here, only on this branch; callers must not use it afterward.
            a.recycle();
        }

        return stylesArray;
    }

    /**
     * Refreshes the background for a view
     * @param v View to refresh. Must not be null.
     * @param stylesArray Map of graphic style IDs to their corresponding resource IDs. See
     *                    {@link StyleConstants}. If null or any other value is passed, this will
     *                    simply return without change.
     */
    public static void refreshBackgroundForView(View v, @Nullable SparseArray<Integer> stylesArray) {
        if (v == null || stylesArray == null || v.isInEditMode()) {
            return;
        }

        if (stylesArray.get(StyleConstants.BACKGROUND) != null) {
            // Highlightable layouts get a state list instead, and any existing background is
            // replaced.
            if (v instanceof StyledLinearLayout && ((StyledLinearLayout) v).getHighlightable()) {
                Drawable backgroundHighlightSelector = generateHighlightStateList(stylesArray.get(StyleConstants.BACKGROUND), v.getResources());
                v.setBackground(backgroundHighlightSelector);
                return;
            }

            int color = v.getResources().getColor(stylesArray.get(StyleConstants.BACKGROUND));
            Drawable background = v.getBackground();

            // Gradient backgrounds keep their shape and corners and change only the fill color.
            if (background != null && background instanceof GradientDrawable) {
                ((GradientDrawable ) background).setColor(color);
            } else {
                v.setBackgroundColor(color);
            }
        }
    }

    /**
     * Generates {@link Drawable} which is a {@link StateListDrawable} of different colors where
     * the primary color indicates base appearance and highlighted state indicates a lighter color
     * for pressed, focused and selected states.
     * @param primaryColorRes Primary color res id
     * @param r {@link Resources}
     * @return Composite {@link Drawable} colored appropriately
     */
    public static Drawable generateHighlightStateList(int primaryColorRes, Resources r) {
        StateListDrawable backgroundHighlightSelector = new StateListDrawable();

        Drawable baseColor = new ColorDrawable(r.getColor(primaryColorRes));
        Drawable highlightColor = new ColorDrawable(r.getColor(R.color.button_highlight));
        // The empty state set must be added last, since StateListDrawable picks the first matching
        // entry.
        backgroundHighlightSelector.addState(new int[]{android.R.attr.state_selected}, highlightColor);
        backgroundHighlightSelector.addState(new int[]{android.R.attr.state_pressed}, highlightColor);
        backgroundHighlightSelector.addState(new int[]{android.R.attr.state_focused}, highlightColor);
        backgroundHighlightSelector.addState(new int[]{}, baseColor);

        return backgroundHighlightSelector;
    }

    /**
     * Refresh the theme values for a view. If the view is a ViewGroup, update the background color.
     * If the view is IThemeable and has styles mapped to it, map those values to corresponding
     * ILoadables and set them on the view. Colors and images that have no style ID defined will
     * not be refreshed.
     *
     * @param v The view to update
     * @param stylesArray Map of graphic style IDs to their corresponding resource IDs. See
     *                    {@link StyleConstants}. If null or any other value is passed, this will
     *                    simply return without change.
     */
    public static void loadTheme(View v, @Nullable SparseArray<Integer> stylesArray) {
        // Only ViewGroups get the background; plain views get only the image.
        if (v instanceof ViewGroup) {
            refreshBackgroundForView(v, stylesArray);
        }

        if (stylesArray != null && stylesArray.get(StyleConstants.IMAGE_KEY) != null && v instanceof IThemeable) {
            ((IThemeable) v).setThemedImage(getImage(StyleConstants.IMAGE_KEY, v, stylesArray));
        }
    }

    /**
     * Loads an ILoadable specified by styleID if it exists and returns as a Drawable. If it doesn't
     * exist, fall back and use the static Resource image. This behavior is intended to static, non-
     * themeable images.
     *
     * @param styleID The ID of the style to get the image for
     * @param v View that will use the image
     * @param stylesArray Map of graphic style IDs to their corresponding resource IDs. See
     *                    {@link StyleConstants}. If null or any other value is passed, this will
     *                    simply return null.
     * @return The Drawable loaded or null if not found
     */
    public static Drawable getImage(int styleID, View v, @Nullable SparseArray<Integer> stylesArray) {
        Drawable image = null;

        if (stylesArray != null && stylesArray.get(styleID) != null && v != null
                && v.getResources() instanceof IThemedResources) {

            IThemedResources r = (IThemedResources) v.getResources();
            ILoadable imageLoadable = r.getLoadable(stylesArray.get(styleID));

            // Loadable is assumed non-null here; a null would throw.
            if (imageLoadable.exists()) {
                // Use the loadable provided by the themed resources.
                image = r.getDrawable(imageLoadable, null);
            } else {
                // Handle the case of non-themeable images by loading the plain resource.
                int defaultResId = stylesArray.get(styleID);
                // Fallback to the raw resource ID stored in the styles map.
                image = r.getDrawable(defaultResId, v);
            }
        }

        return image;
    }

    /**
     * Loads images for the two state drawable states specified by StyleConstants.STATE_UNSELECTED
     * and StyleConstants.STATE_SELECTED, if they exist, using the loadable image loading
     * scheme. These will be put together in a StateListDrawable and returned.
     *
     * @param v View that will use the image
     * @param stylesArray Map of graphic style IDs to their corresponding resource IDs. See
     *                    {@link StyleConstants}. If null or any other value is passed, this will
     *                    simply return null.
     * @return The StateListDrawable loaded or null if not found
     */
    @Nullable
    public static Drawable loadThemedStates(View v, @Nullable SparseArray<Integer> stylesArray) {
        Drawable stateListDrawable = null;

        if (stylesArray == null) {
            return null;
        }

        Integer drawableIdSelected = stylesArray.get(StyleConstants.STATE_SELECTED);
        Integer drawableIdUnselected = stylesArray.get(StyleConstants.STATE_UNSELECTED);

        if ((drawableIdSelected != null || drawableIdUnselected != null) && v != null
                && v.getResources() instanceof IThemedResources) {

            IThemedResources r = (IThemedResources) v.getResources();

            ILoadable drawableSelected = null;
            if (drawableIdSelected != null) {
                drawableSelected = r.getLoadable(drawableIdSelected);
            }

            // Called even when the unselected ID is null; it relies on getLoadable and ResLoadable
            // accepting that.
            ILoadable drawableUnselected = r.getLoadable(drawableIdUnselected);

            if (drawableUnselected == null) {
                drawableUnselected = new ResLoadable(drawableIdUnselected);
            }

            if (v instanceof IThemeable) {
                StateListDrawableProcessor stateProcessor = new StateListDrawableProcessor();
                // Unselected goes first; the processor turns array order into states, and the
                // selected entry may be null.
                stateListDrawable = r.getDrawable(new ILoadable[]{drawableUnselected, drawableSelected}, v, stateProcessor);
            }
        }

        return stateListDrawable;
    }

    /**
     * Load the RatingBar progress drawable from the theme for the specified View
     *
     * @param v The View to load the drawable for
     * @param stylesMap A map of the relevant style keys to the given view
     * @param reverse true if we should use the reverse background for the rating bar, false otherwise
     */
    public static Drawable loadThemedRatingBar(View v, SparseArray<Integer> stylesMap, boolean reverse) {
        Drawable progressDrawable = null;

        Integer bgID = stylesMap.get(StyleConstants.DRAWABLE_BACKGROUND);
        // Note the reverse flag picks DRAWABLE_PROGRESS and false picks the average variant.
        Integer progressID = stylesMap.get(reverse ? StyleConstants.DRAWABLE_PROGRESS : StyleConstants.DRAWABLE_AVERAGE_PROGRESS);

        if ((bgID != null || progressID != null) && v != null && v.getResources() instanceof IThemedResources) {
            IThemedResources r = (IThemedResources) v.getResources();
            ILoadable barBGLoadable = null;
            ILoadable progressIndicatorLoadable = null;

            if (bgID != null) {
                barBGLoadable = r.getLoadable(bgID);
            }

            if (progressID != null) {
                progressIndicatorLoadable = r.getLoadable(progressID);
            }

            if (v instanceof IThemeable) {
                LayerDrawableProcessor p = new LayerDrawableProcessor();
                progressDrawable = r.getDrawable(new ILoadable[] { barBGLoadable, progressIndicatorLoadable }, v, p);
            }
        }

        return progressDrawable;
    }

    /**
     * Apply the alpha value specified to the given color
     *
     * @param color the ARGB color to apply the alpha value to
     * @param alpha The alpha value to apply to the given color
     * @return The color with the alpha applied
     */
    public static int applyAlpha(int color, float alpha) {
        // more than 1.0f
        if (alpha > 1.0f) {
            alpha = 1.0f;
        }

        // less than 0f, set to 0f
        float value = alpha < 0.0f ? 0.0f : alpha;
        // Alpha is clamped to 0..1 and scaled, e.g. 0.5 -> 128; the color's own alpha is
        // discarded.
        return Color.argb(Math.round(value * 255), Color.red(color), Color.green(color),
                Color.blue(color));
    }
}
