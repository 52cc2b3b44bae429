/*
 * Shows the selected event's schedule as a recycler list, with loading done by an activity-scoped
 * list view model and the adapter built inside the load-finished callback. onCreate picks the
 * schedule filter and hands it to the view model. The filter comes from the view model when the
 * fragment is recreated, otherwise from the arguments, then from the launching intent's data
 * string. onStart attaches the view model callbacks and loads only when the page is visible;
 * onStop detaches them and sets auto-reload for content changes. setUserVisibleHint repeats the
 * visible-page work when the page becomes visible. Subclasses change behaviour through the
 * protected hooks such as getObservedUri, getListViewModelClass, loadData and
 * getListHeaderDisplayMode.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ObservableArrayList;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.CallbackViewModel;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.schedule.adapter.ScheduleListRecyclerAdapter;
import com.pelnenix.bearing.client.eventguide.schedule.view.ScheduleItemAnimator;
import com.pelnenix.bearing.client.eventguide.schedule.viewmodel.BaseScheduleListViewModel;
import com.pelnenix.bearing.client.eventguide.schedule.viewmodel.ScheduleListItemData;
import com.pelnenix.bearing.client.eventguide.schedule.viewmodel.TimeZoneViewModel;
import com.pelnenix.bearing.client.eventguide.schedule.viewmodel.TimeZoneViewModelFactory;
import com.pelnenix.bearing.client.global.controller.RecyclerFragment;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.TimeZoneDisplay;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.view.EmptyScheduleRecyclerView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Base schedule list fragment, view model is {@link BaseScheduleListViewModel}. All schedule represents
 * adapter is {@link ScheduleListRecyclerAdapter}
 */
public class BaseScheduleListFragment extends RecyclerFragment {
    /**
     * Scoped to the activity, so it outlives configuration changes and keeps the schedule filter
     * that onCreate reads back on recreation.
     */
    protected BaseScheduleListViewModel listViewModel;
    /**
     * Stays null until the first load result arrives, then is reused for every later result; its
     * hash code also identifies this list in time-zone dialog broadcasts.
     */
    protected ScheduleListRecyclerAdapter adapter;
    /**
     * Null when no filter came from saved state, arguments or intent data; analytics and the
     * empty-view mode treat null as an unfiltered list.
     */
    protected ScheduleFilter scheduleFilter;
    protected TimeZoneViewModel timeZoneViewModel;
    /**
     * Non-null only while registered; registerBroadcastReceiver checks for null so the same
     * fragment never registers twice.
     */
    private BroadcastReceiver broadcastReceiver;
    /**
     * Last value given to setUserVisibleHint, kept so only visibility transitions trigger work.
     */
    private boolean isVisible;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When no event is selected the activity is finished and no view model is created, so
        // listViewModel stays null; the later null checks on it cover this case.
        Event event = Event.getSelectedEvent();
        if (null == event) {
            //if no event exists, close the screen.
            requireActivity().finish();
            return;
        }

        timeZoneViewModel = ViewModelProviders.of(this, new TimeZoneViewModelFactory(event)).get(TimeZoneViewModel.class);
        FragmentActivity fragmentActivity = requireActivity();
        Uri observedUri = getObservedUri();
        // The factory receives the URI from getObservedUri and the class comes from
        // getListViewModelClass, so subclasses can observe other content with their own view model
        // type.
        listViewModel = ViewModelProviders.of(fragmentActivity, new BaseScheduleListViewModel.Factory(observedUri))
                .get(getListViewModelClass());

        Bundle args = getArguments();
        //restore ScheduleFilter from saved view model's schedule filter
        //We only do this when current fragment is restored due to configuration change.
        if (savedInstanceState != null){
            scheduleFilter = listViewModel.getScheduleFilter();
        } else if (args != null) {
            //see if any schedule filter requested from arguments
            String filterQueryString = args.getString("filterQueryString");
            // A missing or empty "filterQueryString" argument leaves the filter null.
            if (!TextUtils.isEmpty(filterQueryString)) {
                scheduleFilter = new ScheduleFilter(filterQueryString);
            }
        }

        //see if any schedule filter requested from intent data string.
        //And this only happens when current activity is opened through intent, and we only do this
        // when no schedule filter found in arguments above.
        if (scheduleFilter == null && getActivity() != null && !TextUtils.isEmpty(getActivity().getIntent().getDataString())) {
            // Used only as a fallback, after neither saved state nor arguments gave a filter.
            scheduleFilter = new ScheduleFilter(getActivity().getIntent().getDataString());
        }

