/*
 * Builds one BitmapHandler lazily and caches it, registering a local provider ahead of a remote
 * one so that local lookups are tried first. The context is held weakly; if it has been collected,
 * the handler is still created but has no providers, so its loads return null. When the context
 * offers a shared bitmap cache that is not yet available, the call returns null, but the handler
 * it already built stays cached, and later calls return it without providers.
 */
package com.pelnenix.bearing.client.util.resource.handler;

import android.content.Context;

import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.util.cache.BitmapsCacheRetainFragment;
import com.pelnenix.bearing.client.util.cache.SharedBitmapsCacheInterface;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.bearing.client.util.resource.provider.LocalLoadableProvider;
import com.pelnenix.bearing.client.util.resource.provider.RemoteLoadableProvider;
import com.pelnenix.util.CCLogger;

import java.lang.ref.WeakReference;

public class BitmapHandlerFactory {

    private static final String TAG = BitmapHandlerFactory.class.getSimpleName();
    private BitmapHandler bitmapHandler;
    private WeakReference<Context> contextReference;
    private ResLoadable defaultLoadable;

    public BitmapHandlerFactory(final Context context) {
        contextReference = new WeakReference<>(context);
    }

    @Nullable
    public BitmapHandler getBitmapHandler() {
        if (bitmapHandler == null) {
            bitmapHandler = new BitmapHandler(defaultLoadable);
            Context context = contextReference.get();
            if (context != null) {
                BitmapsCacheRetainFragment bitmapsCacheRetainFragment = null;
                // Contexts that do not offer the shared cache get a local provider with a null
                // cache.
                if (context instanceof SharedBitmapsCacheInterface) {
                    bitmapsCacheRetainFragment = ((SharedBitmapsCacheInterface) context).getSharedBitmapsCache();
                    if (bitmapsCacheRetainFragment == null) {
                        return null;
                    }
                }
                LocalLoadableProvider bitmapProviderLocal = new LocalLoadableProvider(context, bitmapsCacheRetainFragment);
                bitmapHandler.addProvider(bitmapProviderLocal);

                RemoteLoadableProvider bitmapProviderRemote = new RemoteLoadableProvider(context);
                bitmapHandler.addProvider(bitmapProviderRemote);
            } else {
                CCLogger.warn(TAG, "getBitmapHandler: ", "Parent context not available - assets may not load correctly.");
            }
        }
        return bitmapHandler;
    }
}
