/*
 * Turns an HTTP outcome into user feedback. Any status of 400 or above takes the error path.
 * Otherwise a success toast chosen by hadPhoto is shown and the feed refresh broadcast is sent.
 * Toasts are posted to the main looper, so the callbacks may arrive on any thread.
 */
package com.pelnenix.bearing.client.socialsharing.callbacks;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;

/**
 * Result of posting a share (text or photo) to the activity feed: the user is told with a toast,
 * and on success the feed is asked to refresh (local broadcast com.pelnenix.activityFeed.refresh).
 */
public class SocialPostCallback implements HttpClientResultCallback<Object> {

    public static final String ACTION_FEED_REFRESH = "com.pelnenix.activityFeed.refresh";

    /**
     * Chooses between the photo and the text success message for this one post.
     */
    private final boolean hadPhoto;

    public SocialPostCallback(boolean hadPhoto) {
        this.hadPhoto = hadPhoto;
    }

    public boolean hadPhoto() {
        return hadPhoto;
    }

    @Override
    public void didStartRequest() {
    }

    @Override
    public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
        // the photo upload hands every status here, an error status too
        if (statusCode >= 400) {
            // A null error is enough here, since the error path only shows the failure toast.
            didFinishWithError(null);
            return;
        }
        toast(hadPhoto ? R.string.social_post_photo_shared : R.string.social_post_shared);
        // Sent only on success, so a failed post never reloads the feed.
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
                .sendBroadcast(new Intent(ACTION_FEED_REFRESH));
    }

    @Override
    public void didFinishWithError(HubError error) {
        toast(R.string.social_post_failed);
    }

    private static void toast(int messageId) {
        new Handler(Looper.getMainLooper()).post(() ->
                Toast.makeText(ApplicationDelegate.getContext(), messageId, Toast.LENGTH_SHORT).show());
    }
}
