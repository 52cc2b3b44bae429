package com.pelnenix.bearing.client.util.resource.processor;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

import com.pelnenix.bearing.client.util.resource.drawable.AsyncDrawable;
import com.pelnenix.bearing.client.util.resource.drawable.ILoadableWorkerTask;
import com.pelnenix.bearing.client.util.resource.drawable.PendingLoadableState;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.view.util.DrawableTintingUtil;

/**
 * Processor that handles a single drawable to process the asset into its simplest visual form. In this case, a BitmapDrawable or a NinePatchDrawable
 * <p/>
 */
public class SingleDrawableProcessor implements IDrawableProcessor {

    @Override
    public Drawable process(ILoadable loadables, Bitmap[] bitmaps, Resources resources) {
        // Only the first bitmap is used; an empty array throws ArrayIndexOutOfBoundsException, and
        // a null first entry gives null.
        return bitmapToDrawable(loadables, bitmaps[0], resources);
    }

    @Override
    public Drawable process(NinePatch[] bitmaps, Resources resources) {
        // Only the first patch is used; an empty array throws.
        return patchToDrawable(bitmaps[0], resources);
    }

    @Override
    public Drawable getAsyncDrawable(Bitmap[] bitmaps, Resources resources, ILoadableWorkerTask<?> worker) {
        // Wraps only the first bitmap and ties it to the worker task that loads the real asset.
        return new AsyncDrawable(resources, bitmaps[0], worker);
    }

    @Override
    public Drawable getAsyncDrawable(Bitmap[] bitmaps, Resources resources, PendingLoadableState state) {
        return new AsyncDrawable(resources, bitmaps[0], state);
    }

    /**
     * Transforms a bitmap to a drawable. If the bitmap contains a NinePatch, then this will also be taken into account
     *
     * @param loadables the loadable instance that is associated with the bitmap
     * @param bitmap    the bitmap (possibly with ninepatch content) to transform into a drawable
     * @param res       the target resources instance that will include the scaling information from the asset
     * @return the drawables or null if the bitmap is null
     */
    Drawable bitmapToDrawable(ILoadable loadables, Bitmap bitmap, Resources res) {
        if (bitmap == null) {
            return null;
        }
        Drawable result;
        // Bitmaps decoded from nine-patch resources carry their stretch data in this chunk;
        // without the check they would draw as a plain scaled bitmap.
        byte[] chunk = bitmap.getNinePatchChunk();
        if (NinePatch.isNinePatchChunk(chunk)) {
            // An empty Rect is passed as padding, so the drawable has zero padding.
            result = new NinePatchDrawable(res, bitmap, chunk, new Rect(), null);
        } else {
            result = new BitmapDrawable(res, bitmap);
        }

        // Tinting happens after the drawable is built, and only when the loadable says it can be
        // tinted.
        if (loadables != null && loadables.isTintable()) {
            DrawableTintingUtil.tintDrawable(loadables, result);
        }
        return result;
    }

    /**
     * Transforms a Ninepatch to a drawable.
     *
     * @param patch the ninepatch to transform into a drawable
     * @param res   the target resources instance that will include the scaling information from the asset
     * @return the drawables or null if the patch is null
     */
    Drawable patchToDrawable(NinePatch patch, Resources res) {
        if (patch == null) {
            return null;
        }
        return new NinePatchDrawable(res, patch);
    }

}
