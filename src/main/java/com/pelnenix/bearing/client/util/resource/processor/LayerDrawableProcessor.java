/*
 * Builds a three-layer drawable (background, secondary progress, progress) from up to two images,
 * either plain bitmaps or nine-patches. Both process overloads convert their images and share
 * makeLayers. Images beyond the second are ignored.
 */
package com.pelnenix.bearing.client.util.resource.processor;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.NinePatch;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

/**
 * Processor producing the layered drawable of a progress bar (a RatingBar): the first bitmap is the
 * background, the second the progress, clipped from the left as the progress grows. A missing
 * layer is left out.
 */
public class LayerDrawableProcessor extends SingleDrawableProcessor {

    @Override
    public Drawable process(ILoadable loadables, Bitmap[] bitmaps, Resources resources) {
        Drawable background = bitmaps.length > 0 ? bitmapToDrawable(loadables, bitmaps[0], resources) : null;
        Drawable progress = bitmaps.length > 1 ? bitmapToDrawable(loadables, bitmaps[1], resources) : null;
        return makeLayers(background, progress);
    }

    @Override
    public Drawable process(NinePatch[] bitmaps, Resources resources) {
        Drawable background = bitmaps.length > 0 ? patchToDrawable(bitmaps[0], resources) : null;
        Drawable progress = bitmaps.length > 1 ? patchToDrawable(bitmaps[1], resources) : null;
        return makeLayers(background, progress);
    }

    private Drawable makeLayers(Drawable background, Drawable progress) {
        if (background == null && progress == null) {
            return null;
        }
        // When only one image is present it fills both roles, so the bar still draws. For example,
        // a lone background gives a background layer plus clipped copies of it as progress.
        Drawable bg = background != null ? background : progress;
        Drawable fg = progress != null ? progress : background;
        // The secondary layer wraps a mutated copy of the foreground when one can be made, so the
        // two clip layers do not share one drawable instance.
        LayerDrawable layers = new LayerDrawable(new Drawable[]{
                bg,
                new ClipDrawable(fg.getConstantState() != null ? fg.getConstantState().newDrawable().mutate() : fg,
                        Gravity.START, ClipDrawable.HORIZONTAL),
                new ClipDrawable(fg, Gravity.START, ClipDrawable.HORIZONTAL)
        });
        // The ids must match the array order, because ProgressBar and RatingBar look up their
        // layers by these ids to set clip levels.
        layers.setId(0, android.R.id.background);
        layers.setId(1, android.R.id.secondaryProgress);
        layers.setId(2, android.R.id.progress);
        return layers;
    }
}
