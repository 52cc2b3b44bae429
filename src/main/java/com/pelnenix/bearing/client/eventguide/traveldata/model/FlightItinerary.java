/*
 * Turns one flight record's JSON, held by the TravelData base class, into the rows of a detail
 * screen, and orders flights by departure time. generateDetailedListItem puts a header item (icon
 * plus departure date) first and then adds one row per field. The base helpers drop fields that
 * are missing, empty or, for dates, unparsable, so the list can hold only the header. compareTo
 * puts the earliest departure first and flights without one last; the loader sorts its flight list
 * with it.
 */
package com.pelnenix.bearing.client.eventguide.traveldata.model;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.traveldata.viewmodel.TravelDataViewHeaderItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class FlightItinerary extends TravelData implements Comparable<FlightItinerary>
{
    @Override
    public List<Object> generateDetailedListItem()
    {
        final List<Object> TravelDataViewItems = new ArrayList<>();

        TravelDataViewHeaderItem.Builder builder = new TravelDataViewHeaderItem.Builder();
        builder.icon(getIcon());
        // The header date is null when departing_datetime is absent or does not parse with the
        // "yyyy-MM-dd'T'HH:mm:ssZZ" pattern.
        builder.date(getCalendarFromKey("departing_datetime"));

        TravelDataViewItems.add(builder.build());

        // Item type 0 shows the date, 1 shows the time
        addTravelDataViewItemTypeString(TravelDataViewItems, "passenger_name", R.string.travel_data_flight_passenger_name);
        addTravelDataViewItemTypeString(TravelDataViewItems, "airline_name", R.string.travel_data_flight_airline);
        addTravelDataViewItemTypeString(TravelDataViewItems, "number", R.string.travel_data_flight_flight_number);
        addTravelDataViewItemTypeString(TravelDataViewItems, "confirmation", R.string.travel_data_flight_confirmation_number);
        addTravelDataViewItemTypeString(TravelDataViewItems, "departing_location", R.string.travel_data_flight_departing_from);
        // Both departure rows parse the same key, so the date and time rows appear together or not
        // at all.
        addTravelDataViewItemTypeCalendar(TravelDataViewItems, "departing_datetime", R.string.travel_data_flight_departure_date, 0);
        addTravelDataViewItemTypeCalendar(TravelDataViewItems, "departing_datetime", R.string.travel_data_flight_departure_time, 1);
        addTravelDataViewItemTypeString(TravelDataViewItems, "arriving_location", R.string.travel_data_flight_arriving_to);
        addTravelDataViewItemTypeCalendar(TravelDataViewItems, "arriving_datetime", R.string.travel_data_flight_arrival_date, 0);
        addTravelDataViewItemTypeCalendar(TravelDataViewItems, "arriving_datetime", R.string.travel_data_flight_arrival_time, 1);
        addTravelDataViewItemTypeString(TravelDataViewItems, "class", R.string.travel_data_flight_class);
        addTravelDataViewItemTypeString(TravelDataViewItems, "seat", R.string.travel_data_flight_seat_number);
        addTravelDataViewItemTypeString(TravelDataViewItems, "note", R.string.travel_data_flight_passenger_note);

        return TravelDataViewItems;
    }

    @Override
    public int compareTo(@NonNull FlightItinerary another)
    {
        Calendar thisCal = this.getCalendarFromKey("departing_datetime");
        Calendar anotherCal = another.getCalendarFromKey("departing_datetime");

        // A flight with no parsable departure sorts after any flight that has one. For example, A
        // at 10:00 compared with B with no time returns -1, so A comes first.
        if ((thisCal == null) && (anotherCal != null)) return 1;
        if ((thisCal != null) && (anotherCal == null)) return -1;
        if (thisCal == null) return 0;
        // Calendar.compareTo compares absolute instants, so a departure at 09:00+02:00 (07:00 UTC)
        // sorts before one at 08:00+00:00.
        return thisCal.compareTo(anotherCal);
    }

    public int getIcon()
    {
        return R.drawable.travel_icon;
    }
}
