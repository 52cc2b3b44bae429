/*
 * Sets a row's image view from a JSON item. loadableFor picks the source: the URL key first, then
 * the path key. bind passes that source to the bitmap handler and puts the drawable the handler
 * returns on the view. With no handler the view is cleared, so a recycled row never keeps the
 * image of the item it showed before.
 */
package com.pelnenix.bearing.client.global.controller.list.binder;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ThemedLoadable;

import org.json.JSONObject;

/**
 * Fills a list row's image view from a JSON item: the image at the item's URL (urlKey), else the
 * event asset at its path (pathKey), through the list's bitmap handler. Rows without either get no
 * image, or the handler's default.
 */
public class RemoteImageBinder {
    private final int imageViewId;
    private final String pathKey;
    private final String urlKey;

    public RemoteImageBinder(int imageViewId, String pathKey, String urlKey) {
        this.imageViewId = imageViewId;
        this.pathKey = pathKey;
        this.urlKey = urlKey;
    }

    public void bind(View row, @Nullable JSONObject item, @Nullable ILoadableHandler bitmapHandler) {
        View view = row.findViewById(imageViewId);
        // A row without this id, or whose view with this id is not an ImageView, is left as it is.
        if (!(view instanceof ImageView)) {
            return;
        }
        ImageView imageView = (ImageView) view;
        ILoadable loadable = loadableFor(item);
        Drawable drawable = null;
        if (bitmapHandler != null) {
            // The handler is called even with a null loadable; whatever it returns, null included,
            // replaces the current drawable.
            drawable = bitmapHandler.load(loadable, imageView, null);
        }
        imageView.setImageDrawable(drawable);
    }

    @Nullable
    private ILoadable loadableFor(@Nullable JSONObject item) {
        if (item == null) {
            return null;
        }
        // JSON null counts as absent; optString alone would return the text "null" and build a
        // loadable for it.
        String url = item.isNull(urlKey) ? null : item.optString(urlKey, null);
        // Example: {"url": "", "path": "a.png"} has an empty URL, so it falls through to
        // ThemedLoadable("a.png").
        if (!TextUtils.isEmpty(url)) {
            return new ListLoadable(url);
        }
        String path = item.isNull(pathKey) ? null : item.optString(pathKey, null);
        if (!TextUtils.isEmpty(path)) {
            return new ThemedLoadable(path);
        }
        return null;
    }
}