        // Called even when the filter is null.
        listViewModel.setInitialScheduleFilter(scheduleFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = super.onCreateView(inflater, container, savedInstanceState);

        if (getActivity() != null) {
            // Runs only when attached to an activity, because the divider needs a context.
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
            getRecyclerView().addItemDecoration(dividerItemDecoration);
            getRecyclerView().setItemAnimator(new ScheduleItemAnimator());
        }
        return contentView;
    }

    @Override
    public void onStart() {
        super.onStart();

        String title = "";
        if (getActivity() != null) {
            // The extra may be absent and return null; TextUtils.isEmpty covers both null and
            // empty, so the title changes only when a display name was passed.
            title = getActivity().getIntent().getStringExtra("launch_item_display_name");
        }
        if (!TextUtils.isEmpty(title)) {
            getActivity().setTitle(title);
        }

        // Callbacks are attached before any load so the first result is delivered to this
        // fragment.
        setupViewModelCallbacks();

        // A page that is not visible skips loading and metrics here; setUserVisibleHint does that
        // work once it becomes visible.
        if (getUserVisibleHint()){
            triggerPageViewedGameAchievement();
            logEventPageViewedMetrics();
            loadData();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Event event = Event.getSelectedEvent();
        // Setting the display type to EVENT before showing the dialog makes
        // hasTimeZoneDisplayTypeBeenSet true, so the dialog appears once per event, not on every
        // resume.
        if (event != null && shouldShowFirstTimeDialog(event)) {
            TimeZoneDisplay.setTimeZoneDisplayType(event.getOid(), TimeZoneDisplay.DisplayType.EVENT);
            showTimeZoneDialog(event.getOid());
        }
    }

    private boolean shouldShowFirstTimeDialog(Event event) {
        // All three must hold: the event's time zone ID differs from the device default, time-zone
        // display is enabled for the event, and no display type has been chosen yet.
        return !event.getTimeZone().equals(TimeZone.getDefault().getID()) && TimeZoneDisplay.isTimeZoneDisplayEnabled(event) && !TimeZoneDisplay.hasTimeZoneDisplayTypeBeenSet(event.getOid());
    }

    protected void registerBroadcastReceiver() {
        final Event event = Event.getSelectedEvent();
        // Registers only when no receiver is held, an event is selected and time-zone display is
        // enabled for it.
        if (broadcastReceiver == null && event != null && TimeZoneDisplay.isTimeZoneDisplayEnabled(event)) {
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    if (intent != null) {
                        // The dialog action is handled only when its "context_identifier" extra
                        // equals this adapter's hash code, so broadcasts meant for another list's
                        // adapter are ignored.
                        if (adapter != null && "com.pelnenix.bearing.client.eventguide.scheduleTimeZoneDialog".equals(intent.getAction()) && intent.getExtras() != null && adapter.hashCode() == intent.getExtras().getInt("context_identifier")) {
                            final String eventOid = intent.getExtras().getString("event_oid");
                            if (!TextUtils.isEmpty(eventOid)) {
                                showTimeZoneDialog(eventOid);
                            }
                        } else if ("com.pelnenix.bearing.client.eventguide.schedule".equals(intent.getAction())) {
                            if (listViewModel != null){
                                listViewModel.onContentChanged();
                            }
                        }
                    }
                }
            };
            // Set action to be listened.
            if (getActivity() != null) {
                IntentFilter intentFilter = new IntentFilter("com.pelnenix.bearing.client.eventguide.scheduleTimeZoneDialog");
                intentFilter.addAction("com.pelnenix.bearing.client.eventguide.schedule");
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, intentFilter);
            }
        }
    }

    private void unregisterBroadcastReciever() {
        if (getActivity() != null) {
            // The field is cleared before unregistering so a later registerBroadcastReceiver can
            // build a new receiver; with no activity attached nothing happens and the field is
            // kept.
            BroadcastReceiver receiver = broadcastReceiver;
            broadcastReceiver = null;
            if (receiver != null){
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
            }
        }
    }

    private void showTimeZoneDialog(String eventOid) {
        if (!TextUtils.isEmpty(eventOid)) {
            Bundle bundle = new Bundle();
            // The dialog gets the event oid, its current display type and the table the list reads
            // from.
            bundle.putString("event_oid", eventOid);
            bundle.putSerializable("event_time_zone_display_type", TimeZoneDisplay.getTimeZoneDisplayType(eventOid));
            bundle.putString("table_name", listViewModel.getScheduleEntityTableName());
            ScheduleTimeZoneDialog scheduleTimeZoneDialog = new ScheduleTimeZoneDialog();
            scheduleTimeZoneDialog.setArguments(bundle);
            scheduleTimeZoneDialog.show(getChildFragmentManager(), "schedule_time_zone_dialog");
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Callbacks are cleared first so no load result reaches the fragment while it is stopped.
        clearViewModelCallbacks();
        if (getUserVisibleHint() && this.getActivity() != null) {
            // Auto-reload is on after a real stop, so schedule changes made while away trigger a
            // reload, and off during a configuration change.
            boolean enableAutoReloadWhenContentChanged = !this.getActivity().isChangingConfigurations();
            enableReloadWhenContentChanged(enableAutoReloadWhenContentChanged);
        }

        unregisterBroadcastReciever();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Hidden after being visible turns auto-reload on; visible after being hidden, and only
        // once added, does the same work as a visible onStart.
        if (!isVisibleToUser && isVisible) {
            /*
             * If we navigate away from the fragment, we want to turn on auto reloads
             * so that the fragment will reload if the schedule is changed while it's not visible.
             */
            enableReloadWhenContentChanged(true);
        } else if (isVisibleToUser && !isVisible && isAdded()) {
            triggerPageViewedGameAchievement();
            logEventPageViewedMetrics();
            loadData();
        }
        isVisible = isVisibleToUser;
    }

    protected void logEventPageViewedMetrics() {
        TrackedParameterMap metricsVariables = new TrackedParameterMap();
        metricsVariables.put(TrackedParameterType.VIEW_TITLE, getAnalyticsTitle());
        // The analytics view type depends on whether a filter is active.
        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, getAnalyticsType(), "activities", getArguments(), metricsVariables);
    }

    private void triggerPageViewedGameAchievement() {
        PlayerAction.TriggerName eventType = PlayerAction.TriggerName.VIEW_SCHEDULE;
        triggerGameAchievement(eventType);
    }

    private void triggerGameAchievement(PlayerAction.TriggerName eventType) {
        if (getActivity() instanceof GuideActivity) {
            ((GuideActivity) getActivity()).registerPlayerAction(eventType);
        }
    }

    protected String getAnalyticsTitle() {
        return getString(R.string.analytics_schedule_page_view_title);
    }

    private TrackedParameterType getAnalyticsType() {
        // A filter object without an active filter still counts as an unfiltered list.
        return scheduleFilter != null && scheduleFilter.hasFilter() ? TrackedParameterType.VIEW_TYPE_FILTERED_LIST :
            TrackedParameterType.VIEW_TYPE_LIST;
    }

    @Override
    protected int getContentId() {
        return R.layout.schedule_list_layout;
    }

    protected void loadData() {
        // Loads with no selected date, no event oid and not as a reload.
        loadList(null, scheduleFilter, null, false);
    }

    protected int getListEmptyViewMode() {
        // Mode 1 when a filter is active, else mode 0; passed to the empty view on every load.
        return null != scheduleFilter && scheduleFilter.hasFilter() ? 1 : 0;
    }

    protected Class<? extends BaseScheduleListViewModel> getListViewModelClass() {
        return BaseScheduleListViewModel.class;
    }

    protected int getListHeaderDisplayMode() {
        return 0;
    }

    protected Uri getObservedUri() {
        return EventContentProvider.buildListUri(Event.getSelectedEvent(), "activity-tracks").build();
    }

    protected void setupViewModelCallbacks() {
        if (listViewModel != null) {
            listViewModel.setCallback(getOnListFinishLoadingCallback());
            listViewModel.setOnUserActionsCallback(getOnUserActionCallback());
        }
    }

    protected void clearViewModelCallbacks() {
        if (listViewModel != null) {
            listViewModel.clearCallback();
            listViewModel.clearUserAction();
        }
    }

    protected boolean loadList(String selectedDate, ScheduleFilter scheduleFilter, String eventOid, boolean isReloading) {
        // Returns false when onCreate ended early without a view model; otherwise returns the view
        // model's own result.
        if (listViewModel == null) {
            return false;
        }
        return listViewModel.loadScheduleListData(selectedDate, scheduleFilter, eventOid, isReloading);
    }

    private CallbackViewModel.ViewModelCallbacks<ObservableArrayList<ScheduleListItemData>> getOnListFinishLoadingCallback() {
        // Runs on every load result; oldList is the previous data and newList the data to show.
        return (oldList, newList) -> {
            Event event = Event.getSelectedEvent();
            if (event == null) {
                return;
            }
            final String eventOid = event.getOid();

            // Built only on the first result, with a time format from the device's 12/24-hour
            // setting. Its toggle listener triggers the ADD_SESSION achievement only when
            // isPersonalSchedule is true, then forwards every toggle to the view model.
            if (adapter == null) {
                SimpleDateFormat timeFormat = getEventTimeFormat(event);
                adapter = new ScheduleListRecyclerAdapter(timeZoneViewModel, event.timeZone(), timeFormat);
                adapter.setOnToggleListener((position, sessionId, isPersonalSchedule, ignored) -> {
                    if (isPersonalSchedule) {
                        triggerGameAchievement(PlayerAction.TriggerName.ADD_SESSION);
                    }
                    handleAddToScheduleAction(eventOid, position, sessionId, isPersonalSchedule);
                });
            }
            // A null old list marks the first load, and only then does the list scroll to the
            // current date.
            boolean shouldAutoScroll = oldList == null;
            ((EmptyScheduleRecyclerView) getRecyclerView()).setEmptyViewMode(getListEmptyViewMode());
            adapter.setHeaderDisplayMode(getListHeaderDisplayMode());
            adapter.setScheduleAddEnabled(event.isSessionSchedulingEnabled());
            adapter.setSessionCapacityIntegrationEnabled(event.getSessionCapacityIntegrationEnabled());
            adapter.setItems(newList);

            // Attached only when not already set, so later results update the current adapter in
            // place.
            if (getRecyclerView().getAdapter() != adapter) {
                getRecyclerView().setAdapter(adapter);
            }
            setLoading(false);
            handleAutoScrolledPosition(shouldAutoScroll);
            postOnLoadFinished();
        };
    }

    protected void postOnLoadFinished(){}

    private BaseScheduleListViewModel.OnUserActionsCallback getOnUserActionCallback(){
        return new BaseScheduleListViewModel.OnUserActionsCallback() {
            @Override
            public void onSuccess(boolean isAddedToSchedule) {
                // Only additions show a toast; removals finish silently.
                if (isAddedToSchedule) {
                    Toast.makeText(ApplicationDelegate.getContext(),
                            ApplicationDelegate.getContext().getResources().getString(R.string.schedule_added_to_schedule_message),
                            Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    protected void handleAutoScrolledPosition(boolean isFirstTime) {
        Event event = Event.getSelectedEvent();
        if (event == null || getRecyclerView() == null) {
            //Either no event exists or we're unable to scroll.
            return;
        }
        // On first load, "now" is taken in the event's time zone, not the device's, and the list
        // scrolls to the row closest to it.
        if (isFirstTime) {
            Calendar today = Calendar.getInstance(TimeZone.getTimeZone(event.getTimeZone()));

            int positionInList = adapter.getClosestPositionToDate(today);
            //If today not found in the list, just go first day.
            if (positionInList == -1) {
                // -1 means the adapter found no matching date, so the list starts at the first
                // row.
                positionInList = 0;
            }

            getRecyclerView().scrollToPosition(positionInList);
        }
    }

    private void handleAddToScheduleAction(String eventOid,
                                           int holderPosition,
                                           String sessionId,
                                           boolean clickType) {
        if (listViewModel != null){
            // clickType is passed on as given.
            listViewModel.toggleAddToScheduleForLimitedCapacitySession(eventOid, holderPosition, sessionId, clickType);
        }
    }

    protected void enableReloadWhenContentChanged(boolean enableAutoReloadWhenContentChanged) {
        if (listViewModel != null){
            // Does nothing when the view model was never created.
            listViewModel.setEnableReloadWhenContentChanged(enableAutoReloadWhenContentChanged);
        }
    }

    private SimpleDateFormat getEventTimeFormat(@NonNull Event event) {
        SimpleDateFormat timeFormat;
        // In the 24-hour case "HH:mm" shows 14:05, and in the 12-hour case "h:mm a" shows 2:05 PM
        // in an English locale.
        if (DateFormat.is24HourFormat(ApplicationDelegate.getContext())) {
            timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        } else {
            timeFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());
        }
        // Times are formatted in the event's time zone so they match the event's schedule, not the
        // device clock.
        timeFormat.setTimeZone(event.timeZone());
        return timeFormat;
    }
}
