/*
 * Feeds a list view with chat messages from a MessagingModel, choosing one of two row layouts for
 * each item from its message type value. getView reuses a recycled row only when its holder's view
 * type matches, otherwise it inflates the sender or receiver layout and binds a new holder, then
 * loadView fills the text and timestamp. loadView looks at the item one position earlier to decide
 * whether the timestamp shows, and configureSenderViewHolder uses that same item plus the
 * attendeeInfo map, keyed by sender oid, for the avatar and name. Until setModel is called the
 * list reports zero rows.
 */
package com.pelnenix.bearing.client.eventguide.messaging.view.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.messaging.model.Message;
import com.pelnenix.bearing.client.eventguide.messaging.model.MessagingModel;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.GlideApp;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.date.DateUtility;
import com.pelnenix.view.RoundedLoadableImageView;
import com.pelnenix.view.StyledTextView;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**A Adapter for a message view. Could be used, as generic as it is, for any view that handles
 * a list of messages (individual and group inbox, for example).
 */

public class MessagingAdapter extends ADataSourceAdapter {
    
    private static final String TAG = MessagingAdapter.class.getSimpleName();
    /**
     * RECEIVER takes the SENT type value and SENDER the RECEIVED one, so messages of RECEIVED type
     * use the sender layout with avatar and name.
     */
    private static final int RECEIVER = Message.Type.SENT.getVal();
    private static final int SENDER = Message.Type.RECEIVED.getVal();

    private final LayoutInflater inflater;
    private MessagingModel model;
    /**
     * Held weakly so the adapter does not keep the context alive; every use below checks for null
     * and skips its context work when the context has been collected.
     */
    private final WeakReference<Context> contextRef;
    /**
     * Attendee bundles keyed by sender oid, read for the keys attendee_avatar_image_url and
     * attendee_full_name; the map passed in is stored as given.
     */
    private final Map<String, Bundle> attendeeInfo;

    public MessagingAdapter(final Context context, final Map<String, Bundle> attendeeInfo) {
        this.inflater = LayoutInflater.from(context);
        this.contextRef = new WeakReference<>(context);
        this.attendeeInfo = attendeeInfo;
    }

    public void setModel(final MessagingModel model) {
        // Replacing the model and notifying makes the list re-query count, items and types;
        // passing null empties the list.
        this.model = model;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.model == null ? 0 : this.model.getCount();
    }

    @Override
    public Object getItem(final int position) {
        return this.model == null ? null : this.model.getItem(position);
    }

    @Override
    public int getViewTypeCount() {
        return super.getViewTypeCount() + 1;
    }
    
    @Override
    public int getItemViewType(final int position) {
        // With no model the item is null and falls back to SENDER so a layout can still be chosen;
        // the cast assumes every model item is a Message.
        final Message msg = (Message) this.getItem(position);
        int viewType;
        if (msg != null) {
            viewType = msg.getType().getVal();
        } else {
            viewType = SENDER;
        }

        return viewType;
    }

    @Override
    public long getItemId(final int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }
  
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final int type = this.getItemViewType(position);
        MessageViewHolder holder;
        View view;

        // The tag is always a MessageViewHolder, set when the row is inflated below.
        if (convertView != null && ((MessageViewHolder) convertView.getTag()).getViewType() == type) {
            // Because we override getViewTypeCount and getItemViewType, as long as
            // the types of the returned view is the same, we can reuse this view instead
            // of re-creating an instance of it.
            view = convertView;
            holder = (MessageViewHolder) convertView.getTag();
        } else {
            // Any type other than SENDER, RECEIVER included, gets the receiver layout and holder.
            if (type == SENDER) {
                view = this.inflater.inflate(R.layout.list_item_message_sender, parent, false);
                holder = new SenderViewHolder();
            } else {
                view = this.inflater.inflate(R.layout.list_item_message_receiver, parent, false);
                holder = new ReceiverViewHolder();
            }

            // bind must run before the tag is set and before loadView, since loadView reads the
            // views the holder looks up here.
            holder.bind(view);
            view.setTag(holder);
        }

        final Object item = this.getItem(position);

        // With no model the inflated row is returned unfilled.
        if (!(item instanceof Message)) {
            return view;
        }
        
