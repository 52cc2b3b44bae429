/*
 * Builds the badge view once in onCreateView from the selected event, the current user and the
 * attendee row whose ident matches the user's. Each text field is hidden when it has no value. The
 * same fragment works embedded or as a dialog, and only the embedded form sets the activity title
 * in onStart.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;

/**
 * The signed-in user's badge for the event (nx://myBadge): the event's name over the user's name,
 * job title and organization as the event's attendee list has them. Shown in a screen's container,
 * or as a dialog.
 */
public class MyBadgeDialogFragment extends DialogFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.my_badge_layout, container, false);
        Event event = Event.getSelectedEvent();
        User user = User.getInstance();
        String ident = user.getIdent();
        // An empty ident skips the query, so the badge shows no job title or organization and the
        // name falls back below.
        Attendee attendee = TextUtils.isEmpty(ident) ? null
                : SyncObject.findFirstByCriteria(Attendee.class, "ident = ?", ident);
        String name = attendee != null ? attendee.fullNameWithSuffix() : null;
        // A missing attendee or an empty full name falls back to the user's display name.
        if (TextUtils.isEmpty(name)) {
            name = user.displayName();
        }
        show(view, R.id.my_badge_event, event != null ? event.getName() : null);
        show(view, R.id.my_badge_name, name);
        show(view, R.id.my_badge_title, attendee != null ? attendee.getJobTitle() : null);
        show(view, R.id.my_badge_organization, attendee != null ? attendee.getOrganizationName() : null);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // As a dialog the hosting screen keeps its own title; only when embedded does the activity
        // title change.
        if (!getShowsDialog() && getActivity() != null) {
            getActivity().setTitle(R.string.profile_nav_my_badge);
        }
    }

    private static void show(View root, int id, @Nullable String text) {
        TextView view = root.findViewById(id);
        view.setText(text);
        // GONE rather than INVISIBLE, so an empty field takes no space and the remaining lines
        // close up.
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }
}
