/*
 * Shows the members of a group conversation as a plain text list and opens an attendee page on
 * tap. onViewCreated copies the messaging ids from the arguments into a field. An AsyncTask then
 * looks each id up in the attendee store off the main thread and hands the names to the list
 * adapter. Rows follow the order of messagingIds, which lets onListItemClick map a position back
 * to an id.
 */
package com.pelnenix.bearing.client.eventguide.messaging.view.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.ListFragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigation.access.NavigationHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The people of a group conversation (argument "attendee_list": their messaging ids); a tap opens
 * the person's attendee page.
 */
public class RecipientListFragment extends ListFragment {

    /**
     * Kept in argument order; the row at position i belongs to messagingIds.get(i).
     */
    private final List<String> messagingIds = new ArrayList<>();

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String[] ids = getArguments() == null ? null : getArguments().getStringArray("attendee_list");
        // Cleared first so a recreated view does not append the same ids a second time.
        messagingIds.clear();
        if (ids != null) {
            messagingIds.addAll(Arrays.asList(ids));
        }
        if (getActivity() != null) {
            getActivity().setTitle(R.string.messaging_recipients_title);
        }
        // Resolved before the task starts, so doInBackground needs no context of its own.
        final String nameUnavailable = getString(R.string.messaging_errors_name_unavailable);
        new AsyncTask<Void, Void, List<String>>() {
            @Override
            protected List<String> doInBackground(Void... voids) {
                List<String> names = new ArrayList<>();
                for (String id : messagingIds) {
                    Attendee attendee = SyncObject.findFirstByField(Attendee.class, "messaging_id", id);
                    String name = attendee == null ? null : attendee.fullNameWithSuffix();
                    // A missing attendee or name still gives a row, keeping names the same length
                    // and order as messagingIds; e.g. three ids with the second unknown give
                    // [name, unavailable text, name].
                    names.add(name == null ? nameUnavailable : name);
                }
                return names;
            }

            @Override
            protected void onPostExecute(List<String> names) {
                // The fragment may have been detached before the lookup finished; requireContext
                // would throw then, so the adapter is set only while it is added.
                if (isAdded()) {
                    setListAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, names));
                }
            }
        }.execute();
    }

    @Override
    public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id) {
        // Ignores a position outside the id list.
        if (position < messagingIds.size()) {
            NavigationHelper.navigateToAttendee(messagingIds.get(position), getActivity());
        }
    }
}
