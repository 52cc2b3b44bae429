/*
 * Decides, for a chosen option, whether the user deletes their own post or comment or flags
 * someone else's, and sends the matching request. executeRequest checks login and network and
 * compares the user's ident with the author's. It then hands off to one of four private senders.
 * Each sender attaches a JSON context to its request so that the callback class named in dispatch
 * can find or rebuild the item once the answer arrives. Nothing is kept between calls: every call
 * builds its requests afresh.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation;

import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.model.ShareComment;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpRequest;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Carries out the option of a post or a comment (its options button). The user's own item is
 * deleted (DELETE V3_SHARES_URL/&lt;share oid&gt; for a post, the comment's self link for a comment;
 * the answer reaches RemoveResultCallback). Anyone else's item is flagged as inappropriate, or the
 * user's flag is taken back when there is one: POST to the item's flag link flags, DELETE unflags;
 * the answer reaches FlagResultCallback (posts) or ShareResultCallback (comments), which update the
 * item and tell the screens.
 */
public class ActivityFeedPostOptionsRequestHandler {

    private static final String TAG = ActivityFeedPostOptionsRequestHandler.class.getSimpleName();

    public ActivityFeedPostOptionsRequestHandler() {
    }

    /**
     * The guards run in order, and each one stops with a toast: not logged in, then offline. A
     * null request is ignored without a message.
     */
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
        // Ownership needs a non-empty ident equal to the author's. With an empty ident the branch
        // always flags, even the user's own item.
        String ident = User.getInstance().getIdent();
        if (request.isComment()) {
            ShareComment comment = request.getShareComment();
            if (comment != null && !TextUtils.isEmpty(ident) && ident.equals(comment.getContactIdent())) {
                deleteComment(comment);
            } else {
                // A null comment also lands here, and flagComment turns it into the request-failed
                // toast.
                flagComment(comment);
            }
        } else {
            // The request's own item wins. Only when it has none is the post looked up by the oid.
            FeedItem item = request.getFeedItem() != null ? request.getFeedItem() : FeedItem.findFirstByOid(request.getOid());
            if (item != null && item.getActor() != null && !TextUtils.isEmpty(ident) && ident.equals(item.getActor().getIdent())) {
                deleteFeedItem(item);
            } else {
                flagFeedItem(item);
            }
        }
    }

    private void deleteFeedItem(@NonNull FeedItem item) {
        if (item.getObject() == null || TextUtils.isEmpty(item.getObject().getOid())) {
            toast(R.string.messaging_errors_request_failed);
            return;
        }
        // The DELETE goes to the share, addressed by the object's oid. The context carries the
        // feed item's own oid, which RemoveResultCallback uses to find and mark the stored row.
        JSONObject context = new JSONObject();
        try {
            context.put("oid", item.getOid());
        } catch (JSONException ignored) {
        }
        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_SHARES_URL);
        builder.appendPath(item.getObject().getOid());
        CompassHttpClient.getInstance().delete(builder.toString(), null, context).dispatch(RemoveResultCallback.class);
    }

    private void deleteComment(@NonNull ShareComment comment) {
        // The comment is deleted at its own self link. Without one, no request can be formed.
        String url = comment.getLinks().optString("self", "");
        if (TextUtils.isEmpty(url)) {
            toast(R.string.messaging_errors_request_failed);
            return;
        }
        JSONObject context = new JSONObject();
        try {
            // The whole comment goes into the context under "comment", because
            // RemoveResultCallback rebuilds a ShareComment from it to tell the comment list which
            // one is gone.
            context.put("comment", describe(comment));
        } catch (JSONException ignored) {
        }
        CompassHttpClient.getInstance().delete(url, null, context).dispatch(RemoveResultCallback.class);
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
        // getFlagIncludesYou chooses the verb: true means the user already flagged this post, so
        // send takes the flag back.
        send(item.getObject().getFlagUrl(), item.getFlagIncludesYou(), context, FlagResultCallback.class);
    }

    private void flagComment(@Nullable ShareComment comment) {
        if (comment == null || TextUtils.isEmpty(comment.getFlagUrl())) {
            toast(R.string.messaging_errors_request_failed);
            return;
        }
        // For comments the context is the full description, so the callback gets the whole comment
        // rather than only an oid.
        send(comment.getFlagUrl(), comment.getFlagIncludesYou(), describe(comment), ShareResultCallback.class);
    }

    /** The comment as the API gives it (type, id, attributes, links), which ShareComment reads back. */
    @NonNull
    private static JSONObject describe(@NonNull ShareComment comment) {
        JSONObject context = new JSONObject();
        try {
            context.put("type", comment.getType());
            context.put("id", comment.getID());
            // The attributes are copied by parsing their text into a new object, so setting
            // flag_includes_you below leaves the comment's own attributes untouched.
            JSONObject attributes = comment.getAttributes() != null ? new JSONObject(comment.getAttributes().toString()) : new JSONObject();
            // The current flag state is written in explicitly, so the rebuilt comment carries it
            // even when the attributes lacked it.
            attributes.put("flag_includes_you", comment.getFlagIncludesYou());
            context.put("attributes", attributes);
            if (comment.getLinks() != null) {
                context.put("links", comment.getLinks());
            }
        } catch (JSONException e) {
            CCLogger.warn(TAG, "describe", "Unable to describe comment " + comment.getOid());
        }
        return context;
    }

    private void send(@NonNull String url, boolean unflag, JSONObject context,
                      Class<? extends com.pelnenix.bearing.net.httpclient.HttpDispatch.Callback> callback) {
        // When unflag is true this is a DELETE to the flag link; when false it is a POST with an
        // empty JSON body. Example: a comment the user already flagged (flag_includes_you true)
        // gets a DELETE and the flag-removed toast.
        HttpRequest request = unflag
                ? CompassHttpClient.getInstance().delete(url, null, context)
                : CompassHttpClient.getInstance().post(url, new JSONObject(), context);
        request.retryable(Event.getSelectedEventOid());
        request.dispatch(callback);
        // The toast is shown as soon as the request is dispatched, before any answer arrives.
        toast(unflag ? R.string.activity_feed_flag_removed : R.string.activity_feed_flagged);
    }

    private static void toast(int messageId) {
        Toast.makeText(ApplicationDelegate.getContext(), messageId, Toast.LENGTH_SHORT).show();
    }
}
