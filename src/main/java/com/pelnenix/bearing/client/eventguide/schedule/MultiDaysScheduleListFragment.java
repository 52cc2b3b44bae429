/*
 * Adds a day spinner above the schedule list. Loading first fetches the event's date range through
 * an activity-scoped date spinner view model, and the date-range callback fills the spinner. The
 * spinner's selection listener then loads the list for the chosen day. The chosen position is kept
 * in instance state and reselected when it still fits, otherwise the day closest to today in the
 * event's time zone is picked. Between onStart and onStop a local broadcast receiver turns on
 * auto-reload and reloads the date range when the schedule changes. Subclasses supply the spinner
 * view model class and its content and observed URIs.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.CallbackViewModel;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.schedule.adapter.DateSpinnerAdapter;
import com.pelnenix.bearing.client.eventguide.schedule.viewmodel.ScheduleDateSpinnerViewModel;
import com.pelnenix.bearing.client.eventguide.schedule.viewmodel.ScheduleDateSpinnerViewModelFactory;
import com.pelnenix.bearing.client.model.Event;

import java.util.Calendar;

/**
 * Class {@link MultiDaysScheduleListFragment} is only usable when the methods below are overridden:
 *
 * protected abstract Class<? extends ScheduleDateSpinnerViewModel> getDateSpinnerViewModelClass();
 * protected abstract Uri getSpinnerContentUri(Event event);
 * protected abstract Uri getSpinnerObservedContentChangeUri(Event event);
 */
public abstract class MultiDaysScheduleListFragment extends BaseScheduleListFragment {
    protected Spinner daySpinner;
    protected DateSpinnerAdapter dateSpinnerAdapter;
    protected ScheduleDateSpinnerViewModel dateSpinnerViewModel;

