/*
 * Extends the base handler so that any load returning nothing, and every load made while paused,
 * is answered with the default loadable instead. It also registers itself as the callback of each
 * provider it adds. Through getDefaultBitmap it supplies placeholder bitmaps and caches the
 * decoded default resource.
 */
package com.pelnenix.bearing.client.util.resource.handler;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.PendingLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;
import com.pelnenix.bearing.client.util.resource.provider.ILoadableProvider;
import com.pelnenix.exception.OutOfMemoryException;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

@Instrumented
public class ListBitmapHandler extends BitmapHandler implements IProviderCallback {
    private static final String TAG = ListBitmapHandler.class.getSimpleName();
    /**
     * Decoded default resource, cached after the first successful decode and cleared on close.
     */
    Bitmap _defaultBitmap;
    /**
     * Read by both load methods; it starts false and is package-visible, so other code in the
     * package can set it.
     */
    AtomicBoolean _paused = new AtomicBoolean();

    public ListBitmapHandler(ResLoadable defaultLoadable) {
        super(defaultLoadable);
    }

    public boolean isPaused() {
        return _paused.get();
    }

    @Override
    public void addProvider(ILoadableProvider provider) {
        super.addProvider(provider);
        // Set after super.addProvider, so the callback is set again even for a provider that was
        // already registered.
        provider.setCallback(this);
    }

    @Override
    public Drawable load(ILoadable loadable, View imageView, IDrawableProcessor processor) {
        if (processor == null) {
            processor = getDefaultProcessor();
        }
        if (_paused.get()) {
            // While paused, the requested loadable is ignored and the default is loaded through
            // the view-less path.
            return super.load(getDefault(), processor);
        }
        Drawable drawable = super.load(loadable, imageView, processor);
        // The default fallback can itself be null when the handler has no default or no providers.
        return drawable == null ? super.load(getDefault(), processor) : drawable;
    }

    @Override
    public Drawable load(ILoadable loadable,  IDrawableProcessor processor) {
        if (processor == null) {
            processor = getDefaultProcessor();
        }
        if (_paused.get()) {
            return super.load(getDefault(), processor);
        }
        Drawable drawable = super.load(loadable,  processor);
        return drawable == null ? super.load(getDefault(),  processor) : drawable;
    }

    @Override
    public void close() throws IOException {
        super.close();
        _defaultBitmap = null;
    }

    @Override
    public Bitmap getDefaultBitmap(Context context, ILoadable loadable) {
        // a pending loadable uses its fallback; otherwise the default resource is decoded
        int resId = 0;

        // Example: a pending loadable whose fallback is a ResLoadable with id 5 decodes resource 5
        // afresh on each call, bypassing the cached default bitmap.
        if ((loadable instanceof PendingLoadable)) {
            PendingLoadable pendingLoad = (PendingLoadable)loadable;
            ILoadable p = pendingLoad.getFallback();
            if (p instanceof ResLoadable) {
                resId = pendingLoad.getFallback() == null ? 0 : ((ResLoadable) pendingLoad.getFallback()).getId();
                // An id of zero or less skips this decode and falls through to the default bitmap
                // below.
                if (resId > 0) {
                    try {
                        return BitmapFactoryInstrumentation.decodeResource(context.getResources(), resId);
                    } catch (OutOfMemoryError oe) {
                        CCLogger.error(TAG, "getDefaultBitmap decode ResLoadable fallbackId = " + resId," Skipping decode resource - out of memory.",new OutOfMemoryException(oe));
                        // After an out-of-memory error, a collection is requested and null is
                        // returned without trying the default.
                        System.gc();
                        return null;
                    }
                }
            }else {
                // A non-resource fallback must exist and load as a BitmapDrawable, otherwise null
                // is returned with no default; load runs once for this type check and again for
                // the value.
                if (p == null || !p.exists() || !(load(p, null) instanceof BitmapDrawable)) {
                    return null;
                }
                // otherwise just get the bitmap for that
                BitmapDrawable d = (BitmapDrawable) load(p, null);
                if (d != null) {
                    return d.getBitmap();
                }
                resId = 0;
            }
        }
        // The cast holds because the default is stored as a ResLoadable; its id replaces any value
        // left from the pending branch.
        if (getDefault() != null) {
            resId = ((ResLoadable)getDefault()).getId();
        }

        // Decoded once and reused; after a failed decode it stays null, so the next call tries
        // again.
        if (_defaultBitmap == null) {
            try {
                _defaultBitmap = BitmapFactoryInstrumentation.decodeResource(context.getResources(), resId);
            } catch (OutOfMemoryError oe) {
                CCLogger.error(TAG, "getDefaultBitmap decode defaultBitmap fallbackId = " + resId,"Skipping decode resource - out of memory.",new OutOfMemoryException(oe));
                System.gc();
                _defaultBitmap = null;
            }
        }

        return _defaultBitmap;
    }
}
