/*
 * Implementers return their cache fragment, or null when none is available.
 */
package com.pelnenix.bearing.client.util.cache;

import androidx.annotation.Nullable;

/**
 * A screen that shares one bitmap cache with the views it shows.
 */
public interface SharedBitmapsCacheInterface {
    @Nullable
    BitmapsCacheRetainFragment getSharedBitmapsCache();
}
