package com.pelnenix.bearing.client.util.resource.processor;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.NinePatch;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;

import androidx.core.content.res.ResourcesCompat;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

/**
 * processor responsible for producing StateListDrawable instances with a normal and a selected state.
 * <p/>
 */
public class StateListDrawableProcessor extends SingleDrawableProcessor {

    @Override
    public Drawable process(ILoadable loadables, Bitmap[] bitmaps, Resources resources) {
        // A null first bitmap gives a null normal drawable, and the default selected state is then
        // built from that null bitmap.
        Drawable normal = bitmapToDrawable(loadables, bitmaps[0], resources);
        Drawable selected = null;

        // A second bitmap, when present, is the selected state; a missing or null one falls back
        // to the highlight layered under the first bitmap.
        if (bitmaps.length > 1) {
            selected = bitmapToDrawable(loadables, bitmaps[1], resources);
        }

        if (selected == null) {
            // The default selected state comes from the raw bitmap, so it is never nine-patched or
            // tinted, unlike the normal drawable.
            selected = getDefaultSelectedState(bitmaps[0], resources);
        }
        return makeButtonStates(selected, normal);

    }

    @Override
    public Drawable process(NinePatch[] bitmaps, Resources resources) {
        Drawable normal = patchToDrawable(bitmaps[0], resources);
        Drawable selected = null;

        if (bitmaps.length > 1) {
            selected = patchToDrawable(bitmaps[1], resources);
        }
        if (selected == null) {
            selected = getDefaultSelectedState(bitmaps[0], resources);
        }
        return makeButtonStates(selected, normal);
    }

    /**
     * Produces a StateListDrawable that uses the selected drawable for the selected, pressed and checked states and the normal
     * drawable otherwise.
     *
     * @param selected The drawable representing the selected state. Skipped if null
     * @param normal   The drawable representing the normal state. Skipped if null
     * @return the state list, or null if both drawables are null
     */
    private StateListDrawable makeButtonStates(Drawable selected, Drawable normal) {

        // Returns null only when neither drawable exists.
        if ((selected == null) && (normal == null)) {
            return null;
        }

        // A StateListDrawable uses the first entry whose states match, so the selected states go
        // first and the empty catch-all last; in the other order the normal drawable would hide
        // them.
        StateListDrawable states = new StateListDrawable();
        if (selected != null) {
            states.addState(new int[]{android.R.attr.state_selected}, selected);
            states.addState(new int[]{android.R.attr.state_pressed}, selected);
            states.addState(new int[]{android.R.attr.state_checked}, selected);
        }
        if (normal != null) {
            states.addState(new int[]{}, normal);
        }
        return states;
    }

    /**
     * Returns a selected state for a drawable that was derived from a bitmap, made of a highlight shape layered
     * under the bitmap.
     */
    private Drawable getDefaultSelectedState(Bitmap bitmap, Resources resources) {
        Drawable stateDrawable = ResourcesCompat.getDrawable(resources, R.drawable.default_bkg_highlight_shape, null);
        BitmapDrawable backDrawable = new BitmapDrawable(resources, bitmap);
        Drawable[] layers = new Drawable[2];
        // The highlight goes at index 0 so it is drawn first, beneath the bitmap.
        layers[0] = stateDrawable;
        layers[1] = backDrawable;
        return new LayerDrawable(layers);
    }

    /**
     * Returns a selected state for a drawable that was derived from a ninepatch, made of a highlight shape layered
     * under the ninepatch.
     */
    private Drawable getDefaultSelectedState(NinePatch patch, Resources resources) {
        Drawable stateDrawable = ResourcesCompat.getDrawable(resources, R.drawable.default_bkg_highlight_shape, null);
        // A null patch gives a null normal drawable, and this call gets that null patch too.
        NinePatchDrawable backDrawable = new NinePatchDrawable(resources, patch);
        Drawable[] layers = new Drawable[2];
        layers[0] = stateDrawable;
        layers[1] = backDrawable;
        return new LayerDrawable(layers);
    }

}
