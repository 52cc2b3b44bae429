/*
 * Immutable value passed from a post's or comment's options button to
 * ActivityFeedPostOptionsRequestHandler. It holds the oid, a type string and whichever of the
 * comment or the post applies. The handler reads isComment to pick its branch and then the
 * matching getter. For a post the item may be null, and the handler then looks it up by oid.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation;

import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.eventguide.model.ShareComment;
import com.pelnenix.bearing.client.model.FeedItem;

/**
 * An option chosen on a feed post or a comment (its menu): which item (oid), what kind
 * ({@link #TYPE_COMMENT} or {@link #TYPE_FEED_ITEM}) and the item itself.
 */
public class ActivityFeedPostOptionRequest {

    public static final String TYPE_COMMENT = "typeComment";
    public static final String TYPE_FEED_ITEM = "typeFeedItem";

    private final String oid;
    private final String type;
    private final ShareComment shareComment;
    private final FeedItem feedItem;

    public ActivityFeedPostOptionRequest(String oid, String type, @Nullable ShareComment shareComment, @Nullable FeedItem feedItem) {
        this.oid = oid;
        this.type = type;
        this.shareComment = shareComment;
        this.feedItem = feedItem;
    }

    public String getOid() {
        return oid;
    }

    public String getType() {
        return type;
    }

    @Nullable
    public ShareComment getShareComment() {
        return shareComment;
    }

    @Nullable
    public FeedItem getFeedItem() {
        return feedItem;
    }

    /**
     * Any type other than TYPE_COMMENT, null included, counts as a post.
     */
    public boolean isComment() {
        return TYPE_COMMENT.equals(type);
    }
}
