/*
 * Queries schedule rows through the content resolver on one background thread and posts them to
 * the main thread, where deliverResult publishes them as the observed list. A counter drops the
 * results of loads that a later load has overtaken. The query criteria come from the overridable
 * getScheduleCriteriaHelper. The last date, filter and search term are kept so that content
 * changes can repeat the load. A toggle marks its row busy by setting the mutated item back into
 * the observable list, then saves the change through MyScheduleHandler or passes a
 * limited-capacity session to SessionRequirements. Schedule broadcasts then update matching rows
 * in place, and onCleared stops the executor.
 */
package com.pelnenix.bearing.client.eventguide.schedule.viewmodel;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ObservableArrayList;
import androidx.lifecycle.ObservedViewModel;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleCriteriaHelper;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleFilter;
import com.pelnenix.bearing.client.eventguide.schedule.SessionRequirements;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedParameterContext;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads the rows of a schedule list (all sessions by default) for a date, filter and search term,
 * and adds sessions to or removes them from the user's schedule from the list.
 */
@Keep
public class BaseScheduleListViewModel extends ObservedViewModel<ObservableArrayList<ScheduleListItemData>> {

    private static final String TAG = BaseScheduleListViewModel.class.getSimpleName();

    /**
     * Reports the outcome of a toggle started from the list.
     */
    public interface OnUserActionsCallback {
        /**
         * Called on the main thread only after an add or remove is saved with result 0, and
         * receives the value of add. Reservations of limited-capacity sessions never call it.
         */
        void onSuccess(boolean isAddedToSchedule);
    }

    /**
     * Builds any subclass through its public (Uri) constructor.
     */
    public static class Factory implements ViewModelProvider.Factory {
        private final Uri contentUri;

        public Factory(Uri contentUri) {
            this.contentUri = contentUri;
        }