        final Message msg = (Message) item;
        this.loadView(holder, msg, position);
        return view;
    }

    /**
     * Fills a bound holder for the message at currentPosition, comparing it with the item just
     * above it. A JSONException from the message or sender lookup is logged and blanks both texts,
     * leaving visibility as it was last set.
     */
    private void loadView(final MessageViewHolder holder, final Message currentMessage, final int currentPosition) {
        if (holder == null || currentMessage == null) {
            CCLogger.log(TAG, "loadView", "Unable to load view, holder = " + holder + ", message = " + currentMessage);
            return;
        }

        Message previousMessage = null;

        try {
            // Position 0 has no item above it, so its timestamp always shows.
            if (currentPosition > 0) {
                final Object item = this.getItem(currentPosition - 1);
                previousMessage = item instanceof Message ? (Message) item : null;
            }

            holder.messageText.setText(currentMessage.getText());
            holder.messageText.setTextIsSelectable(true);
            final long sendDate = currentMessage.getSendDate();
            final Date date = new Date(sendDate);
            final String formattedDate = DateUtility.MESSAGE_DATE_FORMATTER.format(date);
            holder.timestampText.setText(formattedDate);

            // Example: the item above sent at 10:00 and this one at 10:29 gives 1,740,000 ms,
            // under the 1,800,000 ms limit, so the timestamp is hidden; exactly 30 minutes apart,
            // or no item above, shows it.
            if (previousMessage != null && (sendDate - previousMessage.getSendDate()) < TimeUnit.MINUTES.toMillis(30)) {
                // If the messages are close enough (less than thirty minutes apart),
                // we don't show the timestamp.
                holder.timestampText.setVisibility(View.GONE);
            } else {
                holder.timestampText.setVisibility(View.VISIBLE);
            }

            // Only holders built for the sender layout have avatar and name views to fill.
            if (holder instanceof SenderViewHolder) {
                this.configureSenderViewHolder((SenderViewHolder) holder, currentMessage, previousMessage, currentPosition);
            }

        } catch (JSONException e) {
            CCLogger.error(TAG, "loadView", "", e);
            holder.messageText.setText("");
            holder.timestampText.setText("");
        }
    }

    /**
     * Sets the avatar and name for a sender-layout row from attendeeInfo. The name shows only when
     * the GROUP_MESSAGING feature is enabled, and is hidden when the item above is also of SENDER
     * type with the same sender oid.
     */
    private void configureSenderViewHolder(final SenderViewHolder holder, final Message currentMessage, final Message previousMessage, final int currentPosition)
            throws JSONException {
        final String senderOid = currentMessage.getSenderOid();
        // An unknown sender gets the default avatar and no name.
        final Bundle sender = this.attendeeInfo.get(senderOid);

        if (sender == null) {
            final Context context = this.contextRef.get();
            if (context != null) {
                // Clearing the Glide request keeps an earlier image load for this recycled view
                // from replacing the default avatar.
                GlideApp.with(context).clear(holder.avatar);
                holder.avatar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.default_avatar_round));
            }
            holder.senderName.setVisibility(View.GONE);
            return;
        }

        final String url = sender.getString("attendee_avatar_image_url");

        if (url != null) {
            ImageLoader.loadImage(holder.avatar, url);
        }

        if (Event.isFeatureEnabled(Event.Feature.GROUP_MESSAGING)) {
            String senderName = sender.getString("attendee_full_name");
            // A missing full name falls back to the name-unavailable string; if the context is
            // gone the name is set to null.
            if (senderName == null) {
                final Context context = this.contextRef.get();
                if (context != null) {
                    senderName = context.getString(R.string.messaging_errors_name_unavailable);
                }
            }
            holder.senderName.setText(senderName);

            if (previousMessage != null) {
                final String prevSenderOid = previousMessage.getSenderOid();
                // Checking the view type as well as the oid keeps the name visible when the item
                // above is of another type.
                if (this.getItemViewType(currentPosition - 1) == SENDER && prevSenderOid.equals(senderOid)) {
                    // If the previous received message came from the same sender,
                    // do not display the name again.
                    holder.senderName.setVisibility(View.GONE);

                } else {
                    holder.senderName.setVisibility(View.VISIBLE);
                }
            }

        } else {
            holder.senderName.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isEmpty() {
        // Empty both before setModel and when the model holds no messages.
        return this.model == null || this.model.getCount() == 0;
    }

    /**
     * Base holder tagged with its view type so getView can tell whether a recycled row matches;
     * large and small are padding sizes in pixels, resolved once when the holder is built.
     */
    abstract class MessageViewHolder {
        StyledTextView messageText;
        StyledTextView timestampText;
        int viewType;
        int large;
        int small;

        MessageViewHolder(final int viewType) {
            this.viewType = viewType;
            this.large = this.convertDpToPixels(R.dimen.padding_message_large);
            this.small = this.convertDpToPixels(R.dimen.padding_message_small);
        }

        void bind(final View view) {
            this.messageText = (StyledTextView) view.findViewById(R.id.message);
            this.timestampText = (StyledTextView) view.findViewById(R.id.timestamp);
        }

        int getViewType() {
            return this.viewType;
        }

        /**
         * Resolves a dimension resource to whole pixels, or returns -1 when the context is gone.
         */
        protected int convertDpToPixels(final int id) {
            final Context context = MessagingAdapter.this.contextRef.get();
            int result;

            if (context != null) {
                result = context.getResources().getDimensionPixelSize(id);
            } else {
                result = -1;
            }

            return result;
        }
    }

    class ReceiverViewHolder extends MessageViewHolder {

        ReceiverViewHolder() {
            super(RECEIVER);
        }

        @Override
        void bind(final View view) {
            super.bind(view);
            // Receiver rows get the blue background with extra padding on the right;
            // SenderViewHolder mirrors this with grey and extra left padding.
            this.messageText.setBackgroundResource(R.drawable.blue);
            this.messageText.setPadding(this.small, this.small, this.large, this.small);
        }
    }

    class SenderViewHolder extends MessageViewHolder {
        RoundedLoadableImageView avatar;
        StyledTextView senderName;

        SenderViewHolder() {
            super(SENDER);
        }
        
        @Override
        void bind(final View view) {
            super.bind(view);
            this.messageText.setBackgroundResource(R.drawable.grey);
            this.messageText.setPadding(this.large, this.small, this.small, this.small);
            this.avatar = (RoundedLoadableImageView) view.findViewById(R.id.sender_thumbnail);
            this.senderName = (StyledTextView) view.findViewById(R.id.message_sender_name);

            // The default avatar is set at bind time so a new row shows it until
            // configureSenderViewHolder loads the attendee image.
            final Context context = MessagingAdapter.this.contextRef.get();
            if (context != null) {
                this.avatar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.default_avatar_round));
            }
        }
    }
}
