/*
 * Supplies launch items and turns one item into a data-bound launch button view. The item list is
 * loaded once on first request and then cached on the instance. inflateItem builds the view, wraps
 * the item in a view model and wires clicks to the container's context when that context can take
 * them.
 */
package com.pelnenix.bearing.client.model;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.controller.viewmodel.StyledLaunchButtonViewModel;
import com.pelnenix.bearing.databinding.ViewLaunchButtonBinding;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.List;

public class LaunchButtonDataSource {
    private static final String TAG = "LaunchButtonDataSource";

    /**
     * Set only inside getLaunchItems, so once loaded the list is never refreshed on this instance.
     */
    private List<?> launchItems;

    public LaunchButtonDataSource() { }

    /**
     * Synchronized so concurrent first calls load the list only once. On a NullPointerException
     * the empty list is returned but not cached, so the next call tries again. A null load result
     * is likewise not kept and triggers another load.
     */
    @Nullable
    public synchronized List<?> getLaunchItems() {
        if (this.launchItems == null) {
            try {
                this.launchItems = LaunchItem.getAllViewableItems();
            } catch (NullPointerException e) {
                // Launch items may have been cleared while a sync is updating them.
                CCLogger.warn(TAG, "Launch items have been cleared and are likely being updated during sync. To prevent an error further up the calling stack, returning an empty list.");
                return new ArrayList<>(); // Empty list, not null, safer for the caller
            }
        }
        return this.launchItems;
    }

    /**
     * Returns null when data or container is null. The view is inflated without being attached, so
     * the caller must add it to a parent. Without a click-listener context, the button is returned
     * but not clickable.
     */
    public static View inflateItem(LaunchItem data, ViewGroup container) {
        // Validate
        if (data == null || container == null) { return null; }

        // Create
        ViewLaunchButtonBinding viewBinding = DataBindingUtil.inflate(LayoutInflater.from(container.getContext()), R.layout.view_launch_button, container, false);

        // Bind Data
        StyledLaunchButtonViewModel viewModel = new StyledLaunchButtonViewModel(data);

        // The parent context handles clicks when it is a click listener.
        if (container.getContext() instanceof View.OnClickListener) {
            viewModel.setOnClickListener((View.OnClickListener) container.getContext());
        } else {
            String parentContext = container.getContext() != null ? container.getContext().getClass().toString() : null;
            CCLogger.warn(TAG, "inflateItem", "parent context not onClickListener.  LaunchButton will not be clickable. parent=" + parentContext);
        }
        viewBinding.setViewModel(viewModel);

        // Done
        return viewBinding.getRoot();
    }

}
