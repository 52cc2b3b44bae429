package com.pelnenix.bearing.client.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.HostProvider;
import com.pelnenix.bearing.client.global.service.HostProviderManager;
import com.pelnenix.bearing.client.global.service.StaticHostProvider;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.util.CCLogger;
import com.pelnenix.view.RoundedLoadableImageView;

/**
 * This class provides methods to load images asynchronously from url or from assets folder!
 * Apps should use this class to update ImageViews from various image URLs.
 * <p/>
 * <b>How to use</b>:
 * You can directly set image url to an ImageView, like:
 * <blockquote><pre>
 * ImageLoader.loadImage(imageView, imageUrl);
 * </pre></blockquote>
 * or set a target and url
 * <blockquote><pre>
 * ImageLoader.loadImage(target, url);
 * </pre></blockquote>
 * <p>
 * <b> Providing options</b>
 * You can provide options to provide loading effects or scaling
 * <blockquote><pre>
 * ImageLoader.Options options = new ImageLoader.Options();
 * options.fitCenter = true;
 * options.errorImageId = errorDrawableId;
 * ImageLoader.loadImage(imageView, imageUrl, options);
 * </pre></blockquote>
 * </p>
 */
public class ImageLoader {
    private static final String TAG = "ImageLoader";

    /**
     * This method loads remote image URL to specified target.
     * This is the full asynchronous method and does not block the caller thread for image download or load.
     *
     * @param target is im ImageView to which image needs to be loaded.
     * @param url    is image url for remote download.
     * @param <T>    ImageView that will be set to show the downloaded image.
     * @return boolean value. True indicates success and vice-versa.
     */
    public static <T extends ImageView> boolean loadImage(T target, String url) {
        final Options options = new Options();
        return loadImage(target, url, options);
    }

    /**
     * This method loads a ILoadable asset from assets folder to specified target.
     * This is the full asynchronous method and does not block the caller thread for image read from the assets folder.
     *
     * @param target   is im ImageView to which image needs to be loaded.
     * @param loadable is an ILoadable that has the asset path defined for the image we want to load.
     * @return boolean value. True indicates success and vice-versa.
     */
    public static boolean loadImageFromAssetsFolder(@NonNull ImageView target, @NonNull ILoadable loadable) {
        if (isValidUrl(loadable.getAssetPath())) {
            return loadImage(target, Uri.parse("file:///android_asset/" + loadable.getAssetPath()).toString());
        }

        return false;
    }

    /**
     * This method loads a ILoadable asset from assets folder to specified target.
     * This is the full asynchronous method and does not block the caller thread for image read from the assets folder.
     *
     * @param <T>      is a target that will be set to show the downloaded image.
     * @param loadable is an ILoadable that has the asset path defined for the image we want to load.
     * @return boolean value. True indicates success and vice-versa.
     */
    public static <T extends Target<Drawable>> boolean loadImageFromAssetsFolder(@NonNull T target, @NonNull ILoadable loadable) {
        if (isValidUrl(loadable.getAssetPath())) {
            return loadImage(target, Uri.parse("file:///android_asset/" + loadable.getAssetPath()).toString());
        }

        return false;
    }

    /**
     * This method loads remote image URL to specified target.
     * This is the full asynchronous method and does not block the caller thread for image download or load.
     *
     * @param target   is a target that will be set to show the downloaded image.
     * @param imageUrl is image url for remote download.
     * @param <T>      ImageView that will be set to show the downloaded image.
     * @return boolean value. True indicates success and vice-versa.
     */
    public static <T extends Target<Drawable>> boolean loadImage(@NonNull T target, @NonNull String imageUrl) {
        final Options options = new Options();
        return loadImage(target, imageUrl, options);
    }

    /**
     * This method loads the image at the asset url of an ILoadable to specified target.
     * This is the full asynchronous method and does not block the caller thread for image download or load.
     *
     * @param target   is a target that will be set to show the downloaded image.
     * @param loadable is an ILoadable that has the asset url defined for the image we want to load.
     * @param options  are more customizations to be made in the target.
     * @param <T>      ImageView that will be set to show the downloaded image.
     * @return boolean value. True indicates success and vice-versa.
     */
    public static <T extends Target<Drawable>> boolean loadImage(@NonNull T target, @NonNull ILoadable loadable, Options options) {
        return loadImage(target, loadable.getAssetUrl(), options);
    }


