/*
 * Adapter for pending contact requests that binds each cursor row into a data-bound
 * list_item_my_contact_pending_contact layout. Each bind creates a fresh
 * PendingContactItemViewModel holding the row's oid and sets it as the binding's itemViewModel.
 * Name, title and organization are set directly on views found by id. Positions map one to one
 * onto cursor rows, as there is no header.
 */
package com.pelnenix.bearing.client.eventguide.contacts.view.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.contacts.viewmodel.PendingContactItemViewModel;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.bearing.databinding.ListItemMyContactPendingContactBinding;

/**
 * Pending contact requests, each with accept and ignore buttons (list_item_my_contact_pending_contact).
 */
public class PendingContactsRecyclerAdapter extends ContactCursorRecyclerAdapter<PendingContactsRecyclerAdapter.ViewHolder> {

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ListItemMyContactPendingContactBinding binding = DataBindingUtil.inflate(
                LayoutInflater.from(parent.getContext()), R.layout.list_item_my_contact_pending_contact, parent, false);
        return new ViewHolder(binding);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // For an out-of-range position or a closed cursor, the holder is left as it was.
        if (!moveTo(position)) {
            return;
        }
        // A new item view model on every bind, so a recycled holder never keeps the previous row's
        // oid.
        PendingContactItemViewModel itemViewModel = new PendingContactItemViewModel();
        itemViewModel.setContactOid(column("oid"));
        holder.binding.setItemViewModel(itemViewModel);
        setText(holder.name, displayName());
        setText(holder.title, column("job_title"));
        setText(holder.organization, column("organization_name"));

        String avatarUrl = column("avatar_url");
        TextView initials = holder.binding.contactListItemAsyncImageLayout.getInitialsTextView();
        if (initials != null) {
            // Initials are set whether or not the row has an avatar URL.
            initials.setText(initials());
        }
        if (!TextUtils.isEmpty(avatarUrl)) {
            ImageLoader.loadImage(holder.binding.contactListItemAsyncImageLayout.getImageView(), avatarUrl);
        } else {
            // Clears a recycled holder's old image when this row has no avatar.
            holder.binding.contactListItemAsyncImageLayout.getImageView().setImageDrawable(null);
        }
        // Applies the new itemViewModel immediately instead of on the next binding pass, so the
        // row shows its own data as soon as it is bound.
        holder.binding.executePendingBindings();
    }

    @Override
    public int getItemCount() {
        return getContactCount();
    }

    private static void setText(TextView view, String text) {
        if (view != null) {
            view.setText(text);
            // Empty text hides the view, so a missing title or organization takes no space.
            view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ListItemMyContactPendingContactBinding binding;
        final TextView name;
        final TextView title;
        final TextView organization;

        ViewHolder(ListItemMyContactPendingContactBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
            View root = binding.getRoot();
            name = root.findViewById(R.id.cc_my_contact_contact_name);
            title = root.findViewById(R.id.cc_my_contact_contact_title);
            organization = root.findViewById(R.id.cc_my_contact_contact_organization);
        }
    }
}