    private BroadcastReceiver receiver;
    /**
     * -1 means no day chosen yet; any other value is an index into dateSpinnerAdapter.
     */
    private int selectedDaySpinnerPosition = -1;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the day the user had picked before recreation.
            selectedDaySpinnerPosition = savedInstanceState.getInt("CURRENT_DATE_SELECTION");
        }
        Event event = Event.getSelectedEvent();
        // The base class has already finished the activity here, so dateSpinnerViewModel stays
        // null and the code that uses it checks for null.
        if (null == event) {
            return;
        }
        dateSpinnerViewModel = ViewModelProviders.of(requireActivity(), new ScheduleDateSpinnerViewModelFactory(event, getSpinnerContentUri(event), getSpinnerObservedContentChangeUri(event)))
                .get(getDateSpinnerViewModelClass());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        daySpinner = view.findViewById(R.id.cc_event_guide_schedule_spinner);
        // Starts without a cursor; onDateRangeChanged supplies one when dates arrive.
        dateSpinnerAdapter = new DateSpinnerAdapter(getActivity(), null);
    }

    @Override
    public void onStart(){
        super.onStart();
        // onStop clears the field, so each start builds and registers a fresh receiver.
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent != null) {
                        if ("com.pelnenix.bearing.client.eventguide.schedule".equals(intent.getAction())) {
                            enableReloadWhenContentChanged(true);
                            // Reloads the date range, which in turn reloads the list through the
                            // spinner.
                            loadData();
                        }
                    }
                }
            };
        }

        //listen the intent broadcast while the fragment is displayed.
        IntentFilter intentFilter = new IntentFilter("com.pelnenix.bearing.client.eventguide.schedule");
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onStop() {

        //stop listening to the intent broadcast when the fragment is not displayed.
        if (receiver != null) {
            // Unregistered before super.onStop so no broadcast is handled while stopping.
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(receiver);
            receiver = null;
        }

        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("CURRENT_DATE_SELECTION", selectedDaySpinnerPosition);
    }

    @Override
    protected void loadData() {
        // Replaces the base load: the list is not loaded directly but after the date range arrives
        // and a day is selected.
        if (dateSpinnerViewModel != null) {
            dateSpinnerViewModel.loadDateRangeData(false);
        }
    }

    protected void loadList(String selectedDate, boolean isReloading) {
        // Uses the fragment's current filter and no event oid.
        super.loadList(selectedDate, this.scheduleFilter, null, isReloading);
    }

    protected abstract Class<? extends ScheduleDateSpinnerViewModel> getDateSpinnerViewModelClass();

    protected abstract Uri getSpinnerContentUri(@NonNull Event event);
    protected abstract Uri getSpinnerObservedContentChangeUri(@NonNull Event event);

    @Override
    protected void setupViewModelCallbacks() {
        super.setupViewModelCallbacks();
        if (dateSpinnerViewModel != null) {
            dateSpinnerViewModel.setCallback((CallbackViewModel.ViewModelCallbacks<Cursor>) (oldCursor, newCursor) -> {
                // Every date-range result goes to onDateRangeChanged.
                onDateRangeChanged(newCursor);
            });
        }
    }

    @Override
    protected void clearViewModelCallbacks() {
        super.clearViewModelCallbacks();
        if (dateSpinnerViewModel != null) {
            dateSpinnerViewModel.clearCallback();
        }
    }

    @Override
    protected void enableReloadWhenContentChanged(boolean enableAutoReloadWhenContentChanged){
        super.enableReloadWhenContentChanged(enableAutoReloadWhenContentChanged);
        if (dateSpinnerViewModel != null) {
            dateSpinnerViewModel.setEnableReloadWhenContentChanged(enableAutoReloadWhenContentChanged);
        }
    }

    private void onDateRangeChanged(Cursor datesCursor) {
        // Results arriving with no activity, no spinner or no selected event are ignored.
        if (getActivity() == null || daySpinner == null) {
            return;
        }

        Event event = Event.getSelectedEvent();
        if (event == null) {
            return;
        }

        dateSpinnerAdapter.changeCursor(datesCursor);
        daySpinner.clearFocus();
        daySpinner.setAdapter(dateSpinnerAdapter);

        // The listener is added only once, even though date ranges may arrive many times.
        if (daySpinner.getOnItemSelectedListener() == null) {
            daySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                    selectedDaySpinnerPosition = position;
                    String selectedDate = "";
                    // A position of -1 leaves the selected date empty.
                    if (position != -1) {
                        selectedDate = dateSpinnerAdapter.getDateLookupValue(position);
                    }

                    // if the user selects a different day we want to load that day and take them there
                    // but if they haven't changed days then we want to save their place on the page
                    if (!selectedDate.equalsIgnoreCase(listViewModel.getSelectedDate()) && adapter != null) {
                        getRecyclerView().scrollToPosition(0);
                    }

                    timeZoneViewModel.setSelectedDateValue(selectedDate);
                    // This is the point where the list is loaded for a day.
                    loadList(selectedDate, false);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
        }

        setupSelectedSpinnerPosition(event);
    }

    protected void setupSelectedSpinnerPosition(@NonNull Event event) {
        Calendar today = Calendar.getInstance(event.timeZone());
        int positionInList;

        /*
         * If user selected date before navigating away, go to
         * that date first. Otherwise go to closest date.
         */
        if (selectedDaySpinnerPosition != -1 &&
                selectedDaySpinnerPosition < dateSpinnerAdapter.getCount() ) {
            positionInList = selectedDaySpinnerPosition;
        } else {
            positionInList = dateSpinnerAdapter.getClosestPositionToDate(event, today);
        }

        //If today not found in the list, just go first day.
        if (positionInList == -1) {
            // -1 from the closest-date lookup means today fell outside the range, so the first day
            // is picked.
            positionInList = 0;
        }

        String dateValue = dateSpinnerAdapter.getDateLookupValue(positionInList);

        // The time-zone view model gets the date value before the spinner selection is set.
        timeZoneViewModel.setSelectedDateValue(dateValue);
        daySpinner.setSelection(positionInList);
    }

    @Override
    protected int getListHeaderDisplayMode() {
        String selectedDate = listViewModel.getSelectedDate();

        // Compared with the before-event and after-event labels, which give header mode 0; every
        // real date gives mode 1.
        boolean isOutsideEventDate = selectedDate.equals(getString(R.string.schedule_schedule_before_event))
                || selectedDate.equals(getString(R.string.schedule_schedule_after_event));
        return isOutsideEventDate ? 0 : 1;
    }

    @Override
    protected int getContentId() {
        return R.layout.view_schedule_with_dropdown;
    }

}
