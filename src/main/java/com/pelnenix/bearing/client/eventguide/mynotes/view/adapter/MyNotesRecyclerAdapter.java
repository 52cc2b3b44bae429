/*
 * Shows MyNote items as rows with elapsed time, message text and a context name, and each row has
 * a delete action revealed by a swipe. A tap on the delete view goes to the IMyNotesAction
 * listener with the row's current position. A tap on the row content opens the note's page. The
 * list is supplied from outside through swapData, and removeNote edits that same list in place.
 */
package com.pelnenix.bearing.client.eventguide.mynotes.view.adapter;

import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.mynotes.IMyNotesAction;
import com.pelnenix.bearing.client.eventguide.mynotes.model.MyNote;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.socialsharing.handlers.SocialSharingHandler;
import com.pelnenix.util.date.DateUtility;
import com.pelnenix.view.util.ISwipable;
import com.loopeer.itemtouchhelperextension.Extension;

import java.util.Date;
import java.util.List;

/**
 * RecyclerView.Adapter implementation for the MyNotes RecyclerView.
 */
public class MyNotesRecyclerAdapter extends RecyclerView.Adapter<MyNotesRecyclerAdapter.ItemViewHolder> {
    /**
     * Null until swapData is called; getItemCount treats null as an empty list, so RecyclerView
     * binds no rows.
     */
    protected List<MyNote> data;

    private IMyNotesAction myNotesActionListener;

    public MyNotesRecyclerAdapter(IMyNotesAction actionListener) {
        this.myNotesActionListener = actionListener;
    }

    @NonNull
    @Override
    public MyNotesRecyclerAdapter.ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_my_notes, parent, false);
        return new MyNotesRecyclerAdapter.ItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyNotesRecyclerAdapter.ItemViewHolder holder, int position) {
        // RecyclerView only binds positions below getItemCount, so data is non-null here.
        holder.bindView(data.get(position));
    }

    @Override
    public int getItemCount() {
        return (data != null) ?  data.size() : 0;
    }

    public boolean isEmpty() {
        return (getItemCount() == 0);
    }

    public List<MyNote> getData() {
        return this.data;
    }

    /**
     * Keeps the caller's list reference rather than a copy, so later removeNote calls change that
     * list too; notifyDataSetChanged redraws every row.
     */
    public void swapData(List<MyNote> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    /**
     * Out-of-range or negative positions leave the list unchanged, and nothing is announced.
     */
    public void removeNote(int position) {
        if (data != null && position >= 0 && position < data.size()) {
            data.remove(position);
            // Announcing only the removed position lets RecyclerView animate that row and shift
            // later rows up by one.
            notifyItemRemoved(position);
        }
    }

    /**
     * Extension and ISwipable give the swipe helper the content view to slide and the width of the
     * delete action behind it.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, Extension, ISwipable {
        /**
         * Replaced on every bind, so click handlers act on the note this recycled holder currently
         * shows.
         */
        MyNote myNote;

        TextView notificationTimeElapsed;
        TextView noteText;
        TextView noteContext;
        View contentView;
        View actionDelete;

        ItemViewHolder(View view) {
            super(view);

            contentView = view.findViewById(R.id.cc_my_notes_item_container);
            notificationTimeElapsed = (TextView) view.findViewById(R.id.cc_my_notes_time_elapsed);
            noteText = (TextView)view.findViewById(R.id.cc_my_notes_text);
            noteContext = (TextView)view.findViewById(R.id.cc_my_notes_context);


            actionDelete = view.findViewById(R.id.action_delete);

            // Both views share one onClick, which tells them apart by view id.
            actionDelete.setOnClickListener(this);
            contentView.setOnClickListener(this);
        }

        void bindView(@NonNull MyNote myNote) {
            this.myNote = myNote;

            final CompassItem compassItem = myNote.getCompassItem();

            // The creation date is used when there is no update date; if both are null the
            // elapsed-time view is left as it is.
            Date date = compassItem.getUpdatedAt();
            if (date == null) {
                date = compassItem.getCreatedAt();
            }

            if (date != null) {
                final String elapsedTimeText = DateUtility.getElapsedTimeInSmartFormat(date);
                notificationTimeElapsed.setText(elapsedTimeText);
            }

            noteText.setText(compassItem.getMessage());

            noteContext.setText(myNote.getName());
        }

        @Override
        public void onClick(View v) {
            if (R.id.action_delete == v.getId()) {
                if (myNotesActionListener != null) {
                    // The position is passed on so the listener can later remove this row once
                    // deletion is confirmed.
                    myNotesActionListener.showDeleteConfirmationDialog(myNote.getCompassItem(), getAdapterPosition());
                }
            } else {
                // open note edit page.
                openNoteEditPage(v);
            }
        }

        private void openNoteEditPage(View v) {
            // If no URL is returned, or it is empty, the tap does nothing.
            final String nxUrl = SocialSharingHandler.getNxUrlForNote(myNote.getCompassItem().getOid());

            if (!TextUtils.isEmpty(nxUrl)) {
                Intent intent = new IntentBuilder()
                        .buildBaseActivityIntentFromNxUrl(v.getContext(), nxUrl);

                CompassItem itemToShare = myNote.getCompassItem();
                // The whole compass item travels with the intent under "compass_item_tag", so the
                // opened page receives the note itself along with the URL.
                intent.putExtra("compass_item_tag", itemToShare);

                v.getContext().startActivity(intent);
            }
        }

        @Override
        public float getActionWidth() {
            // The swipe stops at the delete view's measured width in pixels, which is zero until
            // that view has been laid out.
            return actionDelete.getWidth();
        }

        @Override
        public View getContentView() {
            return contentView;
        }

        @Override
        public boolean isSwipable() {
            return true;
        }
    }
}
