/*
 * Holds an event's flights and hotels plus the last sync time, built through Builder and read-only
 * afterwards. The fragment calls generateDetailedListItems to turn every entry into header and
 * info rows, flights first. The lists keep the order the builder was given.
 */
package com.pelnenix.bearing.client.eventguide.traveldata.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * The user's travel data for an event: flights and hotel reservations (each sorted by date) and
 * when the data was last synced.
 */
public class TravelDataSet {

    private final List<FlightItinerary> flights;
    private final List<LodgingReservation> hotels;
    private final Calendar lastUpdatedAt;

    private TravelDataSet(Builder builder) {
        // The builder's lists are copied before being wrapped, so changing the list passed to the
        // builder later does not change this set; the getters return lists that cannot be
        // modified.
        flights = Collections.unmodifiableList(new ArrayList<>(builder.flights));
        hotels = Collections.unmodifiableList(new ArrayList<>(builder.hotels));
        lastUpdatedAt = builder.lastUpdatedAt;
    }

    @NonNull
    public List<FlightItinerary> getFlights() {
        return flights;
    }

    @NonNull
    public List<LodgingReservation> getHotels() {
        return hotels;
    }

    @Nullable
    public Calendar getLastUpdatedAt() {
        return lastUpdatedAt;
    }

    public boolean isEmpty() {
        return flights.isEmpty() && hotels.isEmpty();
    }

    /**
     * All detail rows: the flights' rows, then the hotels' rows.
     */
    @NonNull
    public List<Object> generateDetailedListItems() {
        // Each entry adds its own header and info rows, e.g. two flights of 4 rows and one hotel
        // of 3 rows give 11 items.
        List<Object> items = new ArrayList<>();
        for (ITravelData flight : flights) {
            items.addAll(flight.generateDetailedListItem());
        }
        for (ITravelData hotel : hotels) {
            items.addAll(hotel.generateDetailedListItem());
        }
        return items;
    }

    public static class Builder {
        private List<FlightItinerary> flights = new ArrayList<>();
        private List<LodgingReservation> hotels = new ArrayList<>();
        private Calendar lastUpdatedAt;

        public Builder flights(@Nullable List<FlightItinerary> flights) {
            // Null becomes an empty list, so build() and the getters never deal with null lists.
            this.flights = flights != null ? flights : new ArrayList<>();
            return this;
        }

        public Builder hotels(@Nullable List<LodgingReservation> hotels) {
            this.hotels = hotels != null ? hotels : new ArrayList<>();
            return this;
        }

        public Builder lastUpdatedAt(@Nullable Calendar lastUpdatedAt) {
            this.lastUpdatedAt = lastUpdatedAt;
            return this;
        }

        public TravelDataSet build() {
            return new TravelDataSet(this);
        }
    }
}
