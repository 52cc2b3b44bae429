/*
 * Holds the values a comment screen uses: the feed item, its oid, the table name and the URL for
 * creating a comment. They come either from a FeedItem, with table feed_items, no create URL and
 * the oid taken from the item's object, or from the extras of an Intent, and no setter changes
 * them afterwards.
 */
package com.pelnenix.bearing.client.eventguide.model;

import android.content.Intent;

import com.pelnenix.bearing.client.model.FeedItem;

public class CommentValuesModel {

    private String commentCreateUrl;
    private String feedItemOid;
    private String tableName;
    private FeedItem feedItem;

    public CommentValuesModel(FeedItem feedItem) {
        this.tableName = "feed_items";
        this.feedItem = feedItem;
        this.commentCreateUrl = null;
        FeedItem.FeedItemObject object = feedItem.getObject();
        // If the item has no object, the oid stays null.
        if (object != null) {
            this.feedItemOid = object.getOid();
        }
    }

    public CommentValuesModel(Intent intent){
        this.feedItemOid = intent.getStringExtra("feed_item_oid");
        this.tableName = intent.getStringExtra("table_name");
        this.commentCreateUrl = intent.getStringExtra("comment_create_url");
        intent.getStringExtra("transition_name");
        intent.getStringExtra("transition_avatar");
        intent.getStringExtra("transition_time");
        this.feedItem = intent.getParcelableExtra("feed_item");
    }

    public String getCommentCreateUrl() {
        return commentCreateUrl;
    }

    public String getFeedItemOid() {
        return feedItemOid;
    }

    public String getTableName() {
        return tableName;
    }

    public FeedItem getFeedItem() {
        return feedItem;
    }
}
