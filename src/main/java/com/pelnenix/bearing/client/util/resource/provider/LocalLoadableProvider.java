/*
 * Decodes loadables that are already on the device into bitmaps and passes them to a drawable
 * processor. canProvideBitmap and decode handle the same shapes: an ArrayLoadable child by child,
 * a PendingLoadable through its themed image (decode also tries its fallback), and plain loadables
 * by file, resource id or bundled asset. Bitmaps are cached in an LruCache, keyed by asset path or
 * resource id, until onFinish clears it. load runs on the calling thread and reports success or
 * failure on the loadable with isAsync false.
 */
package com.pelnenix.bearing.client.util.resource.provider;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.View;

import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.util.cache.BitmapsCacheRetainFragment;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandler;
import com.pelnenix.bearing.client.util.resource.handler.IProviderCallback;
import com.pelnenix.bearing.client.util.resource.loadable.ArrayLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.PendingLoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;
import com.pelnenix.util.CCLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Provides bitmaps that are already on the device: bundled resources (by id) and files at a loadable's
 * asset path. Loads run synchronously; decoded bitmaps are kept in a small memory cache.
 */
public class LocalLoadableProvider implements ILoadableProvider {
    private static final String TAG = LocalLoadableProvider.class.getSimpleName();
    /**
     * 4 MiB, counted in bitmap bytes through sizeOf. A 256x256 ARGB_8888 bitmap takes 262144
     * bytes, so 16 of them fit before the least recently used one is evicted.
     */
    private static final int CACHE_BYTES = 4 * 1024 * 1024;

    /**
     * Held weakly so the provider does not keep a finished screen alive; once the context is
     * cleared, load returns null.
     */
    private final WeakReference<Context> contextRef;
    /** The screen's shared cache, kept for the screen's lifetime (may be null). */
    @Nullable private BitmapsCacheRetainFragment sharedCache;
    private final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(CACHE_BYTES) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Measures entries in bytes rather than counting them, to match the byte limit.
            return value.getByteCount();
        }
    };
    private BitmapHandler handler;
    private IProviderCallback callback;

    public LocalLoadableProvider(Context context, @Nullable BitmapsCacheRetainFragment sharedCache) {
        this.contextRef = new WeakReference<>(context);
        this.sharedCache = sharedCache;
    }

    @Override
    public boolean canProvideBitmap(ILoadable loadable, IDrawableProcessor processor) {
        if (loadable == null) {
            return false;
        }
        // An array is providable only when every non-null child is. Null children are skipped, and
        // an empty array counts as providable.
        if (loadable instanceof ArrayLoadable) {
            for (ILoadable child : ((ArrayLoadable) loadable).getLoadables()) {
                if (child != null && !canProvideBitmap(child, processor)) {
                    return false;
                }
            }
            return true;
        }
        if (loadable instanceof PendingLoadable) {
            ILoadable themed = ((PendingLoadable) loadable).getThemed();
            // Only the themed image is checked here, although decode also tries the fallback
            // image.
            return themed != null && canProvideBitmap(themed, processor);
        }
        // A bundled resource needs a nonzero id; otherwise the loadable's own exists() decides.
        return (loadable.isBundled() && loadable.getId() != 0) || loadable.exists();
    }

    @Override
    public boolean canLoadViewLater(View view) {
        return true;
    }

    @Override
    public Drawable load(ILoadable loadable, View view, IDrawableProcessor processor) {
        // Loading is synchronous, so the view is not needed.
        return load(loadable, processor);
    }

    @Override
    public Drawable load(ILoadable loadable, IDrawableProcessor processor) {
        Context context = contextRef.get();
        if (context == null || loadable == null) {
            return null;
        }
        Resources resources = context.getResources();
        Bitmap[] bitmaps;
        // For arrays, a child that fails stays a null slot and the load still counts as finished,
        // so the processor receives the gaps.
        if (loadable instanceof ArrayLoadable) {
            ILoadable[] loadables = ((ArrayLoadable) loadable).getLoadables();
            bitmaps = new Bitmap[loadables.length];
            for (int i = 0; i < loadables.length; i++) {
                bitmaps[i] = decode(resources, loadables[i]);
            }
        } else {
            bitmaps = new Bitmap[]{decode(resources, loadable)};
            // A single loadable that cannot be decoded is reported as failed and yields no
            // drawable.
            if (bitmaps[0] == null) {
                loadable.didFailLoad(false);
                return null;
            }
        }
        loadable.didFinishLoad(false);
        return processor.process(loadable, bitmaps, resources);
    }

    @Nullable
    private Bitmap decode(Resources resources, @Nullable ILoadable loadable) {
        if (loadable == null) {
            return null;
        }
        if (loadable instanceof PendingLoadable) {
            Bitmap themed = decode(resources, ((PendingLoadable) loadable).getThemed());
            return themed != null ? themed : decode(resources, ((PendingLoadable) loadable).getFallback());
        }
        // Paths and resource ids share one key space, and the "res:" prefix keeps id keys apart
        // from paths. Two loadables with the same path share one cache entry.
        String key = loadable.getAssetPath() != null ? loadable.getAssetPath() : "res:" + loadable.getId();
        Bitmap cached = memoryCache.get(key);
        // The cache is consulted before the file, so a cached bitmap is returned even if the file
        // has since changed or gone.
        if (cached != null) {
            return cached;
        }
        Bitmap bitmap = null;
        try {
            // A file on disk wins, then a resource id, then a bundled asset path opened through
            // the AssetManager.
            if (!TextUtils.isEmpty(loadable.getAssetPath()) && new File(loadable.getAssetPath()).exists()) {
                bitmap = BitmapFactory.decodeFile(loadable.getAssetPath());
            } else if (loadable.isBundled() && loadable.getId() != 0) {
                bitmap = BitmapFactory.decodeResource(resources, loadable.getId());
            } else if (loadable.isBundled() && !TextUtils.isEmpty(loadable.getAssetPath())) {
                try (InputStream in = resources.getAssets().open(loadable.getAssetPath())) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
            }
        } catch (OutOfMemoryError | RuntimeException | IOException e) {
            // Out-of-memory errors and decode or read errors are logged and leave the bitmap null
            // rather than propagating.
            CCLogger.warn(TAG, "decode", "failed to decode " + key + ": " + e);
        }
        // Failed decodes are not cached, so a later call tries again.
        if (bitmap != null) {
            memoryCache.put(key, bitmap);
        }
        return bitmap;
    }

    @Override
    public void setHandler(BitmapHandler handler) {
        this.handler = handler;
    }

    @Override
    public void setCallback(IProviderCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onFinish() {
        // Drops the cached bitmaps so their memory can be reclaimed once the handler closes.
        memoryCache.evictAll();
        sharedCache = null;
        handler = null;
        callback = null;
    }
}
