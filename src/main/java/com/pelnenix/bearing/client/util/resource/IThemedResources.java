package com.pelnenix.bearing.client.util.resource;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;

/**
 * Resources that can replace bundled drawables and colours with the current theme's ones.
 * {@link ResourceProxy} implements it; styled views check for it on {@code View.getResources()}.
 */
public interface IThemedResources {

    /**
     * @return the loadable for a drawable resource id (a themed image or the bundled default), or null
     */
    ILoadable getLoadable(int id);

    /**
     * Loads the drawable for a resource id, through {@link #getLoadable(int)}.
     */
    Drawable getDrawable(int id, View view);

    /**
     * Loads a loadable into a drawable; with a view, a loadable still being fetched is set on it later.
     */
    Drawable getDrawable(ILoadable loadable, View view);

    /**
     * Loads several loadables and combines them with the processor (state lists, layers).
     */
    Drawable getDrawable(ILoadable[] loadables, View view, IDrawableProcessor drawableProcessor);

    /**
     * @return the colour for a colour resource id, themed when the theme defines it
     */
    int getColor(int id);
}
