package com.pelnenix.bearing.client.util.resource.processor;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.NinePatch;
import android.graphics.drawable.Drawable;

import com.pelnenix.bearing.client.util.resource.drawable.ILoadableWorkerTask;
import com.pelnenix.bearing.client.util.resource.drawable.PendingLoadableState;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

/**
 * Defines the methods used to process various BitmapDrawables from converted objects
 * <p/>
 */
public interface IDrawableProcessor {

    ///////////////////////////////////////////////////////////////////////////
    // Synchronous asset processing methods
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Process the bitmaps provided to create a drawable result.
     *
     * @param loadables the instance to process bitmaps for to create a drawable
     * @param bitmaps   The input to process into a drawable
     * @param resources The resources instance to use when processing (to support screen density)
     * @return Drawable the result
     */
    Drawable process(ILoadable loadables, Bitmap[] bitmaps, Resources resources);

    /**
     * Process the ninepatch assets to create a drawable result.
     *
     * @param bitmaps   The input to process into a drawable
     * @param resources The resources instance to use when processing (to support screen density)
     * @return Drawable the result
     */
    Drawable process(NinePatch[] bitmaps, Resources resources);


    ///////////////////////////////////////////////////////////////////////////
    // Asynchronous asset processing methods
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Process the bitmaps provided to create a drawable result.
     *
     * @param bitmaps   The input to process into a drawable
     * @param resources The resources instance to use when processing (to support screen density)
     * @param worker    The AsyncTask worker
     * @return Drawable the result
     */
    Drawable getAsyncDrawable(Bitmap[] bitmaps, Resources resources, ILoadableWorkerTask<?> worker);

    /**
     * Process the bitmaps provided to create a drawable result.
     *
     * @param bitmaps   The input to process into a drawable
     * @param resources The resources instance to use when processing (to support screen density)
     * @param state The pending state
     * @return Drawable the result
     */
    Drawable getAsyncDrawable(Bitmap[] bitmaps, Resources resources, PendingLoadableState state);

}
