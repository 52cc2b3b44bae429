package com.pelnenix.bearing.client.eventguide.activityfeed.presentation;

import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.model.ShareComment;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpRequest;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Carries out the option chosen on a post or a comment: it flags the item as inappropriate, or
 * takes back the user's flag when there is one. POST to the item's flag link flags, DELETE
 * unflags; the answer reaches FlagResultCallback (posts) or ShareResultCallback (comments), which
 * update the item and tell the screens.
 */
public class ActivityFeedPostOptionsRequestHandler {

    private static final String TAG = ActivityFeedPostOptionsRequestHandler.class.getSimpleName();

    public ActivityFeedPostOptionsRequestHandler() {
    }

    public void executeRequest(@Nullable ActivityFeedPostOptionRequest request) {
        if (request == null) {
            return;
        }
        if (!AuthenticationHelper.isAuthenticated()) {
            toast(R.string.activity_feed_login_to_flag);
            return;
        }
        if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
            toast(R.string.messaging_errors_device_offline);
            return;
        }
        if (request.isComment()) {
            flagComment(request.getShareComment());
        } else {
            FeedItem item = request.getFeedItem() != null ? request.getFeedItem() : FeedItem.findFirstByOid(request.getOid());
            flagFeedItem(item);
        }
    }

    private void flagFeedItem(@Nullable FeedItem item) {
        if (item == null || item.getObject() == null || TextUtils.isEmpty(item.getObject().getFlagUrl())) {
            toast(R.string.messaging_errors_request_failed);
            return;
        }
        JSONObject context = new JSONObject();
        try {
            context.put("oid", item.getOid());
        } catch (JSONException ignored) {
        }
        send(item.getObject().getFlagUrl(), item.getFlagIncludesYou(), context, FlagResultCallback.class);
    }

    private void flagComment(@Nullable ShareComment comment) {
        if (comment == null || TextUtils.isEmpty(comment.getFlagUrl())) {
            toast(R.string.messaging_errors_request_failed);
            return;
        }
        JSONObject context = new JSONObject();
        try {
            context.put("type", comment.getType());
            context.put("id", comment.getID());
            JSONObject attributes = comment.getAttributes() != null ? new JSONObject(comment.getAttributes().toString()) : new JSONObject();
            attributes.put("flag_includes_you", comment.getFlagIncludesYou());
            context.put("attributes", attributes);
            if (comment.getLinks() != null) {
                context.put("links", comment.getLinks());
            }
        } catch (JSONException e) {
            CCLogger.warn(TAG, "flagComment", "Unable to describe comment " + comment.getOid());
        }
        send(comment.getFlagUrl(), comment.getFlagIncludesYou(), context, ShareResultCallback.class);
    }

    private void send(@NonNull String url, boolean unflag, JSONObject context,
                      Class<? extends com.pelnenix.bearing.net.httpclient.HttpDispatch.Callback> callback) {
        HttpRequest request = unflag
                ? CompassHttpClient.getInstance().delete(url, null, context)
                : CompassHttpClient.getInstance().post(url, new JSONObject(), context);
        request.retryable(Event.getSelectedEventOid());
        request.dispatch(callback);
        toast(unflag ? R.string.activity_feed_flag_removed : R.string.activity_feed_flagged);
    }

    private static void toast(int messageId) {
        Toast.makeText(ApplicationDelegate.getContext(), messageId, Toast.LENGTH_SHORT).show();
    }
}
