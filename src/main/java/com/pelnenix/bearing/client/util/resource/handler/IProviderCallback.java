/*
 * A single call lets a provider get a placeholder bitmap for a loadable from its handler, with a
 * Context to build it.
 */
package com.pelnenix.bearing.client.util.resource.handler;

import android.content.Context;
import android.graphics.Bitmap;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

/**
 * Lets a provider ask its handler for the bitmap to show while a loadable is being fetched.
 */
public interface IProviderCallback {
    Bitmap getDefaultBitmap(Context context, ILoadable loadable);
}
