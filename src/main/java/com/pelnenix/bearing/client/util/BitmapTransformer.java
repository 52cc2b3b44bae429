/*
 * Reads a content URI twice through the app's content resolver. The first pass reads only the
 * image bounds, and the second decodes at a power-of-two reduced size. The result is then scaled
 * down so its longest side is at most THUMBNAIL_SIZE.
 */
package com.pelnenix.bearing.client.util;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.util.CCLogger;

import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap helpers for picked or taken photos.
 */
public final class BitmapTransformer {
    private static final String TAG = BitmapTransformer.class.getSimpleName();
    /** Longest side of a thumbnail, in pixels. */
    public static final int THUMBNAIL_SIZE = 256;

    private BitmapTransformer() {
    }

    /** A thumbnail of the image at the uri (decoded at a reduced size), or null. */
    @Nullable
    public static Bitmap getThumbnail(@Nullable Uri uri) {
        if (uri == null) {
            return null;
        }
        ContentResolver resolver = ApplicationDelegate.getContext().getContentResolver();
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream in = resolver.openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            // A stream that is not an image leaves the bounds unset, so a non-positive side means
            // there is nothing to decode.
            int longestSide = Math.max(bounds.outWidth, bounds.outHeight);
            if (longestSide <= 0) {
                return null;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // Doubles the sample size while halving once more would still leave at least
            // THUMBNAIL_SIZE pixels. For example, a 3000-pixel side goes through 2, 4, then 8 (375
            // px), and stops there because 3000/16 = 187.
            while (longestSide / (options.inSampleSize * 2) >= THUMBNAIL_SIZE) {
                options.inSampleSize *= 2;
            }
            Bitmap decoded;
            try (InputStream in = resolver.openInputStream(uri)) {
                decoded = BitmapFactory.decodeStream(in, null, options);
            }
            if (decoded == null) {
                return null;
            }
            // Finishes at the exact size: a 3000 x 2000 image decoded at 375 x 250 gets scale
            // 256/375 and becomes 256 x 171. Images already within the limit are returned as
            // decoded.
            float scale = Math.min(1f, (float) THUMBNAIL_SIZE / Math.max(decoded.getWidth(), decoded.getHeight()));
            if (scale >= 1f) {
                return decoded;
            }
            return Bitmap.createScaledBitmap(decoded, Math.max(1, Math.round(decoded.getWidth() * scale)),
                    Math.max(1, Math.round(decoded.getHeight() * scale)), true);
        } catch (IOException | SecurityException e) {
            CCLogger.error(TAG, "getThumbnail", "Cannot read image " + uri, e);
            return null;
        }
    }
}