    /**
     * This method loads image URL to specified target with the specified options.
     * This is the full asynchronous method and does not block the caller thread for image download or load.
     *
     * @param target   is a target that will be set to show the downloaded image.
     * @param imageUrl is image url for remote download.
     * @param options  are more customizations to be made in the target.
     * @param <T>      ImageView that will be set to show the downloaded image.
     * @return boolean value. True indicates success and vice-versa.
     */
    public static <T extends Target<Drawable>> boolean loadImage(@NonNull T target, @NonNull String imageUrl, Options options) {
        try {
            getRequestWithDefaultHeaders(ApplicationDelegate.getContext(), imageUrl, options).into(target);
            return true;
        } catch (Exception e) {
            CCLogger.warn(TAG, "loadImage: " + e.getMessage());
            return false;
        }
    }

    /**
     * This method loads image URL to specified target with the specified options.
     * This is the full asynchronous method and does not block the caller thread for image download or load.
     *
     * @param target   is im ImageView to which image needs to be loaded.
     * @param imageUrl is image url for remote download.
     * @param options  are more customizations to be made in the target.
     * @param <T>      ImageView that will be set to show the downloaded image.
     * @return boolean value. True indicates success and vice-versa.
     */
    public static <T extends ImageView> boolean loadImage(T target, String imageUrl, Options options) {
        try {
            getRequestWithDefaultHeaders(target.getContext(), imageUrl, options).into(target);
            return true;
        } catch (Exception e) {
            CCLogger.warn(TAG, "loadImage: " + e.getMessage());
            return false;
        }
    }

    /**
     * This method loads image to the avatar image views
     * This is the full asynchronous method and does not block the caller thread for image download or load.
     *
     * @param avatarUrl is url for the avatar image.
     * @param target    view that shows the avatar image.
     * @return boolean value. True indicates success and vice-versa.
     */
    public static boolean loadAvatarIntoRoundedImageView(String avatarUrl, RoundedLoadableImageView target) {
        try {
            GlideApp.with(ApplicationDelegate.getContext())
                    .asBitmap()
                    .load(ImageLoader.getUrlWithDefaultHeaders(avatarUrl))
                    .override(100, 100)
                    .placeholder(R.drawable.default_avatar_round)
                    .into(target);
            return true;
        } catch (Exception e) {
            CCLogger.warn(TAG, "loadAvatarIntoRoundedImageView: " + e.getMessage() + ", fallback to placeholder image.");
            return false;
        }
    }


    /**
     * This method loads an image from the given URL to a SimpleTarget().
     * This is the full asynchronous method and does not block the caller thread for image download/load.
     *
     * @param target is a SimpleTarget() that will be used by Glide to load the URL into a Bitmap.
     * @param imageUrl is a URL that points to an image.
     * @return boolean value. True indicates success and vice-versa.
     */
    public static boolean loadImageAsBitmap(SimpleTarget<Bitmap> target, String imageUrl) {
        try {
            if ( ! isValidUrl(imageUrl) ) {
                throw new IllegalArgumentException("imageUrl");
            }

            GlideApp.with(ApplicationDelegate.getContext())
                    .asBitmap()
                    .load(ImageLoader.getUrlWithDefaultHeaders(imageUrl))
                    .into(target);
            return true;
        } catch (Exception e) {
            CCLogger.warn(TAG, "loadImageAsBitmap: " + e.getMessage());
            return false;
        }
    }

    /**
     * This method loads an image from the given URL to a SimpleTarget().
     * This is the full asynchronous method and does not block the caller thread for image download/load.
     *
     * @param target is a SimpleTarget() that will be used by Glide to load the URL into a Drawable.
     * @param imageUrl is a URL that points to an image.
     * @return boolean value. True indicates success and vice-versa.
     */
    public static boolean loadImageAsDrawable(SimpleTarget<Drawable> target, String imageUrl) {
        try {
            if ( ! isValidUrl(imageUrl) ) {
                throw new IllegalArgumentException("imageUrl");
            }

            GlideApp.with(ApplicationDelegate.getContext())
                    .asDrawable()
                    .load(ImageLoader.getUrlWithDefaultHeaders(imageUrl))
                    .into(target);
            return true;
        } catch (Exception e) {
            CCLogger.warn(TAG, "loadImageAsBitmap: " + e.getMessage());
            return false;
        }
    }

