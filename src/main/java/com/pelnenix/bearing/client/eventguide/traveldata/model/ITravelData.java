/*
 * Lets a flight or hotel entry turn itself into ordered rows for the travel detail list.
 */
package com.pelnenix.bearing.client.eventguide.traveldata.model;

import java.util.List;

/**
 * A travel entry (flight or hotel) that can describe itself as detail rows: a
 * TravelDataViewHeaderItem followed by TravelDataViewItems.
 */
public interface ITravelData {
    List<Object> generateDetailedListItem();
}
