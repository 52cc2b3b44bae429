/*
 * RecyclerView adapter for the More tab. setLaunchItems replaces the adapter's own copy of the
 * items and refreshes every row. Each bound row gets a new MoreListItemViewModel built from its
 * launch item through data binding.
 */
package com.pelnenix.bearing.client.eventguide.more;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.databinding.MoreListItemBinding;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the "More" tab, one per launch item the user may see.
 */
public class MoreListAdapter extends RecyclerView.Adapter<MoreListAdapter.ViewHolder> {

    /**
     * The adapter's own list; callers' lists are copied in, so later changes to them show only
     * after setLaunchItems is called again.
     */
    private final List<LaunchItem> launchItems = new ArrayList<>();

    public void setLaunchItems(@Nullable List<LaunchItem> items) {
        // A null argument clears the list and leaves zero rows.
        launchItems.clear();
        if (items != null) {
            launchItems.addAll(items);
        }
        // Refreshes all rows at once, since any part of the list may have changed.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(MoreListItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.binding.setViewModel(MoreListItemViewModel.newInstance(launchItems.get(position)));
        // Applies the new view model at once rather than on the next frame, so a recycled row does
        // not briefly show the previous item's data.
        holder.binding.executePendingBindings();
    }

    @Override
    public int getItemCount() {
        return launchItems.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final MoreListItemBinding binding;

        ViewHolder(MoreListItemBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
