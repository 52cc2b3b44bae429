/*
 * Handles the answer to a delete sent by ActivityFeedPostOptionsRequestHandler.
 * onBackgroundComplete marks a deleted post as removed in the store and keeps it in the item
 * field. onPostExecuteComplete then reads that field to broadcast the change and show a toast. For
 * a comment the field stays null, and the comment is rebuilt from the request context instead. On
 * error only a toast is shown.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation;

import android.widget.Toast;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.model.ShareComment;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.net.httpclient.AsyncDispatchCallback;
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpRequestDetails;
import com.pelnenix.bearing.net.httpclient.JsonHttpResult;

/**
 * Result of deleting the user's own post or comment (ActivityFeedPostOptionsRequestHandler). The
 * request context names the post ({@code "oid"}) or holds the comment ({@code "comment"}): a deleted
 * post is marked removed in feed_items, a deleted comment is announced to the comment list; the user
 * is told either way.
 */
public class RemoveResultCallback extends AsyncDispatchCallback {

    private FeedItem item;

    @Override
    public void onBackgroundComplete(@NonNull HttpRequestDetails details, @NonNull JsonHttpResult result) {
        // A comment's context has no "oid" key, so comment deletes skip the store here.
        if (details.context() == null || !details.context().has("oid")) {
            return;
        }
        item = FeedItem.findFirstByOid(details.context().optString("oid"));
        if (item != null) {
            // The row is marked removed rather than deleted. ActivityFeedModel.loadLocal leaves
            // removed rows out of the shown list.
            item.setRemoved(true);
            item.save();
        }
    }

    @Override
    public void onPostExecuteComplete(@NonNull HttpRequestDetails details, @NonNull JsonHttpResult result) {
        // The "comment" object decides the branch: when present, a comment was deleted, and it is
        // rebuilt into a ShareComment for the comment list.
        if (details.context() != null && details.context().optJSONObject("comment") != null) {
            FlagResultBroadcasts.broadcastShareCommentRemoved(new ShareComment(details.context().optJSONObject("comment")));
            toast(R.string.activity_feed_comment_deleted);
        } else {
            // item is null when the post was not found in the store, and the toast still shows.
            if (item != null) {
                FlagResultBroadcasts.broadcastFeedItemRemoved(item);
            }
            toast(R.string.activity_feed_post_deleted);
        }
    }

    /**
     * A failed delete leaves the store as it was. The user is told in onPostExecuteError.
     */
    @Override
    public void onBackgroundError(@NonNull HttpRequestDetails details, @NonNull ErrorHttpResult result) {
    }

    @Override
    public void onPostExecuteError(@NonNull HttpRequestDetails details, @NonNull ErrorHttpResult result) {
        toast(R.string.activity_feed_delete_failed);
    }

    private static void toast(int messageId) {
        Toast.makeText(ApplicationDelegate.getContext(), messageId, Toast.LENGTH_SHORT).show();
    }
}
