package com.pelnenix.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.res.ResourcesCompat;

import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandler;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.handler.ListBitmapHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.PendingLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.util.CCLogger;
import com.pelnenix.view.util.DrawableTintingUtil;

import java.lang.ref.SoftReference;

/**
 * This view should be used to load an ILoadable resource into a view supporting tinting
 * and/or theme reloading.
 *
 * For more information on loadable resources, see {@link ILoadable}.
 */
public class LoadableImageView extends AppCompatImageView implements IThemeable {

    private static final String TAG = LoadableImageView.class.getSimpleName();

    /**
     * The loadable to use the theme values from
     */
    ILoadable loadable;

    /**
     * The loadable being actively viewed
     */
    ILoadable activeLoadable;

    /**
     * Soft reference to use for theming
     */
    SoftReference<ILoadableHandler> handler;

    public LoadableImageView(Context context) {
        this(context, null);
    }

    public LoadableImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    //region Loading Methods

    /**
     * Loads the given ILoadable resource. Resource drawables are set directly (tinted if needed),
     * bundled images are loaded from the assets folder and all others are loaded through Glide.
     *
     * @param loadable The loadable to show, or null to only clear the stored loadable.
     * @return Whether the resource was able to be loaded.
     */
    public boolean load (@Nullable ILoadable loadable) {
        // Stored before the null check so that passing null clears the loadable used for theming.
        this.loadable = loadable;

        if (loadable == null) {
            return false;
        }

        if (loadable instanceof ResLoadable) {
            // simple drawables
            try {
                // Tinting reads this.loadable, so it must be set above before tintDrawable runs.
                Drawable drawable = ResourcesCompat.getDrawable(getResources(), loadable.getId(), null);

                // tinting
                tintDrawable(drawable);
                setImageDrawable(drawable);
                return true;
            } catch (Resources.NotFoundException nfe) {
                // A missing resource falls through to return false.
                CCLogger.warn(TAG, "load", "Unable to load resource for loadable = " + loadable);
            }
        } else if (loadable.isBundled()) {
            // bundled real-images
            return ImageLoader.loadImageFromAssetsFolder(this, loadable);
        } else {
            // Glide handles non-bundled real-images
            ImageLoader.Options options = new ImageLoader.Options() {
                {
                    fitCenter = true;
                }
            };
            // The target tints the drawable when it arrives and tries a bundled fallback on
            // failure.
            return ImageLoader.loadImage(new LoadableImageTarget(this, loadable), loadable, options);
        }

        return false;
    }

    /**
     * Tints the given drawable appropriately based on this loadable. If not tinted, nothing will happen.
     *
     * @param drawable The drawable to tint.
     */
    private void tintDrawable (Drawable drawable) {
        if (loadable.isTinted()) {
            drawable.setColorFilter(loadable.getThemedTintColor(), PorterDuff.Mode.MULTIPLY);
        }
    }

    //endregion

    //region Theming

    /**
     * Sets the loadable to apply theming for.
     *
     * @param loadable Loadable to supply values for theming.
     */
    public void setLoadable (ILoadable loadable) {
        // Clearing the active loadable and forcing a reapply makes the new loadable load even if
        // the current drawable matches.
        this.loadable = loadable;
        activeLoadable = null;
        refreshThemeValues(true);
    }

    /**
     * @return Returns the loadable that is themed values are being used from.
     */
    @Nullable
    public ILoadable getLoadable () {
        return loadable;
    }

    /**
     * @param handler The handler to use for this view's bitmap theming.
     */
    public void setBitmapHandler (ILoadableHandler handler) {
        // Held softly so this view does not keep the handler alive; once collected, theming stops.
        this.handler = new SoftReference<>(handler);
    }

    /**
     * @return Returns the handler being used to theme this view.
     */
    public ILoadableHandler getBitmapHandler () {
        return (handler != null) ? handler.get() : null;
    }

    //endregion

    //region Overrides

    @Override
    @NonNull
    public String toString() {
        String s = "{";
        s += "loadable=" + ((getLoadable() != null) ? getLoadable().toString() : "null");
        s += "}";
        return super.toString() + s;
    }

    /**
     * Builds the image Drawable from the given themable values. This is necessary for correct tinting.
     *
     * @param forceReapply Whether the theme should be forced to reapply.
     */
    public void refreshThemeValues(boolean forceReapply){
        // Without a handler, or after the soft reference is cleared, nothing is loaded.
        if (getBitmapHandler() == null) {
            // we don't have a handler, so we can't load anything
            return;
        }

        if(getBitmapHandler() instanceof ListBitmapHandler){
            ListBitmapHandler bitmapHandler = (ListBitmapHandler) getBitmapHandler();

            // pull default if we're paused
            ILoadable listLoadable = bitmapHandler.isPaused() ? bitmapHandler.getDefault() : loadable;

            // Passing a null drawable on forced reapply lets shouldReloadImage decide with no
            // current image.
            Drawable currentDrawable = (!forceReapply) ? getDrawable() : null;
            boolean shouldReloadImage = BitmapHandler.shouldReloadImage(currentDrawable, activeLoadable);
            if (shouldReloadImage){
                Drawable bitmapDrawable = getBitmapHandler().load(listLoadable, this, null);
                setImageDrawable(bitmapDrawable);
            }

            // Records what was asked for even when no reload happened, so later checks compare
            // against it.
            activeLoadable = listLoadable;
        }
        else{
            // Handlers other than list handlers always reload.
            activeLoadable = loadable;
            Drawable bitmapDrawable = getBitmapHandler().load(loadable, this, null);
            setImageDrawable(bitmapDrawable);
        }
    }

    @Override
    public void refreshThemeValues() {
        refreshThemeValues(false);
    }

    @Override
    public void setThemedImage(Drawable image) {
        setImageDrawable(image);
    }

    @Override
    public Drawable getThemedImage() {
        return getDrawable();
    }

    //endregion
    private static class LoadableImageTarget extends DrawableImageViewTarget {

        private final ILoadable loadable;

        public LoadableImageTarget(@NonNull ImageView view, @NonNull ILoadable loadable) {
            super(view);
            this.loadable = loadable;
        }

        @Override
        protected void setResource(@Nullable Drawable resource) {
            // A null resource is passed on untinted to clear the view.
            if (resource != null) {
                DrawableTintingUtil.tintDrawable(loadable, resource);
            }
            super.setResource(resource);
        }

        @Override
        public void onLoadFailed(@Nullable Drawable errorDrawable) {
            // check for fallback
            if (errorDrawable == null && loadable instanceof PendingLoadable) {
                ILoadable fallback = ((PendingLoadable) loadable).getFallback();

                if (fallback != null) {
                    // The fallback loads from assets; super is skipped so the error state does not
                    // replace it.
                    ImageLoader.loadImageFromAssetsFolder(getView(), fallback);
                    return;
                }
            }

            super.onLoadFailed(errorDrawable);
        }
    }
}
