/*
 * Sizes an LruCache in kilobytes from the runtime's maximum heap, and evicts the least recently
 * used entries once that budget is exceeded.
 */
package com.pelnenix.bearing.client.util.cache;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.LruCache;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * A headless fragment kept across configuration changes that holds decoded bitmaps by key, so a
 * rotated screen does not decode its images again. The cache uses up to 1/8 of the heap.
 */
public class BitmapsCacheRetainFragment extends Fragment {

    private final LruCache<String, Bitmap> cache;

    public BitmapsCacheRetainFragment() {
        // A 256 MB heap, for example, gives 262144 KB / 8 = 32768 KB; the budget never falls below
        // 1024 KB.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        cache = new LruCache<String, Bitmap>(Math.max(1024, maxKb)) {
            @Override
            protected int sizeOf(@NonNull String key, @NonNull Bitmap value) {
                // Sizes must be in the same unit as the budget, and bitmaps under 1 KB still count
                // as 1.
                return Math.max(1, value.getByteCount() / 1024);
            }
        };
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //noinspection deprecation
        setRetainInstance(true);
    }

    @Nullable
    public Bitmap getBitmap(@Nullable String key) {
        return (key == null) ? null : cache.get(key);
    }

    public void putBitmap(@Nullable String key, @Nullable Bitmap bitmap) {
        if (key != null && bitmap != null) {
            cache.put(key, bitmap);
        }
    }

    public void clear() {
        cache.evictAll();
    }
}
