package com.pelnenix.bearing.client.util.resource.loadable;

import android.graphics.Rect;

/**
 * Loadable that also tracks size. This enables callbacks and support for
 * display in grid views where sizing for icons requires bitmap allocation sized
 * to take up the correct place as async asset loads
 * <p/>
 */
public class SizedLoadable extends PendingLoadable {

    Rect size = null;

    LoadableListener _callback = null;

    public SizedLoadable(ILoadable themed, ILoadable fallback) {
        super(themed, fallback);
    }

    /**
     * The size is stored as a rectangle at the origin, so width and height come back unchanged.
     */
    public SizedLoadable(ILoadable themed, ILoadable fallback, int width, int height) {
        this(themed, fallback);
        setSize(width, height);
    }

    public void setSize(int width, int height) {
        size = new Rect(0, 0, width, height);
    }

    public int getHeight() {
        // Without a size, width and height are 0.
        return size == null ? 0 : size.height();
    }

    public int getWidth() {
        return size == null ? 0 : size.width();
    }

    public LoadableListener getLoadableCallBack() {
        return _callback;
    }

    /**
     * Unlike PendingLoadable, these events go to the listener and are not forwarded to the themed
     * loadable. _callback has no setter here, so it stays null unless set from within the package.
     */
    @Override
    public void didStartLoad(boolean isAsync) {
        if (getLoadableCallBack() != null) {
            getLoadableCallBack().didStartLoading(this);
        }
    }

    @Override
    public void didFinishLoad(boolean isAsync) {
        if (getLoadableCallBack() != null) {
            getLoadableCallBack().didFinishLoading(this);
        }
    }

    @Override
    public void didFailLoad(boolean isAsync) {
        if (getLoadableCallBack() != null) {
            getLoadableCallBack().didFailLoading(this);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isTintable() {
        // Tintability follows the themed loadable; PendingLoadable itself keeps the base answer of
        // false.
        return _themed != null && _themed.isTintable();
    }
}
