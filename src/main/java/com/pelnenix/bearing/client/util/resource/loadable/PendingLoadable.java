package com.pelnenix.bearing.client.util.resource.loadable;

import androidx.annotation.Nullable;

/**
 * This class is used to manage resource loading, when a fallback drawable is required during downloading a themed drawable.
 * It is a container of 2 {@link ILoadable} instances; calls related to the asset, as well as updates such as
 * {@link #didStartLoad(boolean)}, are forwarded to the themed loadable.
 * <p/>
 */
public class PendingLoadable extends BaseLoadable {

    /**
     * Asset queries and load events go only to the themed loadable; the fallback is stored but
     * never queried here.
     */
    ILoadable _themed;

    ILoadable _fallback;

    public PendingLoadable(ILoadable themed, ILoadable fallback) {
        setThemed(themed);
        setFallback(fallback);
    }

    /**
     * Sets the generic or fallback to use. This is generally a local asset.
     *
     * @param fallback the fallback or generic asset to display
     */
    public void setFallback(ILoadable fallback) {
        _fallback = fallback;
        // Only BaseLoadable instances get the fallback flag; other ILoadable types are stored
        // without it.
        if (fallback instanceof BaseLoadable) {
            ((BaseLoadable) fallback).setIsFallback(true);
        }
    }

    public ILoadable getFallback() {
        return _fallback;
    }

    /**
     * Sets the themed asset. This is generally a remote asset.
     *
     * @param themed the themed or theme specific asset. May be a generic asset itself
     */
    public void setThemed(ILoadable themed) {
        this._themed = themed;
    }

    public ILoadable getThemed() {
        return _themed;
    }

    /**
     * see {@link ILoadable#getAssetPath()}
     */
    @Nullable
    @Override
    public String getAssetPath() {
        return _themed != null ? _themed.getAssetPath() : null;
    }

    /**
     * see {@link ILoadable#getAssetUrl()}
     */
    @Nullable
    @Override
    public String getAssetUrl() {
        return _themed != null ? _themed.getAssetUrl() : null;
    }

    /**
     * see {@link ILoadable#getId()}
     */
    @Override
    public int getId() {
        return _themed != null ? _themed.getId() : 0;
    }

    /**
     * see {@link ILoadable#exists()}
     */
    @Override
    public boolean exists() {
        // With no themed loadable this answers false, even when a fallback is set.
        return _themed != null && _themed.exists();
    }

    /**
     * see {@link ILoadable#isBundled()}
     */
    @Override
    public boolean isBundled() {
        return _themed != null && _themed.isBundled();
    }

    @Override
    public boolean isIcon() {
        return getThemed() != null && getThemed().isIcon();
    }

    /**
     * Two pending loadables are equal when path, URL (null matching only null) and tintability
     * match; the fallback and ID are not compared. hashCode is not overridden alongside this.
     */
    @Override
    public boolean equals(@Nullable Object o) {
        if (o instanceof PendingLoadable) {
            PendingLoadable loadable = (PendingLoadable) o;
            if (loadable.getAssetPath() == null) {
                if (this.getAssetPath() != null) {
                    return false;
                }
            } else if (!loadable.getAssetPath().equals(this.getAssetPath())) {
                return false;
            }

            if (loadable.getAssetUrl() == null) {
                if (this.getAssetUrl() != null) {
                    return false;
                }
            } else if (!loadable.getAssetUrl().equals(this.getAssetUrl())) {
                return false;
            }

            return this.isTintable() == loadable.isTintable();
        }
        return super.equals(o);
    }

    @Override
    public void didStartLoad(boolean isAsync) {
        if (getThemed() != null) {
            getThemed().didStartLoad(isAsync);
        }
    }

    @Override
    public void didFinishLoad(boolean isAsync) {
        if (getThemed() != null) {
            getThemed().didFinishLoad(isAsync);
        }
    }

    @Override
    public void didFailLoad(boolean isAsync) {
        if (getThemed() != null) {
            getThemed().didFailLoad(isAsync);
        }
    }
}
