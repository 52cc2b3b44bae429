/*
 * Shows the rows of a MeListViewModel in a RecyclerView and builds a fresh MeListItemViewModel for
 * each bound row. The adapter observes the view model as a java.util.Observable and redraws every
 * row on any notification, so badge changes reach the screen without the caller having to notify
 * the adapter.
 */
package com.pelnenix.bearing.client.eventguide.me.view;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnenix.bearing.client.eventguide.me.model.MeListItem;
import com.pelnenix.bearing.client.eventguide.me.viewmodel.MeListItemViewModel;
import com.pelnenix.bearing.client.eventguide.me.viewmodel.MeListViewModel;
import com.pelnenix.bearing.databinding.MeListItemBinding;

import java.util.Collections;
import java.util.List;
import java.util.Observer;

/**
 * Lists the rows of a {@link MeListViewModel} and redraws them when its badges change.
 */
public class MeListAdapter extends RecyclerView.Adapter<MeListAdapter.ViewHolder> {

    @Nullable
    private MeListViewModel viewModel;
    /**
     * A single observer instance, so the object added to a view model is the same one that can
     * later be removed from it.
     */
    private final Observer badgeObserver = (observable, arg) -> notifyDataSetChanged();

    @Nullable
    public MeListViewModel getViewModel() {
        return viewModel;
    }

    public void setViewModel(@Nullable MeListViewModel viewModel) {
        // Detaching from the previous view model stops its later notifications from redrawing this
        // list.
        if (this.viewModel != null) {
            this.viewModel.deleteObserver(badgeObserver);
        }
        this.viewModel = viewModel;
        if (viewModel != null) {
            viewModel.addObserver(badgeObserver);
        }
        notifyDataSetChanged();
    }

    private List<MeListItem> items() {
        // With no view model or no data the list is empty, so getItemCount gives 0 instead of
        // failing.
        return viewModel != null && viewModel.getData() != null ? viewModel.getData() : Collections.emptyList();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(MeListItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Creates a new item view model on each bind, so the row reflects the item's current badge
        // count.
        MeListItemViewModel itemViewModel = MeListItemViewModel.newInstance(items().get(position));
        holder.binding.setViewModel(itemViewModel);
        holder.binding.getRoot().setContentDescription(itemViewModel.getContentDescription(holder.itemView.getContext()));
        // Applies the binding now rather than on the next frame, so a recycled row never shows the
        // values of its previous item.
        holder.binding.executePendingBindings();
    }

    @Override
    public int getItemCount() {
        return items().size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final MeListItemBinding binding;

        ViewHolder(MeListItemBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
