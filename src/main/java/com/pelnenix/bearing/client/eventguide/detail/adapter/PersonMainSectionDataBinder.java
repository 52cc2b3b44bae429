/*
 * Binds a single person main-section row from one PersonDetailMainSection: a photo or default
 * avatar, the name, job title and organization, and an optional note/bookmark bar. The image is
 * chosen only while both mainImage and defaultAvatar are GONE. Once either is visible, later binds
 * of the same holder leave the image alone. The text fields are refreshed on every bind, and note
 * or bookmark clicks pass index 0 or 1 to the section's detail callback.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.detail.DetailButtonUtil;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.PersonDetailMainSection;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.util.CCLogger;
import com.pelnenix.view.PendingImageLayout;
import com.pelnenix.view.StyledCustomToggleButton;
import com.pelnenix.view.glide.TintableTarget;

/**
 * @intent data binding for person detail main section
 */
public class PersonMainSectionDataBinder extends RecyclerViewDataBinder<PersonMainSectionDataBinder.ViewHolder> {
    /**
     * Log tag used when an image load throws.
     */
    private static final String TAG = "PersonMainSectionDataBinder";

    /**
     * Set in the constructor and read by every bind and by the click listeners.
     */
    private PersonDetailMainSection data;

    public PersonMainSectionDataBinder(@NonNull RecyclerViewDataBindAdapter dataBindAdapter, @NonNull PersonDetailMainSection data) {
        super(dataBindAdapter);
        this.data = data;
    }

    @NonNull
    @Override
    public PersonMainSectionDataBinder.ViewHolder newViewHolder(@NonNull ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_person_detail_main_section, parent, false);
        return new PersonMainSectionDataBinder.ViewHolder(view);
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        // If data is null nothing is bound.
        if (data == null) {
            return;
        }

        //Main Image
        if (holder.mainImage.getVisibility() == View.GONE && holder.defaultAvatar.getVisibility() == View.GONE) {
            // Only reached while both image views are GONE. After one becomes visible, rebinding
            // skips this block, so a changed image URL is not loaded into the same holder.
            if (!TextUtils.isEmpty(data.getImageUrl())) {
                // Visibility is switched before the load starts. If the load throws
                // IllegalArgumentException, the error is logged as a warning and the avatar stays
                // hidden.
                try {
                    holder.mainImage.setVisibility(View.VISIBLE);
                    holder.defaultAvatar.setVisibility(View.GONE);

                    final ImageLoader.Options options = new ImageLoader.Options() {{
                        fitCenter = true;
                        crossFade = true;
                    }};
                    ImageLoader.loadImage(new TintableTarget(holder.mainImage.getImageView(), false, R.color.cc_medium_grey), data.getImageUrl(), options);

                } catch(IllegalArgumentException e) {
                    CCLogger.warn(TAG, "bindViewHolder: " + e.getMessage());
                }
            } else {
                // With no image URL the default avatar is shown in place of the photo.
                holder.mainImage.setVisibility(View.GONE);
                holder.defaultAvatar.setVisibility(View.VISIBLE);
            }
        }

        //Name (Title)
        setupTextView(holder.name, data.getName());

        //Job title
        setupTextView(holder.jobTitle, data.getJobTitle());

        //Organisation
        setupTextView(holder.organization, data.getOrganization());

        //Button bar for note & bookmark
        OpenedEvent openedEvent = new OpenedEvent();
        // A new OpenedEvent is made on every bind to read the my-stuff setting. When it is off,
        // the button area and divider are hidden and the buttons are left unconfigured.
        if (openedEvent.isMyStuffEnabled()) {
            holder.buttonArea.setVisibility(View.VISIBLE);
            holder.divider.setVisibility(View.VISIBLE);

            setupNoteButton(holder.noteButton);
            setupBookmarkButton(holder.bookmarkButton);
        } else {
            holder.buttonArea.setVisibility(View.GONE);
            holder.divider.setVisibility(View.GONE);
        }
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so missing name, job title or organization hides
     * that view.
     */
    private void setupTextView(TextView holder, String title) {
        if (!TextUtils.isEmpty(title)) {
            holder.setVisibility(View.VISIBLE);
            holder.setText(title);
        } else {
            holder.setVisibility(View.GONE);
        }
    }

    /**
     * The toggle shows data.hasNote(). The callback is read at click time, so one set after
     * binding is used, and a null callback ignores the click.
     */
    private void setupNoteButton(@NonNull StyledCustomToggleButton noteButton) {
        noteButton.setCheckedState(data.hasNote());
        DetailButtonUtil.setDetailButtonText(noteButton, DetailButtonUtil.DetailButtonType.NOTE);
        noteButton.setOnClickListener(view -> {
            BasicDetailMainCallback mainCallback = data.getDetailMainCallback();
            if (mainCallback != null) {
                mainCallback.bottomButtonClicked(0);
            }
        });
    }

    /**
     * Same as the note button, but the toggle shows isBookmarked() and the callback receives index
     * 1.
     */
    private void setupBookmarkButton(@NonNull StyledCustomToggleButton bookmarkButton) {
        bookmarkButton.setCheckedState(data.isBookmarked());
        DetailButtonUtil.setDetailButtonText(bookmarkButton, DetailButtonUtil.DetailButtonType.BOOKMARK);
        bookmarkButton.setOnClickListener(view -> {
            BasicDetailMainCallback mainCallback = data.getDetailMainCallback();
            if (mainCallback != null) {
                mainCallback.bottomButtonClicked(1);
            }
        });
    }

    @Override
    public int getItemCount() {
        // This binder always reports exactly one item.
        return 1;
    }

    /**
     * Caches the row's views once per inflation. The default avatar is a plain View whose
     * visibility the bind toggles against mainImage.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        PendingImageLayout mainImage;
        View defaultAvatar;
        TextView name;
        TextView jobTitle;
        TextView organization;
        public View divider;
        public View buttonArea;
        StyledCustomToggleButton noteButton;
        StyledCustomToggleButton bookmarkButton;

        public ViewHolder(View itemView) {
            super(itemView);

            mainImage = itemView.findViewById(R.id.view_person_detail_main_image);
            defaultAvatar = itemView.findViewById(R.id.default_avatar);
            name = itemView.findViewById(R.id.view_person_detail_name);
            jobTitle = itemView.findViewById(R.id.view_person_detail_job_title);
            organization = itemView.findViewById(R.id.view_person_detail_organization);
            divider = itemView.findViewById(R.id.view_person_detail_divider);
            buttonArea = itemView.findViewById(R.id.view_person_detail_main_buttonbar);
            noteButton = itemView.findViewById(R.id.view_basic_detail_buttonbar_note);
            bookmarkButton = itemView.findViewById(R.id.view_basic_detail_buttonbar_bookmark);
        }

    }
}
