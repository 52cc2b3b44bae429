/*
 * Binds one launch item to a row of the More list through data binding. The bindable getters
 * forward the item's title, icon name and asset URL, loadImage applies the icon to the image view,
 * and onClick opens the item's destination. newInstance is where the launch item is set, and the
 * getters and onClick all read from it.
 */
package com.pelnenix.bearing.client.eventguide.more;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.BaseObservable;
import androidx.databinding.Bindable;
import androidx.databinding.BindingAdapter;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.client.navigation.access.NavigationHelper;
import com.pelnenix.view.StyledTintableImageView;
import com.pelnenix.view.util.ImageSource;

public class MoreListItemViewModel extends BaseObservable {

    private LaunchItem launchItem;

    public static MoreListItemViewModel newInstance(@NonNull LaunchItem launchItem) {
        MoreListItemViewModel viewModel = new MoreListItemViewModel();
        viewModel.launchItem = launchItem;

        return viewModel;
    }

    @Bindable
    public String getTitle() {
        return launchItem.getDisplayName();
    }

    @Bindable
    public String getIconName() {
        return launchItem.getIconName();
    }

    @Bindable
    public String getAssetUrl() {
        return launchItem.getAssetUrl();
    }

    /**
     * Runs for views that set both the iconName and assertUrl attributes. The view is shown,
     * tinted and loaded only when the built ImageSource has an asset URL; otherwise it is set to
     * GONE so it takes no space in the row.
     */
    @BindingAdapter({"iconName", "assertUrl"})
    public static void loadImage(@NonNull StyledTintableImageView view, String iconName, String assertUrl) {
        ImageSource.Builder builder = new ImageSource.Builder();
        builder.assetUrl(assertUrl);
        builder.iconName(iconName);

        ImageSource imageSource = builder.build();

        if (imageSource.getAssetUrl() != null) {
            // Visibility is changed only when it differs from the current value, so rebinding a
            // row that is already visible makes no extra call.
            if (view.getVisibility() != View.VISIBLE) {
                view.setVisibility(View.VISIBLE);
            }

            view.setTintColorRes(R.color.event_icons_tint);
            view.setImageSource(imageSource);
            view.loadImage();
        } else {
            if (view.getVisibility() != View.GONE) {
                view.setVisibility(View.GONE);
            }
        }
    }

    public void onClick(View view) {
        AccessHandler accessHandler = AccessHandler.get(view.getContext());
        NavigationHelper.navigateToMoreListItem(accessHandler, launchItem);
    }
}
