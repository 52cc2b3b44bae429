/*
 * Turns one hotel booking's JSON into detail-screen rows and orders bookings by check-in.
 * generateDetailedListItem adds a header (hotel icon plus check-in date) and then one row per
 * field. Fields that are empty, missing or unparsable are skipped by the base helpers. compareTo
 * sorts by check-in time, with bookings lacking one placed last; the loader sorts lodging with it.
 */
package com.pelnenix.bearing.client.eventguide.traveldata.model;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.traveldata.viewmodel.TravelDataViewHeaderItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class LodgingReservation extends TravelData implements Comparable<LodgingReservation>
{
    @Override
    public int compareTo(@NonNull LodgingReservation another)
    {
        Calendar thisCal = this.getCalendarFromKey("check_in");
        Calendar anotherCal = another.getCalendarFromKey("check_in");

        // A booking with no parsable check_in sorts after every booking that has one. Two bookings
        // without one compare as equal.
        if ((thisCal == null) && (anotherCal != null)) return 1;
        if ((thisCal != null) && (anotherCal == null)) return -1;
        if (thisCal == null) return 0;
        return thisCal.compareTo(anotherCal);
    }

    @Override
    public List<Object> generateDetailedListItem()
    {
        final List<Object> TravelDataViewItems = new ArrayList<>();

        TravelDataViewHeaderItem.Builder builder = new TravelDataViewHeaderItem.Builder();
        builder.icon(getIcon());
        // Null here when check_in is missing or malformed, so the header can carry no date.
        builder.date(getCalendarFromKey("check_in"));

        TravelDataViewItems.add(builder.build());

        addTravelDataViewItemTypeString(TravelDataViewItems, "guest_name", R.string.travel_data_hotel_guest_name);
        addTravelDataViewItemTypeString(TravelDataViewItems, "confirmation", R.string.travel_data_hotel_booking_confirmation_number);
        addTravelDataViewItemTypeString(TravelDataViewItems, "lodging_name", R.string.travel_data_hotel_name);
        addTravelDataViewItemTypeString(TravelDataViewItems, "address", R.string.travel_data_hotel_address);
        addTravelDataViewItemTypeString(TravelDataViewItems, "phone_number", R.string.travel_data_hotel_phone);
        // Check-in and check-out get only date rows (type 0), with no time rows, unlike flights.
        addTravelDataViewItemTypeCalendar(TravelDataViewItems, "check_in", R.string.travel_data_hotel_checkin_date, 0);
        addTravelDataViewItemTypeCalendar(TravelDataViewItems, "check_out", R.string.travel_data_hotel_checkout_date, 0);
        addTravelDataViewItemTypeString(TravelDataViewItems, "room_type", R.string.travel_data_hotel_room_type);
        addTravelDataViewItemTypeString(TravelDataViewItems, "roommate", R.string.travel_data_hotel_roommate);

        return TravelDataViewItems;
    }

    public int getIcon()
    {
        return R.drawable.hotel_icon;
    }
}
