/*
 * Fills one comment card view from a ShareComment: author name and avatar, time elapsed since
 * creation, body text, and a post-options button. The constructor only stores the activity, view
 * and comment. bindWidgets must run next, because it looks up the widgets that the setters write
 * to and attaches the click handlers. The activity is held weakly, so avatar loading and attendee
 * navigation check for it and do nothing once it is gone.
 */
package com.pelnenix.bearing.client.socialsharing.views;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.ActivityFeedPostOptionRequest;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.ActivityFeedPostOptionsRequestHandler;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views.CommentListActivity;
import com.pelnenix.bearing.client.eventguide.model.ShareComment;
import com.pelnenix.bearing.client.navigation.access.NavigationHelper;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.util.date.DateUtility;

import java.lang.ref.WeakReference;
import java.util.Date;

/**
 * Inner implementation of Shared Item's Comment
 */
public class ShareCommentViewHolder {
    private final View view;
    /**
     * Weak, so this holder does not keep a closed activity alive; getActivity can return null.
     */
    private final WeakReference<FragmentActivity> activity;
    public TextView attendeeName;
    public ImageView attendeeAvatar;
    public TextView elapsedTime;
    public TextView postText;
    public ImageView postOptionsMenu;
    public ShareComment shareComment;


    public ShareCommentViewHolder(FragmentActivity activity, View view, ShareComment shareComment) {
        this.activity = new WeakReference<>(activity);
        this.view = view;
        this.shareComment = shareComment;
    }

    public void bindWidgets() {
        View view = getView();
        LinearLayout bottomLayout = (LinearLayout) view.findViewById(R.id.cc_social_feed_bottom_card);

        attendeeName = (TextView) view.findViewById(R.id.cc_social_feed_attendee_name);
        attendeeAvatar = (ImageView) view.findViewById(R.id.cc_social_feed_attendee_thumbnail);
        elapsedTime = (TextView) view.findViewById(R.id.cc_social_feed_time_elapsed);
        postText = (TextView) view.findViewById(R.id.cc_social_feed_caption);

        attendeeName.setVisibility(View.VISIBLE);
        attendeeAvatar.setVisibility(View.VISIBLE);
        elapsedTime.setVisibility(View.VISIBLE);
        postText.setVisibility(View.VISIBLE);

        postOptionsMenu = (ImageView) view.findViewById(R.id.cc_social_feed_post_options_menu);
        // Relies on postOptionsMenu having been looked up on the line above.
        loadPostOptionsMenu();

        setAttendeeName(shareComment.getContactName());
        setAttendeeAvatar(shareComment.getContactAvatar());

        bindAttendeeClick(attendeeAvatar);
        bindAttendeeClick(attendeeName);

        // The creation time arrives as a string and is parsed into a Date before being shown as
        // elapsed time.
        setElapsedTime(DateUtility.stringToDate(shareComment.getCreatedAt()));
        setPostText(shareComment.getBody());
    }

    private void loadPostOptionsMenu() {
        postOptionsMenu.setVisibility(View.VISIBLE);
        // The listener reads the shareComment field at click time, so a comment set later through
        // setShareComment is the one acted on. The request is tagged "typeComment" and carries the
        // comment's oid.
        postOptionsMenu.setOnClickListener(view -> {
                    ActivityFeedPostOptionRequest request = new ActivityFeedPostOptionRequest(shareComment.getOid(),
                            "typeComment", shareComment, null);
                    ActivityFeedPostOptionsRequestHandler handler = new ActivityFeedPostOptionsRequestHandler();
                    handler.executeRequest(request);
                }
        );
    }


    private void bindAttendeeClick(final View attendee) {
        attendee.setEnabled(true);
        attendee.setOnClickListener(v -> navigateToAttendee(shareComment, getActivity()));
    }

    public FragmentActivity getActivity() {
        return activity.get();
    }

    public View getView() {
        return view;
    }

    public void setAttendeeName(String attendeeName) {
        this.attendeeName.setText(attendeeName);
    }

    public void setAttendeeAvatar(String imageId) {
        // Skips loading when the activity is gone or finishing, leaving the avatar as it was.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        // Signed-in users get the remote image, loaded without the memory cache and with the
        // fetched source data cached on disk. Everyone else sees the default round avatar.
        if (AuthenticationHelper.isAuthenticated()) {
            ImageLoader.loadImage(this.attendeeAvatar, imageId, new ImageLoader.Options() {
                {
                    skipMemoryCache = true;
                    diskCacheStrategy = DiskCacheStrategy.DATA;
                }
            });
        } else {
            this.attendeeAvatar.setImageResource(R.drawable.default_avatar_round);
        }
    }

    public void setElapsedTime(Date createdAt) {
        elapsedTime.setText(DateUtility.getElapsedTimeInSmartFormat(createdAt));
    }

    public void setPostText(String text) {
        postText.setText(text);
    }

    /**
     * Affects only what the click handlers use; the shown texts change only if bindWidgets or the
     * setters run again.
     */
    public void setShareComment(ShareComment shareComment) {
        this.shareComment = shareComment;
    }

    private void navigateToAttendee(ShareComment sharedComment, FragmentActivity activity) {
        if (sharedComment == null) {
            return;
        }

        // Navigation happens only inside CommentListActivity. In any other host, or after the
        // activity is released (null is never an instance), a tap does nothing.
        if (activity instanceof CommentListActivity) {
            NavigationHelper.navigateToAttendee(sharedComment.getContactIdent(), activity);
        }
    }
}
