/*
 * Binds the empty-state parts of a list screen and keeps a parcelable record of what they show.
 * The constructor looks up the four views by id. When it is given a saved EmptyListItem, it hides
 * everything and replays the icon and texts through the setters, which both update the record and
 * show each part. hideAllElements clears the record and hides every part. getEmptyListItem returns
 * the live record for saving, and the Parcel constructor and writeToParcel carry it across a
 * restore.
 */
package com.pelnenix.view;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.R;

/**
 * Fills the empty state of a list (layout {@code empty_list_view}: an icon, a title, a description and
 * an action button, found by id under the given root). Each setter shows its part; hideAllElements()
 * hides them all. What is shown is kept in an {@link EmptyListItem}, which a fragment can save in its
 * instance state and hand back to {@link #EmptyListViewHolder(View, EmptyListItem)}.
 */
public class EmptyListViewHolder {

    /**
     * Any of these is null when the root has no view with that id; every method checks before
     * touching one.
     */
    @Nullable public final ImageView icon;
    @Nullable public final TextView title;
    @Nullable public final TextView description;
    @Nullable public final Button actionButton;

    /**
     * Always non-null and owned by this holder; getEmptyListItem hands out this same instance, so
     * later setter calls change what a caller holds.
     */
    private final EmptyListItem emptyListItem;

    public EmptyListViewHolder(View root) {
        this(root, null);
    }

    public EmptyListViewHolder(View root, @Nullable EmptyListItem item) {
        icon = root.findViewById(R.id.empty_list_icon);
        title = root.findViewById(R.id.empty_list_title);
        description = root.findViewById(R.id.empty_list_description);
        actionButton = root.findViewById(R.id.empty_list_action_button);

        // A fresh record is built and the saved item is only read, so the caller's object is never
        // changed by the setters.
        emptyListItem = new EmptyListItem();
        if (item != null) {
            // Hiding first makes only the parts with saved content reappear. The icon goes through
            // setIconDrawableRes even when it is 0, which hides it.
            hideAllElements();
            setIconDrawableRes(item.iconRes);
            if (item.titleText != null) {
                setTitleText(item.titleText);
            }
            if (item.descriptionText != null) {
                setDescriptionText(item.descriptionText);
            }
            if (item.actionButtonText != null) {
                setActionButtonText(item.actionButtonText);
            }
        }
    }

    /**
     * Hides the icon, title, description and action button, and forgets their contents.
     */
    public void hideAllElements() {
        // Clearing the record here keeps a later save consistent with what is on screen.
        emptyListItem.iconRes = 0;
        emptyListItem.titleText = null;
        emptyListItem.descriptionText = null;
        emptyListItem.actionButtonText = null;
        setVisible(icon, false);
        setVisible(title, false);
        setVisible(description, false);
        setVisible(actionButton, false);
    }

    /**
     * @param iconRes drawable of the icon; 0 hides the icon
     */
    public void setIconDrawableRes(@DrawableRes int iconRes) {
        // The record is updated even when the icon view is missing, so a saved state still carries
        // the icon.
        emptyListItem.iconRes = iconRes;
        if (icon == null) {
            return;
        }
        if (iconRes == 0) {
            icon.setImageDrawable(null);
            icon.setVisibility(View.GONE);
        } else {
            icon.setImageResource(iconRes);
            icon.setVisibility(View.VISIBLE);
        }
    }

    @Nullable
    public String getTitleText() {
        return emptyListItem.titleText;
    }

    public void setTitleText(String text) {
        emptyListItem.titleText = text;
        if (title != null) {
            title.setText(text);
            setVisible(title, true);
        }
    }

    @Nullable
    public String getDescriptionText() {
        return emptyListItem.descriptionText;
    }

    public void setDescriptionText(String text) {
        emptyListItem.descriptionText = text;
        if (description != null) {
            description.setText(text);
            setVisible(description, true);
        }
    }

    @Nullable
    public String getActionButtonText() {
        return emptyListItem.actionButtonText;
    }

    public void setActionButtonText(String text) {
        emptyListItem.actionButtonText = text;
        if (actionButton != null) {
            actionButton.setText(text);
            setVisible(actionButton, true);
        }
    }

    /**
     * The listener is not stored in the record and does not survive a save and restore.
     */
    public void setActionButtonOnClickListener(View.OnClickListener listener) {
        if (actionButton != null) {
            actionButton.setOnClickListener(listener);
        }
    }

    /**
     * @return what the empty state shows now, to be saved in a fragment's instance state
     */
    @NonNull
    public EmptyListItem getEmptyListItem() {
        return emptyListItem;
    }

    private static void setVisible(@Nullable View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The contents of an empty state: icon, title, description and action button text (null when
     * hidden). The button's click listener is not kept; the owner sets it again.
     */
    public static class EmptyListItem implements Parcelable {
        /**
         * Package-private so the holder's constructor can read the saved values directly; iconRes
         * 0 means no icon.
         */
        @DrawableRes int iconRes;
        @Nullable String titleText;
        @Nullable String descriptionText;
        @Nullable String actionButtonText;

        public EmptyListItem() {
        }

        /**
         * Fields must be read in the same order writeToParcel writes them.
         */
        protected EmptyListItem(Parcel in) {
            iconRes = in.readInt();
            titleText = in.readString();
            descriptionText = in.readString();
            actionButtonText = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(iconRes);
            dest.writeString(titleText);
            dest.writeString(descriptionText);
            dest.writeString(actionButtonText);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<EmptyListItem> CREATOR = new Creator<EmptyListItem>() {
            @Override
            public EmptyListItem createFromParcel(Parcel in) {
                return new EmptyListItem(in);
            }

            @Override
            public EmptyListItem[] newArray(int size) {
                return new EmptyListItem[size];
            }
        };
    }
}
