/*
 * Sets up the shared multi-day schedule list for the user's own schedule by supplying its view
 * model classes and the content Uris to load and watch. The list and the date spinner both watch
 * the event's "my-schedule" list Uri, so a change to that Uri refreshes both. The spinner's days
 * come from a separate dates Uri.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.schedule.viewmodel.AllSessionsScheduleDateSpinnerViewModel;
import com.pelnenix.bearing.client.eventguide.schedule.viewmodel.BaseScheduleListViewModel;
import com.pelnenix.bearing.client.eventguide.schedule.viewmodel.MyScheduleListViewModel;
import com.pelnenix.bearing.client.eventguide.schedule.viewmodel.ScheduleDateSpinnerViewModel;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.EventContentProvider;

/**
 * The user's own schedule (sessions added and appointments not declined), day by day.
 */
public class MyScheduleListFragment extends MultiDaysScheduleListFragment {

    @Override
    protected Class<? extends BaseScheduleListViewModel> getListViewModelClass() {
        return MyScheduleListViewModel.class;
    }

    @Override
    protected Class<? extends ScheduleDateSpinnerViewModel> getDateSpinnerViewModelClass() {
        return MyScheduleDateSpinnerViewModel.class;
    }

    @Override
    protected Uri getObservedUri() {
        // Reads the selected event when this method is called, so the list follows whichever event
        // is selected at that moment.
        return EventContentProvider.buildListUri(Event.getSelectedEvent(), "my-schedule").build();
    }

    @Override
    protected Uri getSpinnerContentUri(@NonNull Event event) {
        // The spinner's days come from the My Schedule dates query instead of the full schedule's
        // dates.
        return EventContentProvider.buildMyScheduleDatesUri(event);
    }

    @Override
    protected Uri getSpinnerObservedContentChangeUri(@NonNull Event event) {
        // The same Uri as the list's, so the spinner reloads its days whenever the list's data
        // changes.
        return EventContentProvider.buildListUri(event, "my-schedule").build();
    }

    @Override
    protected String getAnalyticsTitle() {
        return getString(R.string.schedule_my_schedule_tab_title);
    }

    /**
     * Date spinner of My Schedule; a class of its own so it is not shared with the full schedule's
     * spinner in the activity's view model store.
     */
    public static class MyScheduleDateSpinnerViewModel extends AllSessionsScheduleDateSpinnerViewModel {
        /**
         * Only forwards its arguments; the separate class is all that keeps its instance apart
         * from the full schedule's spinner.
         */
        public MyScheduleDateSpinnerViewModel(Event event, Uri spinnerUri, Uri observedUri) {
            super(event, spinnerUri, observedUri);
        }
    }
}
