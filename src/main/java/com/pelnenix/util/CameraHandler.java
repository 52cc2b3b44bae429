/*
 * Prepares a camera capture and then resolves the photo it produced, using one static pending URI
 * shared between the two calls. openCamera creates a URI for a new file under the cache dir,
 * stores it in pendingImageUri and hands the caller an intent to start for a result. getImage,
 * called with that result, returns either the URI the camera app sent back or the stored one, and
 * clears the pending URI in every case. A second openCamera before getImage replaces the stored
 * URI.
 */
package com.pelnenix.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;
import androidx.core.util.Consumer;

import java.io.File;

/**
 * Starts the camera app for a full-size photo and hands back where it was saved. The photo goes
 * to cacheDir/camera and is shared with the camera app through the app's FileProvider.
 */
public final class CameraHandler {
    private static final String TAG = "CameraHandler";
    static final String FILE_PROVIDER_AUTHORITY = "com.pelnenix.appxPLqhtIhZu.file.provider";

    private static Uri pendingImageUri;

    private CameraHandler() {
    }

    /**
     * Gives callback an ACTION_IMAGE_CAPTURE intent (to start for a result), or null when no
     * camera app is installed or the photo file cannot be made.
     */
    public static void openCamera(Activity activity, Consumer<Intent> callback) {
        // The intent stays null when the activity is null, no camera app resolves, or the file URI
        // cannot be made, so the callback is always called exactly once.
        Intent intent = null;
        if (activity != null) {
            Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (capture.resolveActivity(activity.getPackageManager()) != null) {
                Uri output = newImageUri(activity);
                if (output != null) {
                    capture.putExtra(MediaStore.EXTRA_OUTPUT, output);
                    // The URI grants let the camera app write the photo to the provider URI, which
                    // it has no other permission to reach.
                    capture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The URI is remembered here because many camera apps return no data URI when
                    // EXTRA_OUTPUT is set.
                    pendingImageUri = output;
                    intent = capture;
                }
            } else {
                CCLogger.warn(TAG, "openCamera", "no camera app available");
            }
        }
        if (callback != null) {
            callback.accept(intent);
        }
    }

    /**
     * The photo taken after {@link #openCamera}: the result's data URI if the camera app sent one,
     * else the file it was asked to write. Null when the capture was cancelled.
     */
    public static Uri getImage(Activity activity, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            // The pending URI is cleared on cancel as well, so a later success cannot return a
            // file from an earlier, abandoned capture.
            pendingImageUri = null;
            return null;
        }
        Uri result = data != null && data.getData() != null ? data.getData() : pendingImageUri;
        pendingImageUri = null;
        return result;
    }

    private static Uri newImageUri(Activity activity) {
        File directory = new File(activity.getCacheDir(), "camera");
        if (!directory.exists() && !directory.mkdirs()) {
            return null;
        }
        // Only the file name is built here; the camera app creates the file when it writes through
        // the URI. Using the millisecond clock gives names such as photo_1700000000000.jpg, so
        // captures do not overwrite one another.
        File file = new File(directory, "photo_" + System.currentTimeMillis() + ".jpg");
        try {
            return FileProvider.getUriForFile(activity, FILE_PROVIDER_AUTHORITY, file);
        } catch (IllegalArgumentException e) {
            // the provider is not configured for this path: fall back to a plain file URI
            return Uri.fromFile(file);
        }
    }
}
