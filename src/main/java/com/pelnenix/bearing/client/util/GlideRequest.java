/*
 * A RequestBuilder subclass whose package-private constructor passes its Glide instance, request
 * manager, result class and context straight to the superclass, so only code in this package can
 * create one.
 */
package com.pelnenix.bearing.client.util;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

/**
 * The app's Glide request type, made by GlideRequests for every load.
 *
 * @param <TranscodeType> what the load produces (Drawable, Bitmap, ...)
 */
public class GlideRequest<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

    GlideRequest(@NonNull Glide glide, @NonNull RequestManager requestManager, @NonNull Class<TranscodeType> transcodeClass,
                 @NonNull Context context) {
        super(glide, requestManager, transcodeClass, context);
    }
}
