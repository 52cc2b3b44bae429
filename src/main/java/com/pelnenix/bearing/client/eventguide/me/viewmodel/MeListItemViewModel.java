/*
 * Adapts one MeListItem for data binding. The bindable getters expose the item's title, icon and
 * badge, and the badge text is capped at "99+". The badge is visible only when the item is badged
 * and its count is above zero, and the content description follows the same rule. A click
 * navigates to the item's nx url through the view's AccessHandler.
 */
package com.pelnenix.bearing.client.eventguide.me.viewmodel;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.databinding.BaseObservable;
import androidx.databinding.Bindable;
import androidx.databinding.BindingAdapter;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.me.model.MeListItem;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.client.navigation.access.NavigationHelper;
import com.pelnenix.view.StyledImageView;

import java.util.Objects;

public class MeListItemViewModel extends BaseObservable {

    private MeListItem item;

    /**
     * The getters dereference item, so instances must come from this factory with a non-null item.
     */
    public static MeListItemViewModel newInstance(MeListItem item) {
        MeListItemViewModel meListItemViewModel = new MeListItemViewModel();
        meListItemViewModel.item = item;
        return meListItemViewModel;
    }

    @Bindable
    public String getTitle() {
        return item.getTitle();
    }

    @Bindable
    public int getIcon() {
        return item.getIcon();
    }

    @Bindable
    public int getBadgeCount() {
        return item.getBadgeCount();
    }

    @Bindable
    public boolean isBadged() {
        return item.isBadged();
    }

    public String getContentDescription(Context context) {
        // For example, a badged item with a count of 3 gets the plural string built from its title
        // and 3. With a count of 0, or when the item is not badged, the title alone is read out.
        if (item.isBadged() && item.getBadgeCount() > 0) {
            return context.getResources().getQuantityString(
                    R.plurals.description_profile_tab_list_item_badged,
                    item.getBadgeCount(),
                    item.getTitle(),
                    item.getBadgeCount());
        } else {
            return item.getTitle();
        }
    }

    /**
     * Binds the "imageResourceId" attribute. It loads the drawable, tints it with the list section
     * header colour, and refreshes the theme so the tint takes effect.
     */
    @BindingAdapter(value = {"imageResourceId"})
    public static void loadImage(StyledImageView imageView, int image) {
        Drawable drawable = ContextCompat.getDrawable(imageView.getContext(), image);
        imageView.setThemedImage(drawable);
        imageView.setTint(R.color.list_section_header_base);
        imageView.refreshThemeValues();
    }

        public void onClick(View view) {
        AccessHandler accessHandler = AccessHandler.get(view.getContext());
        // requireNonNull throws when the context has no AccessHandler or the item has no nx url.
        NavigationHelper.navigateToProfileListItem((AccessHandler)Objects.requireNonNull(accessHandler), Objects.requireNonNull(item.getNxUrl()));
    }

    @Bindable
    public String getBadgeCountDisplay() {
        // For example, 150 is shown as "99+" and 7 as "7".
        if (getBadgeCount() > 99) {
            return 99 + "+";
        }

        return Integer.toString(getBadgeCount());
    }

    @Bindable
    public int getBadgeCountVisbility() {
        // This matches the rule used by getContentDescription, so the visible badge and the spoken
        // text agree.
        return isBadged() && getBadgeCount() > 0 ? View.VISIBLE : View.GONE;
    }
}
