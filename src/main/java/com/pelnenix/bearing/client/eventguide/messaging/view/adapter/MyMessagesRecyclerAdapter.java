/*
 * Shows inbox conversations in a RecyclerView, one card per InboxItem, and opens the send-message
 * screen for a conversation when its card is tapped. swapData and setData replace the whole list
 * and redraw it, and null data gives an empty list. Each ItemViewHolder fills avatar, header,
 * preview text and timestamp from its item in bindView and keeps that item's Message so onClick
 * can pass the other participants' oids to the view model.
 */
package com.pelnenix.bearing.client.eventguide.messaging.view.adapter;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.messaging.model.InboxItem;
import com.pelnenix.bearing.client.eventguide.messaging.model.MyMessagesDataModel;
import com.pelnenix.bearing.client.eventguide.messaging.model.Message;
import com.pelnenix.bearing.client.eventguide.messaging.util.InboxTimestampFormatter;
import com.pelnenix.bearing.client.eventguide.messaging.viewmodel.MyMessagesViewModel;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.util.CCLogger;
import com.pelnenix.view.RoundedLoadableImageView;

import java.util.List;

import org.json.JSONException;

public class MyMessagesRecyclerAdapter extends RecyclerView.Adapter<MyMessagesRecyclerAdapter.ItemViewHolder> {
    private static final String TAG = MyMessagesRecyclerAdapter.class.getSimpleName();

    private List<InboxItem> data;
    private MyMessagesViewModel viewModel;

    public MyMessagesRecyclerAdapter(MyMessagesViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public MyMessagesRecyclerAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_inbox_card, parent, false);

        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        // data is non-null here, because getItemCount reports zero rows while it is null.
        final InboxItem inboxItem = data.get(position);

        holder.bindView(inboxItem);
    }

    @Override
    public int getItemCount() {
        return data != null ? data.size() : 0;
    }

    public void swapData(List<InboxItem> data) {
        // The list is stored by reference and every row is rebound.
        this.data = data;
        this.notifyDataSetChanged();
    }

    /**
     * Shows the conversations of the inbox data model, newest first.
     */
    public void setData(MyMessagesDataModel model) {
        // A null model clears the list.
        swapData(model == null ? null : model.getInboxItems());
    }

    class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        RoundedLoadableImageView avatarView;
        TextView attendeeView;
        TextView dateView;
        TextView messageContentView;

        /**
         * The message last assigned in bindView, read by onClick.
         */
        Message message;

        ItemViewHolder(View view) {
            super(view);

            avatarView = (RoundedLoadableImageView) view.findViewById(R.id.list_item_async_image);
            attendeeView = (TextView) view.findViewById(R.id.messaging_author);
            messageContentView = (TextView) view.findViewById(R.id.message_content);
            dateView = (TextView) view.findViewById(R.id.message_date);

            // The whole card is the click target.
            view.setOnClickListener(this);
        }

        /**
         * Avatar and header follow the attendee count: one attendee gets their image and full
         * name, several get the default avatar and a comma-separated list of first names, and a
         * null or empty list leaves both as they were.
         */
        void bindView(@NonNull InboxItem inboxItem) {
            List<Attendee> attendees = inboxItem.getAttendees();

            // Set avatar
            if (attendees != null && attendees.size() == 1) {
                final String urlString = attendees.get(0) != null ? attendees.get(0).getAvatarUrl() : null;
                // loadImage reports whether it set the image; when it did not, the default avatar
                // is set directly.
                final boolean isSet = ImageLoader.loadImage(avatarView, urlString, new ImageLoader.Options() {
                    {
                        this.fitCenter = true;
                        this.dontAnimate = true;
                        this.placeHolderId = R.drawable.default_avatar_round;
                    }
                });

                if (!isSet) {
                    avatarView.setImageResource(R.drawable.default_avatar_round);
                }
            } else if (attendees != null && !attendees.isEmpty()) {
                avatarView.setImageResource(R.drawable.default_avatar_round);
            }

            // Set header
            if (attendees != null && attendees.size() == 1) {
                String attendeeName = attendees.get(0) != null ? attendees.get(0).fullNameWithSuffix() : null;

                if (!TextUtils.isEmpty(attendeeName)) {
                    attendeeView.setText(attendeeName);
                } else {
                    attendeeView.setText(ApplicationDelegate.getContext().getString(R.string.messaging_errors_name_unavailable));
                }
            } else if (attendees != null && !attendees.isEmpty()) {
                StringBuilder headerTextBuilder = new StringBuilder();

                // Example: attendees Ana, one with no first name, and a null entry build "Ana, "
                // plus the name-unavailable string and ", ", and the trailing separator is
                // stripped afterwards.
                for (Attendee attendee : attendees) {
                    if (attendee == null) {
                        continue;
                    }

                    if (attendee.getFirstName() != null) {
                        headerTextBuilder.append(attendee.getFirstName() + ", ");
                    } else {
                        headerTextBuilder.append(ApplicationDelegate.getContext().getString(R.string.messaging_errors_name_unavailable) + ", ");
                    }
                }

                // If every attendee is null nothing was appended, so there is nothing to strip.
                if (headerTextBuilder.length() >= 2) {
                    headerTextBuilder.setLength(headerTextBuilder.length() - 2); // Strip trailing ", "
                }

                attendeeView.setText(headerTextBuilder.toString());
            }

            try {
                message = inboxItem.getMessage();
                // Unread messages get a bold date and header and the new-message colour; read ones
                // are set back to normal, since the card may be recycled from an unread one.
                if (message.isRead()) {
                    dateView.setTypeface(null, Typeface.NORMAL);
                    attendeeView.setTypeface(null, Typeface.NORMAL);
                    messageContentView.setTextColor(ContextCompat.getColor(messageContentView.getContext(), R.color.cc_inbox_message_text_old));
                } else {
                    dateView.setTypeface(null, Typeface.BOLD);
                    attendeeView.setTypeface(null, Typeface.BOLD);
                    messageContentView.setTextColor(ContextCompat.getColor(messageContentView.getContext(), R.color.cc_inbox_message_text_new));
                }
                messageContentView.setText(message.getText());

                InboxTimestampFormatter inboxTimestampFormatter = new InboxTimestampFormatter(ApplicationDelegate.getContext());
                String formattedTimestamp = inboxTimestampFormatter.timestampForTime(message.getSendDate());
                dateView.setText(formattedTimestamp);
            } catch (JSONException e) {
                // On a JSON failure the preview and date are blanked and the error is logged.
                messageContentView.setText("");
                dateView.setText("");
                CCLogger.error(TAG, "bindView", "Unable to bind view.", e);
            }
        }

        @Override
        public void onClick(View view) {
            // If the card was never bound successfully, message is null here and nothing opens.
            if (message == null) {
                return;
            }
            // The current user's oid is passed to getOtherOids; nothing opens when the result is
            // null or empty.
            List<String> otherOids = message.getOtherOids(User.getInstance().getOid());
            
            if (otherOids != null && !otherOids.isEmpty()) {
                viewModel.openSendMessageFragment(otherOids);
            }
        }
    }
}
