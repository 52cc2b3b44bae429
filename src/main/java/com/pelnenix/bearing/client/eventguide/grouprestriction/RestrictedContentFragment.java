/*
 * Fills a standard empty-list layout with an alert icon, a restricted-access title and an
 * explanation, and puts the same title on the hosting activity.
 */
package com.pelnenix.bearing.client.eventguide.grouprestriction;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pelnenix.bearing.R;
import com.pelnenix.view.EmptyListViewHolder;

/**
 * Shown instead of content the user's groups may not see (nx://restrictedContent, or a detail
 * whose entity is restricted): tells the user the content is restricted to certain attendees.
 */
public class RestrictedContentFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.empty_list_view, container, false);
        EmptyListViewHolder holder = new EmptyListViewHolder(view);
        holder.hideAllElements();
        holder.setIconDrawableRes(R.drawable.icon_alert);
        holder.setTitleText(getString(R.string.restricted_access_dialog_title));
        holder.setDescriptionText(getString(R.string.restricted_content_message));
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set in onStart rather than onCreateView, so the title is applied again each time the
        // fragment restarts, and skipped while no activity is attached.
        if (getActivity() != null) {
            getActivity().setTitle(R.string.restricted_access_dialog_title);
        }
    }
}