    /**
     * This method downloads image from the read-only URL synchronously so should be used from a no ui thread.
     *
     * @param imageUrl is a url that will be used to download image.
     * @return downloaded bitmap; bitmap will be null on the any error
     */
    @Nullable
    public static Bitmap loadImageSync(String imageUrl) {
        try {
            return Glide.with(ApplicationDelegate.getContext())
                    .asBitmap()
                    .load(ImageLoader.getUrlWithDefaultHeaders(imageUrl))
                    .submit()
                    .get();
        } catch (Exception ex) {
        }
        return null;
    }

    public static GlideRequest<Drawable> getRequestWithDefaultHeaders(Context context, String imageUrl, Options options) {
        if ( ! isValidUrl(imageUrl) ) {
            throw new IllegalArgumentException("imageUrl");
        }

        final GlideRequest<Drawable> drawableGlideRequest = GlideApp
                .with(context)
                // An asset's file: url is loaded by Glide from the assets; only a network url is a GlideUrl.
                .load(imageUrl.startsWith("file:") ? imageUrl : getUrlWithDefaultHeaders(imageUrl));

        return applyOptions(drawableGlideRequest, options);
    }

    /**
     * Parses the bucket flag of the given url and wraps the result into a GlideUrl,
     * adding the access token header when the user is authenticated and the url goes to one of
     * the app's own hosts.
     *
     * @param imageUrl the image url
     * @return returns a Glide equivalent of url with the appropriate headers
     */
    @NonNull
    public static GlideUrl getUrlWithDefaultHeaders(String imageUrl) {
        if ( ! isValidUrl(imageUrl) ) {
            throw new IllegalArgumentException("imageUrl");
        }

        if (AuthenticationHelper.isAuthenticated() && isAppHost(imageUrl)) {
            final String parsedImageUrl = BucketUtil.parseBucketFlag(imageUrl);
            final LazyHeaders.Builder headerBuilder = new LazyHeaders.Builder();
            headerBuilder.addHeader("Access-Token", User.getInstance().getAccessToken());
            final LazyHeaders headers = headerBuilder.build();
            return new GlideUrl(parsedImageUrl, headers);
        } else {
            final String parsedImageUrl = BucketUtil.parseBucketFlag(imageUrl);
            return new GlideUrl(parsedImageUrl);
        }
    }

    /**
     * Whether the url goes to a host of the app's host table, or of the fallback table that
     * CompassUriBuilder uses.
     */
    private static boolean isAppHost(String url) {
        HostProvider provider = HostProviderManager.getProvider();
        return (provider != null && provider.hasHostOf(url)) || new StaticHostProvider().hasHostOf(url);
    }

    private static GlideRequest<Drawable> applyOptions(GlideRequest<Drawable> drawableGlideRequest, Options options) {
        if (options.fitCenter) {
            drawableGlideRequest.fitCenter();
        }

        if (options.dontAnimate) {
            drawableGlideRequest.dontAnimate();
        }

        if (options.dontTransform) {
            drawableGlideRequest.dontTransform();
        }

        if (options.crossFade) {
            drawableGlideRequest.transition(DrawableTransitionOptions.withCrossFade());
        }

        if (options.centerCrop) {
            drawableGlideRequest.centerCrop();
        }

        final RequestListener<Drawable> requestListener = options.listener;
        if (requestListener != null) {
            drawableGlideRequest.listener(requestListener);
        }

        if (options.diskCacheStrategy != null) {
            drawableGlideRequest.diskCacheStrategy(options.diskCacheStrategy);
        }

        drawableGlideRequest.placeholder(options.placeHolderId);
        drawableGlideRequest.error(options.errorImageId);
        drawableGlideRequest.skipMemoryCache(options.skipMemoryCache);

        return drawableGlideRequest;
    }

    private static boolean isValidUrl(String url) {
        return !TextUtils.isEmpty(url);
    }

    /**
     * This is a helper class to provide listener and image load effects like cross-fade, centerCrop etc
     * Also you can provide placeholder and error image.
     */
    public static class Options {
        public RequestListener<Drawable> listener;
        public DiskCacheStrategy diskCacheStrategy;
        public boolean crossFade;
        public boolean centerCrop;
        public boolean fitCenter;
        public boolean dontAnimate;
        public boolean dontTransform;
        public boolean skipMemoryCache;
        public int placeHolderId;
        public int errorImageId;
    }
}
