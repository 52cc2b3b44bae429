/*
 * Binds the attendee list header: a hidden-attendee prompt, an optional status line and a button.
 * The button asks a HiddenAttendeePromptViewModel to make the user visible for the most recently
 * bound event, with a spinner shown beside it.
 */
package com.pelnenix.bearing.client.eventguide.controller.attendeelist.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.R;

public class AttendeeListHeaderViewHolder {

    private final HiddenAttendeePromptViewModel viewModel;
    /**
     * Set by bind and read when the button is clicked, so a click before bind passes null.
     */
    private String eventOid;

    public final View hiddenAttendeePromptContainer;
    public final TextView textMessageView;
    public final View makeMeVisibleButton;
    private final View makeMeVisibleSpinner;

    public AttendeeListHeaderViewHolder(@NonNull View itemView) {
        this.viewModel = new HiddenAttendeePromptViewModel();

        this.hiddenAttendeePromptContainer = itemView.findViewById(R.id.empty_state_hidden_attendee_prompt);
        this.textMessageView = itemView.findViewById(R.id.text_message);

        this.makeMeVisibleButton = itemView.findViewById(R.id.make_me_visible_button);
        this.makeMeVisibleSpinner = itemView.findViewById(R.id.header_view_dialog_progress_bar);

        // The listener reads eventOid at click time rather than at construction, so it always uses
        // the latest bind.
        this.makeMeVisibleButton.setOnClickListener(v -> {
            viewModel.makeMeVisible(eventOid, makeMeVisibleButton, makeMeVisibleSpinner);
        });
    }

    public void bind(@NonNull String eventOid, @Nullable String messageText, boolean isUserHidden, boolean isQueryEmpty) {
        this.eventOid = eventOid;

        int viewVisibility = View.GONE;

        // The prompt is shown only for a hidden user viewing the unfiltered list; a search hides
        // it.
        if (isUserHidden && isQueryEmpty) {
            viewVisibility = View.VISIBLE;
        }

        hiddenAttendeePromptContainer.setVisibility(viewVisibility);

        // A null or empty message hides the line instead of showing blank text.
        if (TextUtils.isEmpty(messageText)) {
            textMessageView.setVisibility(View.GONE);
        } else {
            textMessageView.setText(messageText);
            textMessageView.setVisibility(View.VISIBLE);
        }
    }
}
