package com.pelnenix.bearing.client.util.resource.handler;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;

/**
 * Turns loadables into drawables through its providers.
 */
public interface ILoadableHandler {

    /**
     * Loads for a view: a loadable that is not available yet may be set on the view once it arrives.
     *
     * @param processor how the bitmaps become a drawable; null for the default processor
     * @return the drawable, a fallback while loading, or null
     */
    Drawable load(ILoadable loadable, View imageView, IDrawableProcessor processor);

    /**
     * Loads without a view.
     */
    Drawable load(ILoadable loadable, IDrawableProcessor processor);

    /**
     * @return true when the loadable's asset has to be downloaded first
     */
    boolean needsFetching(ILoadable loadable);
}
