/*
 * Feeds a RecyclerView with schedule rows from an observable list kept sorted by start time, and
 * follows that list through a change callback that setItems attaches and detaching removes. Each
 * row's start time is parsed from its startDateTime text in the event time zone by getStartDate.
 * That one method drives the header choice in onBindViewHolder, the date search in
 * getClosestPositionToDate and the oid lookup built on that search. The adapter-wide add and
 * capacity flags are applied on every bind, so changing either one rebinds all rows.
 */
package com.pelnenix.bearing.client.eventguide.schedule.adapter;

import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.databinding.ObservableList;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.schedule.view.ScheduleListItemViewHolder;
import com.pelnenix.bearing.client.eventguide.schedule.viewmodel.ScheduleListItemData;
import com.pelnenix.bearing.client.eventguide.schedule.viewmodel.TimeZoneViewModel;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.TimeZoneDisplay;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.AccessibilityUtility;
import com.pelnenix.util.databinding.ObservableListRecyclerAdapterOnChangedListener;
import com.pelnenix.util.date.DateUtility;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class ScheduleListRecyclerAdapter extends RecyclerView.Adapter<ScheduleListItemViewHolder> {

    /**
     * Null until setItems is called; getItemCount then reports 0 and every position lookup yields
     * null.
     */
    private ObservableList<ScheduleListItemData> items;
    private final ObservableListRecyclerAdapterOnChangedListener<ScheduleListItemData> onListChangedListener;
    private OnToggleListener onToggleListener;


    /**
     * Defaults to allowing adds; each row combines it with its own capacity status in
     * onBindViewHolder.
     */
    private boolean scheduleAddEnabled = true;
    private boolean sessionCapacityIntegrationEnabled = false;
    /**
     * With 0, a date header marks each change of day. Any other value gives an empty header at
     * each change of start time, and never on the top row.
     */
    private int headerDisplayMode = 0;


    private final SimpleDateFormat startEndTimePattern;
    private final String multiDayPattern;
    /**
     * Interprets each item's startDateTime text in the event time zone, not the user's preferred
     * one.
     */
    private final SimpleDateFormat eventDateParser;
    private final TimeZone eventTimeZone;
    private final TimeZoneViewModel timeZoneViewModel;

    public ScheduleListRecyclerAdapter(TimeZoneViewModel timeZoneViewModel, @NonNull TimeZone eventTimeZone, SimpleDateFormat startEndTimePattern) {
        this.timeZoneViewModel = timeZoneViewModel;
        this.startEndTimePattern = startEndTimePattern;
        // Computed once from the default locale and handed to every view holder this adapter
        // creates.
        this.multiDayPattern = getMultiDayPattern();
        this.eventDateParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
        this.eventDateParser.setTimeZone(eventTimeZone);
        this.eventTimeZone = eventTimeZone;
        // Built around this adapter; setItems registers it on the current list and removes it from
        // a list being replaced.
        onListChangedListener = new ObservableListRecyclerAdapterOnChangedListener<>(this);
    }

    /**
     * Does not notify, so rows already bound keep their old headers until they are rebound.
     */
    public void setHeaderDisplayMode(int displayMode) {
        headerDisplayMode = displayMode;
    }

    /**
     * Asks the platform for the locale's best month-and-day pattern for the "MMMd" skeleton, so
     * field order follows the locale.
     */
    public static String getMultiDayPattern() {
        return DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMMd");
    }

    /**
     * Rebinds all rows only on a real change, since every row's add control depends on this flag.
     */
    public void setScheduleAddEnabled(boolean isScheduleAddEnabled) {
        if (scheduleAddEnabled != isScheduleAddEnabled) {
            this.scheduleAddEnabled = isScheduleAddEnabled;
            notifyDataSetChanged();
        }
    }

    /**
     * The flag feeds both the per-row capacity status and bindItem, so a real change refreshes
     * every row.
     */
    public void setSessionCapacityIntegrationEnabled(boolean isEnabled) {
        if (sessionCapacityIntegrationEnabled != isEnabled) {
            sessionCapacityIntegrationEnabled = isEnabled;
            notifyDataSetChanged();
        }
    }

    /**
     * Holders receive the listener only when onCreateViewHolder builds them, so holders created
     * before this call keep the earlier listener.
     */
    public void setOnToggleListener(OnToggleListener onToggleListener) {
        this.onToggleListener = onToggleListener;
    }

    @NonNull
    @Override
    public ScheduleListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.schedule_list_item, parent, false);
        return new ScheduleListItemViewHolder(view, multiDayPattern, onToggleListener);
    }

    @Override
    public void onBindViewHolder(ScheduleListItemViewHolder holder, int position) {
        ScheduleListItemData item = items.get(position);

        // Combines the adapter-wide add flag with this item's capacity status for the current
        // user, computed under the capacity integration flag.
        boolean isScheduleAdditionEnabled = Session.isSchedulingEnabled(scheduleAddEnabled, item.getCapacityStatus(sessionCapacityIntegrationEnabled, User.getInstance()));

        holder.bindItem(isScheduleAdditionEnabled, item, eventDateParser, startEndTimePattern, sessionCapacityIntegrationEnabled, User.getInstance());

        // Header text is formatted in the user's preferred time zone, while row times are parsed
        // in the event time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, MMMM dd", Locale.getDefault());
        dateFormat.setTimeZone(timeZoneViewModel.getPreferredTimeZone());

        Calendar startDate = getStartDate(position);

        // Check if we should be drawing a header (0: date header, 1: empty header, 2: no header)
        boolean showHeader = shouldShowHeaderForPosition(position);
        // Starts at 2 (no header); only a positive header decision raises it to 0 or 1.
        int headerType = 2;
        String dateFormatted = "";
        if (showHeader) {
            if (headerDisplayMode == 0) {
                // With mode 0 a missing start date still gets a header (isSameDay is false for a
                // missing date), so it is formatted only when present.
                dateFormatted = startDate != null ? dateFormat.format(startDate.getTime()) : "";
                headerType = 0;
            }
            else {
                headerType = 1;
            }
        }

        holder.setupHeader(headerType, startDate != null ? dateFormatted : "");

        // Only the top row can show the time zone header. Later rows, and the top row when the
        // view model says not to display it, hide it, so a recycled holder drops a header it
        // showed before.
        if (position == 0 && timeZoneViewModel.shouldDisplayHeader()) {
            holder.setupTimeZoneHeader(eventTimeZone, timeZoneViewModel, this.hashCode());
        }
        else if (position <= 0 && timeZoneViewModel.shouldDisplayHeader()) {
            // no op
        }
        else {
            holder.hideTimeZoneHeader();
        }
    }

    /**
     * This function is for a list that is currently always sorted by startDateTime.
     * Returns false for the top item when headerDisplayMode is 1, or when no event is selected.
     * Otherwise, with headerDisplayMode 0 it returns true if the item with the provided position
     * is not on the same day as the previous item; with any other mode it returns true if its
     * start time differs from the previous item's.
     */
    @VisibleForTesting
    boolean shouldShowHeaderForPosition(int position) {
        if (position == 0 && headerDisplayMode == 1) {
            return false;
        }




        // With no selected event, no row gets a header in any mode.
        Event event = Event.getSelectedEvent();
        if (event == null) {
            return false;
        }


        // Start date of the previous list item, if any
        Calendar previousItemDate = null;
        // The top row has no previous item, so previousItemDate stays null. In mode 0, isSameDay
        // then reports a different day and a header is drawn; other modes reach the null check
        // below and draw none.
        if (position != 0) {
            previousItemDate = getStartDate(position - 1);

            if (previousItemDate != null) {
                // Both dates are shifted by the event's time zone offset before comparing, so day
                // changes are judged on the shifted times.
                previousItemDate = TimeZoneDisplay.applyTimeZoneOffset(previousItemDate, event);
            }
        }

        Calendar thisItemDate = getStartDate(position);
        if (thisItemDate != null) {
            thisItemDate = TimeZoneDisplay.applyTimeZoneOffset(thisItemDate, event);
        }


        if (headerDisplayMode == 0) {
            return !DateUtility.isSameDay(previousItemDate, thisItemDate);
        }
        else {
            // Exact instants are compared, so rows starting a minute apart get a header between
            // them, while equal start times share one group.
            return (thisItemDate != null && previousItemDate != null && thisItemDate.compareTo(previousItemDate) != 0);
        }
    }

    @Override
    public int getItemCount() {
        // A list that has not been set counts as empty.
        return items == null ? 0 : items.size();
    }


    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        AccessibilityUtility.removeListIndicator(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Stops the list from reporting changes to this adapter; only setItems registers the
        // callback again.
        if (items != null) {
            items.removeOnListChangedCallback(onListChangedListener);
        }
    }

    @Nullable
    private ScheduleListItemData getListItemAtPosition(int position) {
        // Out-of-range positions, including -1 and the item count, give null instead of throwing,
        // so getStartDate can probe neighbouring positions freely.
        return (items != null && items.size() > position && position > -1) ? items.get(position) : null;
    }


    public void setItems(ObservableList<ScheduleListItemData> items) {
        // The callback moves only when a different list instance is given, so passing the same
        // list neither registers it twice nor drops it. A full refresh follows either way, and
        // null clears the rows.
        if (this.items != items) {
            if (this.items != null) {
                this.items.removeOnListChangedCallback(onListChangedListener);
            }
            this.items = items;
            if (items != null) {
                this.items.addOnListChangedCallback(onListChangedListener);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Scans forward from the position closest to startDate to the end of the list, looking for a
     * matching oid. It returns 0 when nothing matches or the date search gives -1, and never
     * checks rows before the start position. itemOid must not be null, because equals is called on
     * it.
     */
    public int getPositionByOidAndStartDate(String itemOid, Calendar startDate) {
        int positionToStartChecking = getClosestPositionToDate(startDate);
        int itemPosition = 0;
        while (positionToStartChecking > -1 && positionToStartChecking < getItemCount()) {
            ScheduleListItemData itemAtPosition = getListItemAtPosition(positionToStartChecking);
            if (itemAtPosition != null && itemOid.equals(itemAtPosition.oid)) {
                return positionToStartChecking;
            }
            positionToStartChecking++;
        }
        return itemPosition;
    }

    /**
     * Uses a combination of binary search and manual searching to most efficiently find
     * the position that represents, or is closest to, the given date. Supports searching
     * in both directions: before and after
     *
     * @param date date to check
     */
    public int getClosestPositionToDate(final Calendar date) {
        int low = 0;
        int high = getItemCount() - 1;

        // closest date after the given date, and its position
        Calendar highDate = null;
        int highIndex = 0;
        // closest date at or before the given date, and its position
        Calendar dateAtPositionToReturn = null;
        int indexToReturn = 0;

        // Each pass first tests the ends of the range: a start after the date at low, or before it
        // at high, settles the answer together with its neighbour. Otherwise it bisects on mid,
        // treating a null date as later. Example: starts 9:00, 10:00, 10:00, 12:00 and date 11:30.
        // Mid 1 moves low to 2, mid 2 moves low to 3, and then 12:00 at low is later, giving index
        // 2 and highIndex 3.
        while (low <= high) {
            Calendar lowDate = getStartDate(low);

            if (lowDate != null && lowDate.after(date)) {
                if (low > 0) {
                    indexToReturn = low - 1;
                    dateAtPositionToReturn = getStartDate(low - 1);
                }
                highIndex = low;
                highDate = lowDate;
                break;
            }

            Calendar dateAtHigh = getStartDate(high);
            if (dateAtHigh != null && dateAtHigh.before(date)) {
                if (high < (getItemCount() - 1)) {
                    highIndex = high + 1;
                    highDate = getStartDate(high + 1);
                }
                indexToReturn = high;
                dateAtPositionToReturn = dateAtHigh;
                break;
            }

            // The unsigned shift halves the sum as an unsigned value, so mid stays non-negative
            // even if low + high overflows.
            int mid = (low + high) >>> 1;
            Calendar midDate = getStartDate(mid);

            if (midDate == null || midDate.after(date)) {
                high = mid - 1;
            }
            else if (midDate.before(date)) {
                low = mid + 1;
            }
            else {
                indexToReturn = mid;
                dateAtPositionToReturn = getStartDate(mid);
                break;
            }
        }

        // we have a date from before the selection date
        // search backwards until we find a date that does not match
        if (dateAtPositionToReturn != null) {
            sequentialSearchUp:
            while (indexToReturn - 1 >= 0) {
                // In the example, index 2 steps back to 1, the first row at 10:00.
                Calendar previousItemDate = getStartDate(indexToReturn - 1);

                if (previousItemDate != null && previousItemDate.compareTo(dateAtPositionToReturn) == 0) {
                    indexToReturn--;
                }
                else {
                    break sequentialSearchUp;
                }
            }
        }

        // An empty list, or one whose dates are all null, leaves both sides unset.
        if (dateAtPositionToReturn == null && highDate == null) {
            // we couldn't find anything that could display the selected date
            return -1;
        }
        else if (dateAtPositionToReturn == null) {
            // Only a later row was found, as when the date precedes the first row.
            return highIndex;
        }
        else if (highDate == null) {
            // Only an earlier or equal row was found, as when the date is past the last row or
            // matches a row exactly.
            return indexToReturn;
        }
        else {


            long timeFromSelectedDateToLowDate = (date.getTimeInMillis() - dateAtPositionToReturn.getTimeInMillis());
            long timeFromSelectedDateToHighDate = (highDate.getTimeInMillis() - date.getTimeInMillis());


            // Strict less-than sends ties to the later row. In the example, 90 minutes back
            // against 30 minutes forward returns highIndex 3.
            if (timeFromSelectedDateToLowDate < timeFromSelectedDateToHighDate) {
                return indexToReturn;
            }
            else {
                return highIndex;
            }
        }
    }

    @VisibleForTesting
    public Calendar getStartDate(int position) {
        ScheduleListItemData item = getListItemAtPosition(position);
        // Parses again on every call, so each bind and each search step rereads the row's text
        // with the shared event-time-zone parser.
        return item != null ? DateUtility.parseDate(item.startDateTime, eventDateParser) : null;
    }


    public interface OnToggleListener {
        void onChange(int position, @NonNull String sessionOid, boolean isChecked, boolean isRegistered);
    }
}
