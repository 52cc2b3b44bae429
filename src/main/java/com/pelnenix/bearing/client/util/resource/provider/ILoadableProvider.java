/*
 * Contract between a bitmap source and its caller. canProvideBitmap tells whether this source
 * applies, and then one of the load overloads produces the drawable. The setters pass in the
 * handler and callback a provider may use, and onFinish ends its use.
 */
package com.pelnenix.bearing.client.util.resource.provider;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.pelnenix.bearing.client.util.resource.handler.BitmapHandler;
import com.pelnenix.bearing.client.util.resource.handler.IProviderCallback;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;

/**
 * A source of bitmaps for loadables (local files and bundled resources, or the network).
 */
public interface ILoadableProvider {

    /**
     * @return true when this provider can produce the loadable's bitmaps
     */
    boolean canProvideBitmap(ILoadable loadable, IDrawableProcessor processor);

    /**
     * @return true when this provider can load into the view after returning (asynchronously)
     */
    boolean canLoadViewLater(View view);

    /**
     * Loads for a view. A provider that loads later may return a placeholder or null and then set
     * the result on the view itself.
     */
    Drawable load(ILoadable loadable, View view, IDrawableProcessor processor);

    /**
     * Loads without a view, so the result is only what can be returned at once, possibly null.
     */
    Drawable load(ILoadable loadable, IDrawableProcessor processor);

    void setHandler(BitmapHandler handler);

    void setCallback(IProviderCallback callback);

    /**
     * Called when the handler closes: stop pending work and drop references.
     */
    void onFinish();
}