        @NonNull
        @Override
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            // The subclass must declare a public constructor that takes exactly one Uri. A missing
            // constructor, or one that throws, is rethrown as IllegalArgumentException naming the
            // class.
            try {
                return modelClass.getConstructor(Uri.class).newInstance(contentUri);
            } catch (Exception e) {
                throw new IllegalArgumentException("Cannot create " + modelClass.getName(), e);
            }
        }
    }

    /**
     * There is one worker thread, so list queries and schedule writes run one at a time in the
     * order they were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Results come back through this handler, so list items and the observed list are updated on
     * the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ScheduleFilter scheduleFilter;
    private String selectedDate;
    private String searchTerm;
    private OnUserActionsCallback onUserActionsCallback;
    /**
     * Counts the loads started. Each background query captures the current value, and its result
     * is delivered only if no later load has started. For example, load 1 captures 1 and load 2
     * raises the counter to 2; when load 1's result arrives, 1 != 2, so it is dropped even if it
     * arrives after load 2's.
     */
    private int loadGeneration;

    public BaseScheduleListViewModel(Uri contentUri) {
        super(contentUri);
    }

    @Nullable
    public ScheduleFilter getScheduleFilter() {
        return scheduleFilter;
    }

    /**
     * Only stores the filter and starts no load. The next loadScheduleListData compares its filter
     * against this one when deciding whether to reuse the list.
     */
    public void setInitialScheduleFilter(@Nullable ScheduleFilter scheduleFilter) {
        this.scheduleFilter = scheduleFilter;
    }

    /**
     * The date lookup value last loaded; empty before the first load.
     */
    @NonNull
    public String getSelectedDate() {
        return selectedDate == null ? "" : selectedDate;
    }

    public String getScheduleEntityTableName() {
        return "activities";
    }

    public void setOnUserActionsCallback(@Nullable OnUserActionsCallback callback) {
        this.onUserActionsCallback = callback;
    }

    /**
     * A toggle that finishes after this finds no callback and reports nothing, because the field
     * is read only when the result reaches the main thread.
     */
    public void clearUserAction() {
        this.onUserActionsCallback = null;
    }

    /**
     * Loads the list for the given date, filter and search term. Unchanged parameters with data
     * already loaded and nothing changed hand out the current list again.
     *
     * @return true when a query was started
     */
    public boolean loadScheduleListData(@Nullable String date, @Nullable ScheduleFilter filter, @Nullable String search, boolean reload) {
        // TextUtils.equals treats two nulls as equal but treats null and an empty string as
        // different. So a search going from null to "" counts as a new request and queries again.
        boolean sameRequest = TextUtils.equals(date, selectedDate) && TextUtils.equals(search, searchTerm)
                && sameFilter(filter, scheduleFilter);
        // These are stored before the reuse check, so even a request answered from the current
        // list becomes the set of parameters that onContentChanged reloads with.
        selectedDate = date;
        scheduleFilter = filter;
        searchTerm = search;

        // Reuse needs all of the following: reload is false, the parameters are the same, a list
        // is loaded, and contentChanged and enableReloadWhenContentChanged are both false. In that
        // case the same list instance is handed out again and no query runs.
        if (!reload && sameRequest && getData() != null && !contentChanged && !enableReloadWhenContentChanged) {
            deliverResult(getData());
            return false;
        }

        contentChanged = false;
        // Built here on the calling thread, before the background task, so the selected event is
        // read when the load starts.
        final ScheduleCriteriaHelper criteria = getScheduleCriteriaHelper(search, filter, date);
        final int generation = ++loadGeneration;
        executor.execute(() -> {
            // queryList never returns null: a failed query yields an empty list, which is
            // delivered like any other result.
            final ObservableArrayList<ScheduleListItemData> list = queryList(criteria);
            mainHandler.post(() -> {
                // A newer load replaces the result of an older one still running.
                if (generation == loadGeneration) {
                    deliverResult(list);
                }
            });
        });
        return true;
    }

    /**
     * The same instance, including both being null, matches, and one null never matches. Otherwise
     * two distinct filters match when getFilterQueryString returns equal strings.
     */
    private static boolean sameFilter(@Nullable ScheduleFilter a, @Nullable ScheduleFilter b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        return TextUtils.equals(a.getFilterQueryString(), b.getFilterQueryString());
    }

    @NonNull
    private ObservableArrayList<ScheduleListItemData> queryList(@NonNull ScheduleCriteriaHelper criteria) {
        ObservableArrayList<ScheduleListItemData> list = new ObservableArrayList<>();
        Cursor cursor = null;
        try {
            // A null projection returns every column, which fromCursor needs because it looks
            // columns up by name. An empty selection is passed as null, so the query has no WHERE
            // clause.
            cursor = ApplicationDelegate.getContext().getContentResolver().query(criteria.getListUri(), null,
                    TextUtils.isEmpty(criteria.getSelection()) ? null : criteria.getSelection(),
                    criteria.getSelectionArgs(), criteria.getSortOrder());
            if (cursor != null) {
                // Rows keep the cursor order, so the list follows the criteria's sort order.
                while (cursor.moveToNext()) {
                    list.add(ScheduleListItemData.fromCursor(cursor));
                }
            }
        } catch (Exception e) {
            // An exception while reading rows returns the rows added before it. An exception from
            // the query call itself returns an empty list.
            CCLogger.error(TAG, "queryList", "schedule list query failed", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Criteria of the full session schedule: the activity-tracks list for the date, search term and
     * filter.
     */
    protected ScheduleCriteriaHelper getScheduleCriteriaHelper(String searchTerms, ScheduleFilter scheduleFilter, String dateValue) {
        // Subclasses override this to change the list that is queried. The list name, date, search
        // term and filter all go into one builder, and null values are passed on as given.
        ScheduleCriteriaHelper.Builder builder = new ScheduleCriteriaHelper.Builder();
        builder.selectedEvent(Event.getSelectedEvent());
        builder.listName("activity-tracks");
        builder.dateValue(dateValue);
        builder.searchTerm(searchTerms);
        builder.scheduleFilter(scheduleFilter);
        return builder.build();
    }

    /**
     * A change of the observed list reloads it with the last parameters once it was loaded.
     */
    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // Nothing is reloaded before the first load. Passing reload as true skips the reuse check,
        // so the changed content is always queried.
        if (getData() != null) {
            loadScheduleListData(selectedDate, scheduleFilter, searchTerm, true);
        }
    }

    /**
     * Adds the session at the list position to the user's schedule or removes it. The row shows
     * as busy while the change is saved, then shows the new state. A limited-capacity session
     * (with the session_capacity feature) is reserved on the server instead: the row shows the
     * reservation as pending until the outcome is broadcast (see onBroadcastReceived).
     */
    public void toggleAddToScheduleForLimitedCapacitySession(final String eventOid, final int position, final String sessionOid, final boolean add) {
        final ObservableArrayList<ScheduleListItemData> list = getData();
        // An invalid position, a missing list or an empty oid returns without any visible change
        // or callback.
        if (list == null || position < 0 || position >= list.size() || TextUtils.isEmpty(sessionOid)) {
            return;
        }
        final ScheduleListItemData item = list.get(position);
        // The position must still hold the same session, since the list may have been replaced
        // between the tap and this call. A mismatch does nothing.
        if (!sessionOid.equals(item.activityOid)) {
            return;
        }
        // Reservation needs both a "limited" capacity type and the session_capacity feature.
        // Otherwise the toggle is a plain add or remove.
        final boolean reserve = "limited".equals(item.capacityType) && ApplicationSettings.isFeatureEnabled("session_capacity");
        item.isProcessingUserAction = true;
        item.isReservationPending = reserve;
        // Setting the same mutated item back at its position makes the observable list report a
        // change, so the row is rebound and shows the busy state.
        list.set(position, item);

        executor.execute(() -> {
            // Looked up on the worker thread for both paths, although the remove path below only
            // needs the oid.
            final Session session = SyncObject.findFirstByOid(Session.class, sessionOid);
            if (reserve) {
                // The reservation request is made on the main thread, and no callback is made on
                // this path. If the session cannot be found, the pending state is dropped at once.
                mainHandler.post(() -> {
                    item.isProcessingUserAction = false;
                    if (session != null) {
                        SessionRequirements.handleSessionSchedulingRequest(eventOid, session, add, TrackedParameterContext.ACTION_CONTEXT_SCHEDULE_VIEW);
                    } else {
                        item.isReservationPending = false;
                    }
                    // Finds the item's current index in the captured list instead of reusing
                    // position, in case rows moved within that list meanwhile. An item no longer
                    // in the list is left alone.
                    updateItem(list, item);
                });
                return;
            }
            int result;
            try {
                if (add) {
                    // Only result 0 counts as success. An add whose session was not found and any
                    // exception both end as -1. Every non-zero result leaves isScheduled
                    // unchanged.
                    result = session != null ? MyScheduleHandler.addToSchedule(session) : -1;
                } else {
                    result = MyScheduleHandler.removeFromSchedule("activities", sessionOid);
                }
            } catch (Exception e) {
                CCLogger.error(TAG, "toggleAddToSchedule", "could not change schedule for " + sessionOid + " in " + eventOid, e);
                result = -1;
            }
            final boolean success = result == 0;
            mainHandler.post(() -> {
                item.isProcessingUserAction = false;
                if (success) {
                    item.isScheduled = add;
                }
                updateItem(list, item);
                // The callback is read when this runs, so a callback cleared or replaced in the
                // meantime decides who is told.
                if (success && onUserActionsCallback != null) {
                    onUserActionsCallback.onSuccess(add);
                }
            });
        });
    }

    private static void updateItem(ObservableArrayList<ScheduleListItemData> list, ScheduleListItemData item) {
        // indexOf uses equals, which ScheduleListItemData does not override, so only the very same
        // object matches.
        int index = list.indexOf(item);
        if (index >= 0) {
            list.set(index, item);
        }
    }

    /**
     * Schedule changes of single sessions (extras "changeType" and "changedOid") update that row.
     */
    @Override
    protected IntentFilter getBroadcastIntentFilter() {
        // Broadcasts with this action reach onBroadcastReceived, which reads their changeType and
        // changedOid extras.
        return new IntentFilter("com.pelnenix.schedule.scheduleItemsChanged");
    }

    @Override
    protected void onBroadcastReceived(@NonNull Context context, @NonNull Intent intent) {
        super.onBroadcastReceived(context, intent);
        String changeType = intent.getStringExtra("changeType");
        String changedOid = intent.getStringExtra("changedOid");
        ObservableArrayList<ScheduleListItemData> list = getData();
        // A broadcast missing either extra, or arriving before any list is loaded, changes
        // nothing.
        if (list == null || changeType == null || changedOid == null) {
            return;
        }
        // Every row with that activity oid is updated, not only the first.
        for (int i = 0; i < list.size(); i++) {
            ScheduleListItemData item = list.get(i);
            if (!changedOid.equals(item.activityOid)) {
                continue;
            }
            // sessionsFull sets sessionState to "full". getCapacityStatus maps that to
            // CAPACITY_FULL only while the row is neither pending nor scheduled. sessionsPending
            // leaves isScheduled as it was.
            switch (changeType) {
                case "sessionsAdded":
                    item.isScheduled = true;
                    item.isReservationPending = false;
                    break;
                case "sessionsRemoved":
                    item.isScheduled = false;
                    item.isReservationPending = false;
                    break;
                case "sessionsFull":
                    item.sessionState = "full";
                    item.isReservationPending = false;
                    break;
                case "sessionsPending":
                    item.isReservationPending = true;
                    break;
                default:
                    break;
            }
            // Any matching row, even for an unknown change type, loses its busy state and is set
            // back into the list so it rebinds.
            item.isProcessingUserAction = false;
            list.set(i, item);
        }
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // shutdown lets already submitted tasks finish but rejects new ones, so loads and toggles
        // must not be started after this.
        executor.shutdown();
    }
}
