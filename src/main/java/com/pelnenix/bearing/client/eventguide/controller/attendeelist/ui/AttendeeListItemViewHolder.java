package com.pelnenix.bearing.client.eventguide.controller.attendeelist.ui;

import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.controller.attendeelist.model.AttendeeListItem;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.view.PersonAvatarPendingImageLayout;

public class AttendeeListItemViewHolder extends RecyclerView.ViewHolder {
    public final PersonAvatarPendingImageLayout avatarLayout;
    public final TextView sectionHeader;
    public final View listItemContainer;

    public final TextView name;
    public final TextView title;
    public final TextView company;

    /**
     * Holds the item from the most recent bind. It is null until bind is first called, and until
     * then clicks do nothing.
     */
    private AttendeeListItem attendee;

    private AttendeeListItemViewHolder(View itemView) {
        super(itemView);
        avatarLayout = itemView.findViewById(R.id.list_item_async_image_layout);
        sectionHeader = itemView.findViewById(R.id.list_header_title);
        listItemContainer = itemView.findViewById(R.id.list_item_container);
        name = itemView.findViewById(R.id.cc_contactable_person_name);
        title =  itemView.findViewById(R.id.cc_contactable_person_title);
        company = itemView.findViewById(R.id.cc_contactable_person_organization);

        // The listener is attached once per holder rather than in bind, so rebinding never stacks
        // listeners. It reads the attendee field when the click happens, so it always uses the
        // current item.
        listItemContainer.setOnClickListener(this::onListItemClick);
    }

    private void onListItemClick(View view) {
        // Clicks are ignored when no item is bound or the oid is null or empty, because the detail
        // URI cannot be built without the oid.
        if (attendee != null && !TextUtils.isEmpty(attendee.getOid())) {
            CompassUriBuilder uriBuilder = new CompassUriBuilder();
            uriBuilder._encodedPath("nx://detail");
            // The query carries tableName=attendees plus the attendee's oid; for an oid of "a1"
            // the detail target is the attendees entry a1.
            uriBuilder.appendQueryParameter("tableName", "attendees");
            uriBuilder.appendQueryParameter("oid", attendee.getOid());
            String uri = uriBuilder.toString();
            IntentBuilder intentBuilder = new IntentBuilder();
            Intent intent = intentBuilder.buildBaseActivityIntentFromNxUrl(view.getContext(), uri);
            view.getContext().startActivity(intent);
        }
    }

    /**
     * The caller decides whether this row begins a section and so shows the header.
     */
    public void bind(@NonNull AttendeeListItem attendee, boolean showSectionHeader) {
        this.attendee = attendee;
        if (showSectionHeader) {
            String headerText = attendee.getSectionHeader();
            // A null or empty header falls back to the "other" string resource, so attendees with
            // no section still get a readable header.
            headerText = TextUtils.isEmpty(headerText) ? itemView.getResources().getString(R.string.other) : headerText;
            sectionHeader.setText(headerText);
            sectionHeader.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so the header takes no space in rows that do not start a
            // section.
            sectionHeader.setVisibility(View.GONE);
        }

        String initials = attendee.getInitials();

        // Avatar precedence is the remote URL first, then initials, then the default drawable.
        // Each branch sets both the image and the initials visibility because a recycled holder
        // may have shown either one.
        if (!TextUtils.isEmpty(attendee.getAvatarUrl())) {
            avatarLayout.getInitialsTextView().setVisibility(View.GONE);
            avatarLayout.getImageView().setVisibility(View.VISIBLE);

            // Double-brace initialization makes an anonymous Options subclass that fits the image
            // to center, skips animation, and shows the round default avatar while loading.
            ImageLoader.loadImage(avatarLayout.getImageView(), attendee.getAvatarUrl(), new ImageLoader.Options() {{
                fitCenter = true;
                dontAnimate = true;
                placeHolderId = R.drawable.default_avatar_round;
            }});
        } else if (!TextUtils.isEmpty(initials)) {
            avatarLayout.getInitialsTextView().setText(initials);
            avatarLayout.getInitialsTextView().setVisibility(View.VISIBLE);
            avatarLayout.getImageView().setVisibility(View.GONE);
        } else {
            avatarLayout.getInitialsTextView().setVisibility(View.GONE);
            avatarLayout.getImageView().setVisibility(View.VISIBLE);
            avatarLayout.getImageView().setImageResource(R.drawable.default_avatar_round);
        }

        String displayName = attendee.getOrderedDisplayName();
        // The name is always set and never hidden, unlike the title and organization.
        name.setText(displayName);

        String jobTitle = attendee.getJobTitle();
        setTextForTextView(jobTitle, title);

        String organization = attendee.getOrganization();
        setTextForTextView(organization, company);
    }

    /**
     * Hides the view for null or empty text and otherwise sets the text and shows it. For example,
     * a job title of "" hides the title, and a later bind with "Engineer" makes it visible again.
     */
    private void setTextForTextView(String text, TextView textView) {
        if (TextUtils.isEmpty(text)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
        }
    }

    public static AttendeeListItemViewHolder create(@NonNull ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_attendee_list, parent, false);

        return new AttendeeListItemViewHolder(view);
    }
}
