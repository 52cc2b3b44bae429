/*
 * Binds a single header item for a contactable person: name, job title and company, an avatar, an
 * optional warning line and a bar of note, message, contact and meeting buttons. All content comes
 * from the one section object given to the constructor, which is read again at tap time to fetch
 * its callback. Button taps are reported to that callback as indices 0 for note, 1 for message, 2
 * for contact and 3 for meeting. The button bar appears only when OpenedEvent reports that feature
 * enabled and the person is visible on the attendee list.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.detail.DetailButtonUtil;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.ContactablePersonDetailMainSection;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.view.PersonAvatarPendingImageLayout;
import com.pelnenix.view.StyledCustomToggleButton;
import com.pelnenix.view.glide.TintableTarget;

public class ContactablePersonMainSectionDataBinder extends RecyclerViewDataBinder<ContactablePersonMainSectionDataBinder.ViewHolder> {

    /**
     * This is the source of every bound value and of the tap callback. If it is null, nothing is
     * bound.
     */
    private final ContactablePersonDetailMainSection data;

    public ContactablePersonMainSectionDataBinder(RecyclerViewDataBindAdapter adapter, ContactablePersonDetailMainSection data) {
        super(adapter);
        this.data = data;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup viewGroup) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        final View view = inflater.inflate(R.layout.view_attendee_detail_main_section, viewGroup, false);

        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        // With no data the holder is left exactly as inflated, even though getItemCount still
        // reports one item.
        if (data == null) {
            return;
        }

        setupTextView(holder.name, data.getName());
        setupTextView(holder.title, data.getJobTitle());
        setupTextView(holder.company, data.getCompany());
        String mainImageUrl = data.getImageUrl();

        // Avatar fallback order: a remote image if a URL exists, with the progress bar shown while
        // it loads; otherwise the initials text; otherwise the default avatar drawable.
        if (!TextUtils.isEmpty(mainImageUrl)) {
            holder.avatarLayout.getInitialsTextView().setVisibility(View.GONE);
            holder.avatarLayout.getProgressBar().setVisibility(View.VISIBLE);
            holder.avatarLayout.getImageView().setVisibility(View.VISIBLE);
            ImageLoader.loadImage(new TintableTarget(holder.avatarLayout.getImageView(), false,
                    R.color.cc_medium_grey), mainImageUrl, new ImageLoader.Options());
        } else if (!TextUtils.isEmpty(getData().getInitials())) {
            holder.avatarLayout.getInitialsTextView().setText(getData().getInitials());
            holder.avatarLayout.getInitialsTextView().setVisibility(View.VISIBLE);
            holder.avatarLayout.getProgressBar().setVisibility(View.GONE);
            holder.avatarLayout.getImageView().setVisibility(View.GONE);
        } else {
            holder.avatarLayout.getInitialsTextView().setVisibility(View.GONE);
            holder.avatarLayout.getProgressBar().setVisibility(View.GONE);
            holder.avatarLayout.getImageView().setVisibility(View.VISIBLE);
            holder.avatarLayout.getImageView().setImageResource(R.drawable.default_contact_avatar);
        }

        // A resource id of 0 means no warning; any other value is treated as a string resource and
        // shown.
        if (data.getWarningTextRes() == 0) {
            holder.inactiveState.setVisibility(View.GONE);
        }
        else {
            holder.inactiveState.setVisibility(View.VISIBLE);
            holder.inactiveState.setText(data.getWarningTextRes());
        }

        OpenedEvent openedEvent = new OpenedEvent();
        // Both conditions must hold for the divider and button bar to appear; otherwise no button
        // is set up on this bind.
        if (openedEvent.isMyStuffEnabled() && data.isVisibleOnAttendeeList()) {
            holder.divider.setVisibility(View.VISIBLE);
            holder.mainButtonbar.setVisibility(View.VISIBLE);
            setupNoteButton(holder.noteButton);
            setupMessageButton(holder.messageButton);
            setupContactButton(holder.contactButton);
            setupMeetingButton(holder.meetingButton);
        }
        else {
            holder.divider.setVisibility(View.GONE);
            holder.mainButtonbar.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the view for null or empty text so empty fields take no space, and shows it otherwise.
     */
    private void setupTextView(TextView textView, String data) {
        if (!TextUtils.isEmpty(data)) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(data);
        }
        else {
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * The note button reports index 0. Like callbackToMain, it looks the callback up at tap time
     * and skips the call when it is null.
     */
    private void setupNoteButton(@NonNull StyledCustomToggleButton noteButton) {
        noteButton.setCheckedState(data.shouldFillNoteButton());
        DetailButtonUtil.setDetailButtonText(noteButton, DetailButtonUtil.DetailButtonType.NOTE);
        noteButton.setOnClickListener(view -> {
            ContactablePersonDetailMainCallback callback = data.getCallback();
            if (callback != null) {
                callback.bottomButtonClicked(0);
            }
        });
    }

    /**
     * The checked state is applied before the visibility check, so it is set even when the button
     * ends up hidden. When the button is shown, taps report index 1.
     */
    private void setupMessageButton(@NonNull StyledCustomToggleButton messageButton) {
        messageButton.setCheckedState(data.shouldFillMessagingIcon());
        if (!data.shouldAddMessagingIcon()) {
            messageButton.setVisibility(View.GONE);
        }
        else {
            DetailButtonUtil.setDetailButtonText(messageButton, DetailButtonUtil.DetailButtonType.MESSAGE);
            messageButton.setOnClickListener(view -> callbackToMain(1));
        }
    }

    /**
     * Starts from an unchecked, unclickable button. State 1 adds a listener reporting index 2;
     * setting a listener makes the view clickable again, so only that state responds to taps.
     * Pending shows its label, coloured text and pending icon, while established shows the
     * accepted icon and the checked state. Any other value leaves the button unchecked and
     * unclickable.
     */
    private void setupContactButton(@NonNull StyledCustomToggleButton contactButton) {
        contactButton.setCheckedState(false);
        contactButton.setClickable(false);
        switch (data.getContactButtonState()) {
            case 0: // hidden
                contactButton.setVisibility(View.GONE);
                break;
            case 1: // invite
                contactButton.setOnClickListener(view -> callbackToMain(2));
                break;
            case 2: // pending
                DetailButtonUtil.setDetailButtonText(contactButton, DetailButtonUtil.DetailButtonType.CONTACT);
                contactButton.setTextColor(ContextCompat.getColor(contactButton.getContext(), R.color.session_detail_checked_in_text));
                contactButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(
                        contactButton.getContext(), R.drawable.icon_contact_pending), null, null);
                break;
            case 3: // established
                contactButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(
                        contactButton.getContext(), R.drawable.icon_contact_accepted), null, null);
                contactButton.setCheckedState(true);
                DetailButtonUtil.setDetailButtonText(contactButton, DetailButtonUtil.DetailButtonType.CONTACT);
                break;
            default:
                break;
        }
    }

    /**
     * Always unchecked. The button is hidden unless the data asks for the meeting icon, in which
     * case taps report index 3.
     */
    private void setupMeetingButton(@NonNull StyledCustomToggleButton meetingButton) {
        meetingButton.setCheckedState(false);
        if (!data.shouldAddMeetingIcon()) {
            meetingButton.setVisibility(View.GONE);
        }
        else {
            meetingButton.setOnClickListener(view -> callbackToMain(3));
        }
    }

    /**
     * The callback is read at tap time, not at bind time, and a null callback makes the tap a
     * no-op.
     */
    private void callbackToMain(int bottomButtonIndex) {
        ContactablePersonDetailMainCallback callback = data.getCallback();
        if (callback != null) {
            callback.bottomButtonClicked(bottomButtonIndex);
        }
    }

    public ContactablePersonDetailMainSection getData() {
        return data;
    }

    @Override
    public int getItemCount() {
        return 1; //always 1 section.
    }

    /**
     * Holds the views of the inflated main-section layout; bindViewHolder toggles divider and
     * mainButtonbar together.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView company;
        TextView title;
        TextView inactiveState;
        PersonAvatarPendingImageLayout avatarLayout;
        StyledCustomToggleButton noteButton;
        StyledCustomToggleButton messageButton;
        StyledCustomToggleButton contactButton;
        StyledCustomToggleButton meetingButton;
        public View divider;
        public LinearLayout mainButtonbar;

        public ViewHolder(View view) {
            super(view);

            name = (TextView)view.findViewById(R.id.view_attendee_detail_name);
            company = (TextView)view.findViewById(R.id.view_attendee_detail_company);
            title = (TextView)view.findViewById(R.id.view_attendee_detail_job_title);
            inactiveState = (TextView)view.findViewById(R.id.view_attendee_inactive_state);
            avatarLayout = (PersonAvatarPendingImageLayout) view.findViewById(R.id.view_attendee_detail_avatar_container);

            noteButton = (StyledCustomToggleButton) view.findViewById(R.id.view_attendee_detail_buttonbar_note);
            messageButton = (StyledCustomToggleButton) view.findViewById(R.id.view_attendee_detail_buttonbar_message);
            contactButton = (StyledCustomToggleButton) view.findViewById(R.id.view_attendee_detail_buttonbar_contact);
            meetingButton = (StyledCustomToggleButton) view.findViewById(R.id.view_attendee_detail_buttonbar_meeting);

            divider = view.findViewById(R.id.view_attendee_divider);
            mainButtonbar = (LinearLayout)view.findViewById(R.id.view_attendee_detail_main_buttonbar);
        }
    }
}
