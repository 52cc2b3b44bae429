/*
 * RecyclerView adapter that draws each feed post as a row. setItems replaces the whole list and
 * redraws it. PostViewHolder.bind fills in the author, elapsed time, text, optional picture and
 * like and comment counts. It also wires two actions: the options button builds a post request for
 * ActivityFeedPostOptionsRequestHandler, and a tap on the row goes to the OnPostClickListener.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.ActivityFeedPostOptionRequest;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.ActivityFeedPostOptionsRequestHandler;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.util.date.DateUtility;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the activity feed (list_item_activity_feed): author, time, text, picture, likes,
 * comments; the options button flags the post (deletes the user's own), a tap opens its comments.
 */
class ActivityFeedAdapter extends RecyclerView.Adapter<ActivityFeedAdapter.PostViewHolder> {

    /**
     * Implemented by the screen that owns the adapter, to react to a tap on a whole row.
     */
    interface OnPostClickListener {
        void onPostClicked(FeedItem item);
    }

    private final List<FeedItem> items = new ArrayList<>();
    private final OnPostClickListener listener;

    ActivityFeedAdapter(OnPostClickListener listener) {
        this.listener = listener;
    }

    /**
     * Copies the given list, so later changes to the caller's list don't reach the rows. A null
     * list clears them.
     */
    void setItems(List<FeedItem> newItems) {
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        // The whole list is redrawn every time, with no per-row diff.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public PostViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PostViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_activity_feed, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull PostViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class PostViewHolder extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final TextView name;
        final TextView time;
        final TextView caption;
        final ImageView image;
        final TextView likes;
        final TextView comments;
        final View options;

        PostViewHolder(View view) {
            super(view);
            avatar = view.findViewById(R.id.cc_social_feed_attendee_thumbnail);
            name = view.findViewById(R.id.cc_social_feed_attendee_name);
            time = view.findViewById(R.id.cc_social_feed_time_elapsed);
            caption = view.findViewById(R.id.cc_social_feed_caption);
            image = view.findViewById(R.id.cc_social_feed_image);
            likes = view.findViewById(R.id.cc_social_feed_likes);
            comments = view.findViewById(R.id.cc_social_feed_comments);
            options = view.findViewById(R.id.cc_social_feed_post_options_menu);
        }

        void bind(final FeedItem item) {
            FeedItem.Actor actor = item.getActor();
            name.setText(actor != null ? actor.getDisplayName() : null);
            // The default avatar is set first, so a recycled row never keeps the previous author's
            // picture when this actor has none.
            avatar.setImageResource(R.drawable.default_avatar_round);
            if (actor != null && !TextUtils.isEmpty(actor.getRemoteImage())) {
                ImageLoader.loadImage(avatar, actor.getRemoteImage());
            }
            // A post without a date shows no time.
            time.setText(item.getPublished() == null ? null : DateUtility.getElapsedTimeInSmartFormat(item.getPublished()));

            FeedItem.FeedItemObject object = item.getObject();
            caption.setText(object != null ? object.getContent() : null);
            String picture = object == null ? null : object.getRemoteImage();
            // The picture view is hidden when there is no image URL, so the row collapses.
            if (!TextUtils.isEmpty(picture)) {
                image.setVisibility(View.VISIBLE);
                ImageLoader.loadImage(image, picture);
            } else {
                image.setVisibility(View.GONE);
            }
            // Likes show only when the post has likes data. getQuantityString picks the plural
            // form from the count, so 1 gives the singular and 3 the plural, and the count is also
            // the format argument.
            if (object != null && object.getLikesJson() != null) {
                likes.setVisibility(View.VISIBLE);
                likes.setText(likes.getResources().getQuantityString(R.plurals.activity_feed_likes_count,
                        object.getLikesTotalCount(), object.getLikesTotalCount()));
            } else {
                likes.setVisibility(View.GONE);
            }
            // The count is hidden for posts that can't be commented on, which matches
            // onPostClicked opening nothing for them.
            if (object != null && item.isCommentable()) {
                comments.setVisibility(View.VISIBLE);
                comments.setText(comments.getResources().getQuantityString(R.plurals.activity_feed_comments_count,
                        object.getCommentsTotalCount(), object.getCommentsTotalCount()));
            } else {
                comments.setVisibility(View.GONE);
            }
            // A new handler is built per click, since it holds no state. The post is passed in
            // whole, so the handler needn't look it up by oid.
            options.setOnClickListener(v -> new ActivityFeedPostOptionsRequestHandler().executeRequest(
                    new ActivityFeedPostOptionRequest(item.getOid(), ActivityFeedPostOptionRequest.TYPE_FEED_ITEM, null, item)));
            // The listener may be null, and then taps do nothing.
            itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onPostClicked(item);
                }
            });
        }
    }
}
