/*
 * Local in-app broadcasts that tell open feed and comment screens a post or comment was flagged,
 * unflagged or deleted. Result callbacks call the four senders after an answer arrives.
 * ActivityFeedFragment and CommentListActivity register for these actions and read the item back
 * through the extra keys. JvmName lets Java call the functions as static methods of
 * FlagResultBroadcasts.
 */
@file:JvmName("FlagResultBroadcasts")

package com.pelnenix.bearing.client.eventguide.activityfeed.presentation

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.eventguide.model.ShareComment
import com.pelnenix.bearing.client.model.FeedItem

/** Local broadcast sent when a feed post's flag changed; extra [EXTRA_FEED_ITEM] is the post. */
const val ACTION_FEED_ITEM_FLAGGED = "com.pelnenix.activityFeed.feedItemFlagged"

/** Local broadcast sent when a comment's flag changed; extra [EXTRA_SHARE_COMMENT] is the comment. */
const val ACTION_SHARE_COMMENT_FLAGGED = "com.pelnenix.activityFeed.shareCommentFlagged"

/**
 * These extra keys are shared by senders and receivers. CommentListActivity reads
 * EXTRA_SHARE_COMMENT with getParcelableExtra, so the comment travels as a Parcelable.
 */
const val EXTRA_FEED_ITEM = "feed_item"
const val EXTRA_SHARE_COMMENT = "share_comment"

/**
 * Tells the open feed screens that a post was flagged or unflagged, so they redraw it.
 */
fun broadcastFeedItemForFlagResult(item: FeedItem) {
    val intent = Intent(ACTION_FEED_ITEM_FLAGGED).putExtra(EXTRA_FEED_ITEM, item)
    // LocalBroadcastManager delivers only to receivers in this process that are registered at that
    // moment, so a screen that is stopped when the broadcast is sent misses it.
    LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent)
}

/**
 * Tells the open comment list that a comment was flagged or unflagged.
 */
fun broadcastShareCommentForFlagResult(comment: ShareComment) {
    val intent = Intent(ACTION_SHARE_COMMENT_FLAGGED).putExtra(EXTRA_SHARE_COMMENT, comment)
    LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent)
}

/** Local broadcast sent when the user's own post was deleted; extra [EXTRA_FEED_ITEM] is the post. */
const val ACTION_FEED_ITEM_REMOVED = "com.pelnenix.activityFeed.feedItemRemoved"

/** Local broadcast sent when the user's own comment was deleted; extra [EXTRA_SHARE_COMMENT] is the comment. */
const val ACTION_SHARE_COMMENT_REMOVED = "com.pelnenix.activityFeed.shareCommentRemoved"

/** Tells the open feed screens that a post is gone. */
fun broadcastFeedItemRemoved(item: FeedItem) {
    val intent = Intent(ACTION_FEED_ITEM_REMOVED).putExtra(EXTRA_FEED_ITEM, item)
    LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent)
}

/** Tells the open comment list that a comment is gone. */
fun broadcastShareCommentRemoved(comment: ShareComment) {
    val intent = Intent(ACTION_SHARE_COMMENT_REMOVED).putExtra(EXTRA_SHARE_COMMENT, comment)
    LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent)
}
