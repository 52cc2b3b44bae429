package com.pelnenix.bearing.client.eventguide.model.list;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.model.list.ISectionedModel;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every instance shares the one static section list and the static expanded item list.
 */
@Instrumented
public class HourlyScheduleItemModel extends  Model< List<ListItem<ScheduleItem>> > implements ISectionedModel, Parcelable {
    public static List<ScheduleItem> expandedScheduleItems = new ArrayList<>();

    public static final Object lock = new Object();

    private static List<ListItem<ScheduleItem>> defaultScheduleListData;

    private Map<String, Map<ScheduleItem.TimeInterval, List<ScheduleItem>>> groupedScheduleItems = new HashMap<>();

    private List<ListItem<ScheduleItem>> data;
    private String search;

    public HourlyScheduleItemModel() {
        // getHourlySections builds the list only while the static field is null, so both fields
        // refer to the same list after the first call.
        defaultScheduleListData = getHourlySections();
        data = getHourlySections();
    }

    private HourlyScheduleItemModel(Parcel in) {
        readFromParcel(in);
        // The parcel is read before the sections are set, so reading does not rely on them.
        defaultScheduleListData = getHourlySections();
        data = getHourlySections();
    }

    @Override
    public int getCount() {
        return data != null ? data.size() : 0;
    }

    /**
     * Return the list item at the passed index
     * @param index the index of the list item
     * @return The List Item, or null if there is no data
     */
    @Override
    public ListItem<ScheduleItem> getItem(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0 to 47 when data is set.
        return data != null ? data.get(index) : null;
    }


    @Override
    public boolean hasMore() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        // Returns true while a reload is pending or when no rows exist.
        return getState() == ModelState.needsReload || data.size() == 0;
    }

    @Override
    public String getHeaderStringForPosition(int position) {
        return data.get(position).getSectionHeader();
    }

    /**
     * Each section is a 1hr period in the day, consisting of the hour AM/PM in the header.
     *
     * Loop thru the 24hrs in the day and create 1 section (header and 1 list item) to hold the hour's contents.
     *
     * The List item is loaded with null data as the data is loaded separately and mapped to the sections based
     * on the beginning time of day.
     *
     * @return List sectioned as such:
     *     [0] and [1] will be the list item data for 12:00-1:00am
     *     [2] and [3] will be the list item data for 1:00-2:00am
     *     [4] and [5] will be the list item data for 2:00-3:00am
     *     ...
     *     [46] and [47] will be the list item data for 11:00-12:00pm
     */
    private List<ListItem<ScheduleItem>> getHourlySections() {
        String sectionHeader;
        String meridiem;
        // Needs the application context to be available before any instance is built.
        Resources resources = ApplicationDelegate.getContext().getResources();

        if (defaultScheduleListData == null){
            defaultScheduleListData = new ArrayList<>();
            // Builds 48 rows, two per hour: header at index 2h and its list item at 2h+1.
            for (int hour = 0; hour < 24; hour++){
                meridiem = resources.getString(R.string.my_schedule_meridian_am);
                if (hour > 11) {
                    meridiem = resources.getString(R.string.my_schedule_meridian_pm);
                }

                // shape the hours into 12hr simple time eg. 1-11 am/pm and 12 am/pm
                int displayHour = hour;
                // Hour 12 is left as 12 with the PM marker; 13 to 23 become 1 to 11, e.g. 15
                // becomes 3.
                if (hour > 12) {
                    displayHour = hour - 12;
                }
                // Midnight, hour 0, is shown as 12 with the AM marker.
                if (hour == 0) {
                    displayHour = 12;
                }
                sectionHeader = resources.getString(R.string.my_schedule_hour_format, displayHour, meridiem);

                // 2 rows are used: the header for each section and an empty list item
                // Both facilitate inserting data in the empty list item related to the section header
                defaultScheduleListData.add(new ListItem<>(ListItem.ListItemType.SECTION_HEADER, sectionHeader, null));
                defaultScheduleListData.add(new ListItem<>(ListItem.ListItemType.LIST_ITEM, sectionHeader, null));
            }
        }

        return defaultScheduleListData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getQuery() {
        return this.search;
    }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        // The static list is cleared and then replaced by the parcel's list, so any other
        // reference held to the old list is left empty.
        expandedScheduleItems.clear();
        expandedScheduleItems = in.createTypedArrayList(ScheduleItem.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel,i);
        parcel.writeTypedList(expandedScheduleItems);
    }

    public Map<ScheduleItem.TimeInterval, List<ScheduleItem>> getGroupedScheduleItems(String dayString, String sectionHeader) {
        // Keys are the day string joined directly to the section header; returns null when no
        // group has been stored under that key.
        return groupedScheduleItems.get(dayString + sectionHeader);
    }

    public static final Parcelable.Creator<HourlyScheduleItemModel> CREATOR = new Parcelable.Creator<HourlyScheduleItemModel>() {
        @Override
        public HourlyScheduleItemModel createFromParcel(Parcel parcel) {
            return new HourlyScheduleItemModel(parcel);
        }

        @Override
        public HourlyScheduleItemModel[] newArray(int i) {
            return new HourlyScheduleItemModel[i];
        }
    };

    /**
     * Its only method throws AbstractMethodError, so executing this task always fails.
     */
    @Instrumented
    /* package */ static class UnimplementedTask extends AsyncTask<Void, Void, Void> implements TraceFieldInterface {
        public Trace _nr_trace;

        @Override
        public void _nr_setTrace(Trace trace) {
            // Holds the trace passed in so the instrumented task can be linked to it.
            _nr_trace = trace;
        }

        @Override
        protected Void doInBackground(Void... params) {
            throw new AbstractMethodError();
        }
    }
}
