/*
 * Adapter for the user's contacts list that puts a header row above the cursor rows while
 * pendingContactsCount is above zero. While the header shows, adapter positions are shifted by
 * one, so position 3 maps to cursor row 2. Tapping the header opens the pending requests screen.
 * Tapping a contact row opens that contact through an nx URL built from its oid.
 */
package com.pelnenix.bearing.client.eventguide.contacts.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.contactsharing.ContactSharingHandler;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.BadgeCounter;
import com.pelnenix.bearing.client.util.ImageLoader;

/**
 * The user's contacts. While contact requests are pending, the first row is a header with their
 * count that opens the pending requests list.
 */
public class MyContactsListRecyclerAdapter extends ContactCursorRecyclerAdapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEADER = 1;
    private static final int TYPE_CONTACT = 0;

    /**
     * Zero hides the header; any positive value shows it.
     */
    private int pendingContactsCount;

    public void setPendingContactsCount(int count) {
        // Skips the full refresh when the count is unchanged, so repeated callbacks with the same
        // count do not rebind the list.
        if (count != pendingContactsCount) {
            pendingContactsCount = count;
            notifyDataSetChanged();
        }
    }

    public int getPendingContactsCount() {
        return pendingContactsCount;
    }

    private boolean hasHeader() {
        return pendingContactsCount > 0;
    }

    @Override
    public int getItemCount() {
        // For example, 5 contacts and 2 pending requests give 6 items; with no pending requests,
        // 5.
        return getContactCount() + (hasHeader() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 can be the header, and only while hasHeader holds.
        return hasHeader() && position == 0 ? TYPE_HEADER : TYPE_CONTACT;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_HEADER) {
            View view = inflater.inflate(R.layout.list_event_guide_header, parent, false);
            return new HeaderViewHolder(view);
        }
        return new ContactViewHolder(inflater.inflate(R.layout.list_item_guide_left_image, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Checking the holder class matches getItemViewType, because onCreateViewHolder makes a
        // HeaderViewHolder only for TYPE_HEADER.
        if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).bind(pendingContactsCount);
            return;
        }
        // Removes the header offset before reading the cursor.
        int contactPosition = position - (hasHeader() ? 1 : 0);
        // If the cursor cannot reach the row, the holder keeps its previous content.
        if (moveTo(contactPosition)) {
            ((ContactViewHolder) holder).bind(column("oid"), displayName(),
                    joinDetail(column("job_title"), column("organization_name")), column("avatar_url"));
        }
    }

    private static String joinDetail(String title, String organization) {
        if (TextUtils.isEmpty(title)) {
            return organization;
        }
        // Title "Lead" and organization "Sales" give "Lead, Sales"; either one alone is returned
        // as is; with both empty, organization is returned as it came.
        return TextUtils.isEmpty(organization) ? title : title + ", " + organization;
    }

    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        private final TextView title;

        HeaderViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.list_header_title);
            itemView.setOnClickListener(v -> {
                Context context = v.getContext();
                // The click does nothing when no intent is built for the URL.
                Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(context, "nx://pendingContacts");
                if (intent != null) {
                    context.startActivity(intent);
                }
            });
        }

        void bind(int count) {
            if (title != null) {
                // BadgeCounter formats the count before it is placed into the header string.
                title.setText(itemView.getResources().getString(R.string.contacts_pending_contacts_header,
                        BadgeCounter.getCountString(count)));
            }
        }
    }

    static class ContactViewHolder extends RecyclerView.ViewHolder {
        private final TextView name;
        private final TextView detail;
        private final ImageView image;
        /**
         * Updated on every bind, so the click listener set once in the constructor opens the
         * contact currently shown.
         */
        private String oid;

        ContactViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.list_item_title);
            detail = itemView.findViewById(R.id.list_item_subtitle);
            image = itemView.findViewById(R.id.list_item_async_image);
            itemView.setOnClickListener(v -> {
                // Clicks on rows without an oid are ignored.
                if (TextUtils.isEmpty(oid)) {
                    return;
                }
                String nxUrl = new ContactSharingHandler().getNxUrlForContact(oid);
                Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(v.getContext(), nxUrl);
                if (intent != null) {
                    v.getContext().startActivity(intent);
                }
            });
        }

        void bind(String oid, String displayName, String detailText, String avatarUrl) {
            this.oid = oid;
            if (name != null) {
                name.setText(displayName);
            }
            if (detail != null) {
                detail.setText(detailText);
                // Hidden when empty, so the title stands alone.
                detail.setVisibility(TextUtils.isEmpty(detailText) ? View.GONE : View.VISIBLE);
            }
            if (image != null) {
                // Cleared first, so a recycled holder does not keep the previous contact's avatar
                // when this row has none.
                image.setImageDrawable(null);
                if (!TextUtils.isEmpty(avatarUrl)) {
                    ImageLoader.loadImage(image, avatarUrl);
                }
            }
        }
    }
}
