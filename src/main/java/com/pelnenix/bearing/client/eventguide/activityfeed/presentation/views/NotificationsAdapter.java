/*
 * Binds rows of a notification cursor to list items that show the message, a relative timestamp,
 * an unread marker and an action icon. A row with a non-empty URL is clickable, and one shared
 * listener reads that URL from the view tag to open it either as a web link or as an in-app link.
 * Each row's padding depends on the read state of its neighbors, so binding moves the cursor to
 * the adjacent rows. The owner supplies data through swapCursor, and a null cursor means an empty
 * list.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Notification;
import com.pelnenix.bearing.client.model.SyncDateHelper;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.navigation.access.NullIntentException;
import com.pelnenix.util.date.DateFormatterConstants;
import com.pelnenix.util.date.DateUtility;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * List Adapter to hold {@link com.pelnenix.bearing.client.model.Notification} items.
 */
public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.ViewHolder> {
    /**
     * The cursor's position is shared: onBindViewHolder and adjustRowPadding both move it, so
     * every column of the current row must be read before adjustRowPadding runs.
     */
    private Cursor cursor;
    /**
     * padding is the large gap used at list edges and between read and unread groups; paddingHalf
     * is the normal gap.
     */
    private int padding = ApplicationDelegate.getContext().getResources().getDimensionPixelSize(R.dimen.notifications_list_item_padding);
    private int paddingHalf = ApplicationDelegate.getContext().getResources().getDimensionPixelSize(R.dimen.notifications_list_item_padding_half);

    private View.OnClickListener onClickListener;

    public NotificationsAdapter(Cursor cursor) {
        this.cursor = cursor;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notifications_list_item, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public synchronized void onBindViewHolder(ViewHolder viewHolder, int position) {
        cursor.moveToPosition(position);

        Notification.NotificationState notificationState = Notification.NotificationState.fromString(cursor.getString(cursor.getColumnIndex("notification_state")));
        // Only UNREAD is marked; READ and any other state are drawn as read.
        final boolean isMarked = notificationState == Notification.NotificationState.UNREAD;
        final String url = cursor.getString(cursor.getColumnIndex("nx_url"));
        final boolean hasAction = !TextUtils.isEmpty(url);

        // Mark unread notification and make it bold font
        if (isMarked) {
            viewHolder.itemView.setBackgroundResource(android.R.color.white);
            viewHolder.unreadIcon.setVisibility(View.VISIBLE);
            viewHolder.notificationContent.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            // The read branch resets every attribute because a recycled view may still carry an
            // unread row's styling.
            viewHolder.itemView.setBackground(null);
            viewHolder.unreadIcon.setVisibility(View.INVISIBLE);
            viewHolder.notificationContent.setTypeface(Typeface.DEFAULT);
        }

        // The action icon is hidden for rows whose URL is null or empty.
        viewHolder.actionIcon.setVisibility(hasAction ? View.VISIBLE : View.INVISIBLE);

        // Make the entire view clickable but only set the listener if there is a URL to launch
        viewHolder.contentContainer.setClickable(hasAction);

        if (hasAction) {
            viewHolder.contentContainer.setOnClickListener(getOnClickListener());
        }

        // URL is used by click listener
        viewHolder.contentContainer.setTag(url);

        viewHolder.notificationContent.setText(cursor.getString(cursor.getColumnIndex("message")));
        viewHolder.timestamps.setText(getTimestampText(cursor.getString(cursor.getColumnIndex("published_at"))));

        adjustRowPadding(viewHolder.contentContainer, position, isMarked);
    }

    /**
     * Created lazily once and shared by all rows; it tells rows apart by the URL each row stores
     * in its view tag.
     */
    public View.OnClickListener getOnClickListener() {
        if (onClickListener == null) {
            onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Object tag = view.getTag();

                    // A row with a null URL stores a null tag, and the click does nothing.
                    if (tag instanceof String) {
                        final String url = (String) tag;
                        final Context context = view.getContext();
                        final IntentBuilder intentBuilder = new IntentBuilder();

                        // http and https URLs go through buildIntentFromUrl; anything else is
                        // treated as an in-app link. A NullIntentException or an
                        // ActivityNotFoundException from the matching branch is swallowed and no
                        // screen opens.
                        if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) {
                            try {
                                context.startActivity(intentBuilder.buildIntentFromUrl(context, url));
                            } catch (NullIntentException ignored) {
                            }
                        } else {
                            try {
                                context.startActivity(intentBuilder.buildBaseActivityIntentFromNxUrl(view.getContext(), url));
                            } catch (ActivityNotFoundException ignored) {
                            }
                        }
                    }
                }
            };
        }

        return onClickListener;
    }

    /**
     * Decides what the top and bottom padding should be for the current row.  Simply amounts to spacing out all unread
     * messages by the padding and putting a divider between the each read/unread group.
     */
    private void adjustRowPadding(@NonNull View itemView, int position, boolean isMarked) {
        // UNKNOWN stands for a missing neighbor at either end of the list, and it never matches
        // the unread or read checks below.
        Notification.NotificationState previousNotificationState = Notification.NotificationState.UNKNOWN;
        Notification.NotificationState nextNotificationState = Notification.NotificationState.UNKNOWN;
        int top = paddingHalf;

        if (position - 1 >= 0) {
            cursor.moveToPosition(position - 1);
            previousNotificationState = Notification.NotificationState.fromString(
                    cursor.getString(cursor.getColumnIndex("notification_state")));
        }

        if (position + 1 < cursor.getCount()) {
            cursor.moveToPosition(position + 1);
            nextNotificationState = Notification.NotificationState.fromString(
                    cursor.getString(cursor.getColumnIndex("notification_state")));
        }

        // if on top of list or transitioning from an unread item to a read one, add big padding
        if (position == 0 || (!isMarked && previousNotificationState == Notification.NotificationState.UNREAD)) {
            top = padding;
        }

        // if on bottom of list or transitioning from an unread item to a read one, add big padding
        int bottom = (position == cursor.getCount() - 1 || (isMarked && nextNotificationState == Notification.NotificationState.READ))
                ? padding : paddingHalf;

        // Example for rows [UNREAD, UNREAD, READ]: row 0 gets a full top as the first row, row 1
        // gets a full bottom because the next row is READ, and row 2 gets a full top after an
        // UNREAD row and a full bottom as the last row.
        itemView.setPadding(0, top, 0, bottom);
    }

    @Override
    public int getItemCount() {
        // A null cursor counts as an empty list.
        return null != cursor ? cursor.getCount() : 0;
    }

    /**
     * Replaces the cursor and rebinds all rows; passing null empties the list.
     */
    public void swapCursor(Cursor cursor) {
        this.cursor = cursor;
        this.notifyDataSetChanged();
    }

    /**
     * Caches the row's subviews once per inflated item so binding does not look them up again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        // Marks unread notifications
        View unreadIcon;
        TextView notificationContent;
        View actionIcon;
        TextView timestamps;
        View contentContainer;

        public ViewHolder(View itemView) {
            super(itemView);
            unreadIcon = itemView.findViewById(R.id.notification_unread_icon);
            notificationContent = itemView.findViewById(R.id.notification_content);
            actionIcon = itemView.findViewById(R.id.notification_action_icon);
            timestamps = itemView.findViewById(R.id.notification_timestamps);
            contentContainer = itemView.findViewById(R.id.content);
        }
    }

    /**
     * Example: 30 s gives the few-seconds text, 90 s gives 1 minute, 7200 s gives 2 hours, and a
     * day or more gives a date such as "Mon, 05 Feb" in the default locale. Returns null when
     * resources are unavailable.
     */
    protected String getTimestampText(String pubDate) {

        String timestampText;
        Resources resources = ApplicationDelegate.getContext().getResources();
        if (resources == null) {
            return null;
        }

        // published_at is parsed as UTC before the elapsed time is measured.
        Date notificationDate = SyncDateHelper.getDate(pubDate, DateFormatterConstants.UTC_TZ);
        long elapsedSeconds = DateUtility.getElapsedTimeInSecondsSinceCreation(notificationDate);
        if (elapsedSeconds < 60) {
            timestampText = resources.getString(R.string.notification_timestamps_few_seconds);
        } else if (elapsedSeconds < 60 * 60) {
            int numMinutes = (int) (elapsedSeconds / 60);
            timestampText = resources.getQuantityString(R.plurals.notification_timestamps_minute, numMinutes, numMinutes);
        } else if (elapsedSeconds < 24 * 60 * 60) {
            int numHours = (int) (elapsedSeconds / 3600);
            timestampText = resources.getQuantityString(R.plurals.notification_timestamps_hour, numHours, numHours);
        } else {
            DateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM", Locale.getDefault());
            timestampText = dateFormat.format(notificationDate);
        }

        return timestampText;
    }
}
