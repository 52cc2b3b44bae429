/*
 * Resolves a loadable to a drawable by asking registered providers in order, and substitutes
 * another loadable when a load returns nothing. The view-bound load picks the first provider that
 * can supply the bitmap and accept the view for later loading; on a null result it swaps in a
 * substitute from getPending and loads that instead. getPending builds the substitute from a
 * pending loadable's existing fallback, or from an array whose missing children are replaced and
 * queued for loading, or else from the default resource. Providers get this handler on
 * registration and are told to finish on close.
 */
package com.pelnenix.bearing.client.util.resource.handler;

import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.util.resource.loadable.ArrayLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.BaseLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.PendingLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;
import com.pelnenix.bearing.client.util.resource.processor.SingleDrawableProcessor;
import com.pelnenix.bearing.client.util.resource.provider.ILoadableProvider;
import com.pelnenix.util.CCLogger;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class BitmapHandler implements ILoadableHandler, Closeable {
    private static final String TAG = BitmapHandler.class.getSimpleName();

    /**
     * Registration order decides which provider wins when several can serve the same loadable.
     */
    private final ArrayList<ILoadableProvider> providers = new ArrayList<>();

    // set by the ResLoadable constructor
    private ResLoadable defaultLoadable;

    private IDrawableProcessor defaultProcessor;

    public BitmapHandler() {
    }

    public BitmapHandler(ResLoadable defaultLoadable) {
        this.defaultLoadable = defaultLoadable;
    }

    public ILoadable getDefault() {
        return defaultLoadable;
    }

    /**
     * Lazily creates one SingleDrawableProcessor and reuses it for every call that passes a null
     * processor.
     */
    IDrawableProcessor getDefaultProcessor() {
        if (defaultProcessor == null) {
            defaultProcessor = new SingleDrawableProcessor();
        }
        return defaultProcessor;
    }

    /**
     * Returns the first provider that can supply the bitmap with this processor; when a view is
     * given, it must also accept loading that view later. Returns null if none qualifies.
     */
    private ILoadableProvider getProviderForLoadable(ILoadable loadable, View imageView, IDrawableProcessor processor) {
        for (ILoadableProvider provider : providers) {
            if (provider.canProvideBitmap(loadable, processor) && (imageView == null || provider.canLoadViewLater(imageView))) {
                return provider;
            }
        }
        return null;
    }

    /**
     * Example: an array whose children are an existing loadable, a null, and a missing loadable
     * yields a new array of the existing one, null and the missing child's own substitute, and the
     * missing child is also queued through the view-less load.
     */
    ILoadable getPending(ILoadable loadable, IDrawableProcessor processor) {
        if (loadable instanceof PendingLoadable) {
            PendingLoadable pending = (PendingLoadable) loadable;
            if (pending.getFallback() != null && pending.getFallback().exists()) {
                return pending.getFallback();
            }
        }
        if (loadable instanceof ArrayLoadable) {
            ArrayLoadable arrayLoadable = (ArrayLoadable) loadable;
            List<ILoadable> fallback = new LinkedList<>();
            ILoadable[] loadables = arrayLoadable.getLoadables();
            for (int x = 0; x < arrayLoadable.getLoadables().length; ++x) {
                ILoadable childLoadable = loadables[x];
                // Null children keep their slot so positions match the original array.
                if (childLoadable == null) {
                    fallback.add(null);
                } else if (childLoadable.exists()) {
                    fallback.add(childLoadable);
                } else {
                    // Recursing lets nested pending or array children get their own substitute.
                    ILoadable pending = getPending(childLoadable, processor);
                    fallback.add(pending);
                    // child should be loaded
                    load(childLoadable, null);
                }
            }
            // Only an array with zero children comes out empty and falls through to the default.
            if (!fallback.isEmpty()) {
                return new ArrayLoadable(processor, fallback.toArray(new ILoadable[0]));
            }
        }
        // Also reached when a pending loadable's fallback is null or missing; this is null when
        // the handler was built without a default.
        return defaultLoadable;
    }

    @Override
    public Drawable load(ILoadable loadable, View imageView, IDrawableProcessor processor) {
        // With no providers nothing can load, so no substitute is tried either.
        if (providers.isEmpty()) return null;
        if (processor == null) {
            processor = getDefaultProcessor();
        }
        ILoadableProvider provider = getProviderForLoadable(loadable, imageView, processor);
        Drawable drawable = null;
        //first time we will have an image view so if there's no provider here or loadable is not cached locally,set to pending and tell provider to deal with that
        if (provider != null) {
            drawable = provider.load(loadable, imageView, processor);
        }
        if (drawable == null && loadable != null) {
            // Without a view no substitute is tried and the caller gets null.
            if (imageView == null) {
                return null;
            }
            ILoadable pending = getPending(loadable, processor);
            // Skipping a substitute identical to the request keeps the recursive load from looping
            // on the same loadable.
            if (pending != null && pending != loadable) {
                if (pending.exists()) {
                    drawable = load(pending, imageView, processor);
                }
                else {
                    CCLogger.error(TAG,  "load: called for pending but pending doesn't exist! pending=" + pending);
                    return null;
                }
            }
        }
        return drawable;

    }

    @Override
    public Drawable load(ILoadable loadable,  IDrawableProcessor processor) {
        return load(loadable, processor, true);
    }

    /**
     * View-less path: the provider is chosen without a view check, and a null result gets a single
     * retry with the substitute from getPending.
     */
    private Drawable load(ILoadable loadable, IDrawableProcessor processor, boolean isFirstCall) {
        if (providers.isEmpty()) return null;
        if (processor == null) {
            processor = getDefaultProcessor();
        }
        ILoadableProvider provider = getProviderForLoadable(loadable, null, processor);
        Drawable drawable = null;
        if (provider != null) {
            drawable = provider.load(loadable, processor);
            if (drawable == null) {
                ILoadable pending = getPending(loadable, processor);
                // only one fallback attempt, to avoid recursing on the pending loadable
                if(isFirstCall){
                    drawable = load(pending, processor, false);
                }
            }
        }
        else {
            CCLogger.warn(TAG, "getDrawable","no IBitmapProviders can provide bitmap for loadable " + loadable);
        }
        return drawable;
    }

    @Override
    public boolean needsFetching(ILoadable loadable) {
        // A null loadable never needs fetching; otherwise it needs fetching only when it is
        // neither bundled nor already present.
        return loadable != null && !loadable.isBundled() && !loadable.exists();
    }

    public void addProvider(ILoadableProvider provider) {
        // Duplicates are ignored, so a provider is bound to this handler only once.
        if (!providers.contains(provider)) {
            provider.setHandler(this);
            providers.add(provider);
        }
    }

    @Override
    public void close() throws IOException {
        for (ILoadableProvider provider : providers) {
            provider.onFinish();
        }
        // Providers stay registered after close; only the default is dropped, so getDefault
        // returns null afterwards.
        defaultLoadable = null;
    }

    public static boolean shouldReloadImage(@Nullable Drawable current, @Nullable ILoadable loadable) {
        // Reloads when nothing is shown yet or when the loadable is a BaseLoadable flagged as a
        // fallback; in any other case the current drawable is kept.
        return current == null || ((loadable instanceof BaseLoadable) && ((BaseLoadable) loadable).isFallback());
    }
}
