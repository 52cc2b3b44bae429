/*
 * Binds paged attendee items to two row types. getItemViewType picks the type by identity with
 * HiddenAttendeeListItem.instance, and onCreateViewHolder inflates the matching holder.
 * onBindViewHolder reads the previous item to decide whether to draw the section header. The
 * DiffUtil callback lets the paging library update only rows whose identity or visible content has
 * changed.
 */
package com.pelnenix.bearing.client.eventguide.controller.attendeelist.ui;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.controller.attendeelist.model.AttendeeListItem;
import com.pelnenix.bearing.client.eventguide.controller.attendeelist.model.HiddenAttendeeListItem;

/**
 * Paged attendee rows. A row shows its section header when its header differs from the previous
 * row's. The hidden-attendees marker row (an item without oid) says that more attendees exist who
 * chose not to be listed; placeholders of pages not loaded yet show empty rows.
 */
public class AttendeeListAdapter extends PagedListAdapter<AttendeeListItem, RecyclerView.ViewHolder> {

    private static final int TYPE_ATTENDEE = 0;
    private static final int TYPE_HIDDEN = 1;

    private static final DiffUtil.ItemCallback<AttendeeListItem> DIFF = new DiffUtil.ItemCallback<AttendeeListItem>() {
        @Override
        public boolean areItemsTheSame(@NonNull AttendeeListItem oldItem, @NonNull AttendeeListItem newItem) {
            // Identity rests on the oid alone; TextUtils.equals treats two null oids as equal, so
            // items without an oid match each other.
            return TextUtils.equals(oldItem.getOid(), newItem.getOid());
        }

        @Override
        public boolean areContentsTheSame(@NonNull AttendeeListItem oldItem, @NonNull AttendeeListItem newItem) {
            // Compares only what the row shows, including the already formatted name, so a change
            // of display order counts as a content change.
            return TextUtils.equals(oldItem.getOrderedDisplayName(), newItem.getOrderedDisplayName())
                    && TextUtils.equals(oldItem.getJobTitle(), newItem.getJobTitle())
                    && TextUtils.equals(oldItem.getOrganization(), newItem.getOrganization())
                    && TextUtils.equals(oldItem.getAvatarUrl(), newItem.getAvatarUrl())
                    && TextUtils.equals(oldItem.getSectionHeader(), newItem.getSectionHeader());
        }
    };

    public AttendeeListAdapter() {
        super(DIFF);
    }

    @Override
    public int getItemViewType(int position) {
        AttendeeListItem item = getItem(position);
        // A reference comparison, so only that exact instance gets the hidden row; an item with
        // the same fields would still be drawn as an attendee.
        return item == HiddenAttendeeListItem.instance ? TYPE_HIDDEN : TYPE_ATTENDEE;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_HIDDEN) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_simple, parent, false);
            return new HiddenViewHolder(view);
        }
        return AttendeeListItemViewHolder.create(parent);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        AttendeeListItem item = getItem(position);
        // The holder's class decides the binding, matching the view type chosen by
        // getItemViewType.
        if (holder instanceof HiddenViewHolder) {
            ((HiddenViewHolder) holder).bind();
            return;
        }
        AttendeeListItemViewHolder attendeeHolder = (AttendeeListItemViewHolder) holder;
        if (item == null) {
            // A placeholder: shown as an empty row until its page is loaded.
            attendeeHolder.bind(new AttendeeListItem.Builder().build(), false);
            return;
        }
        // The first row has no previous item, and a placeholder before it also reads as null; in
        // both cases the header is drawn.
        AttendeeListItem previous = position > 0 ? getItem(position - 1) : null;
        // Example: items with headers "A", "A", "B" draw a header on the first and third rows
        // only.
        boolean showHeader = previous == null || !TextUtils.equals(previous.getSectionHeader(), item.getSectionHeader());
        attendeeHolder.bind(item, showHeader);
    }

    static class HiddenViewHolder extends RecyclerView.ViewHolder {
        HiddenViewHolder(View itemView) {
            super(itemView);
        }

        void bind() {
            // If the title view is missing, the row stays as inflated instead of failing.
            TextView text = itemView.findViewById(R.id.list_item_title);
            if (text != null) {
                text.setText(R.string.attendees_list_hidden_attendees_row);
            }
        }
    }
}
