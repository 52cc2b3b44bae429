/*
 * Carries the filter chosen for the event lists as one of three int constants, which the listener
 * receives through onFilterSelected.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

/**
 * Choice between all events and the user's own events in the event lists.
 */
public interface MyEventsFilterListener {
  /** All events. */
  int FILTER_ALL_EVENTS = 0;
  /** Only the events the user belongs to. */
  int FILTER_MY_EVENTS = 1;
  /** All events, for a temporary (not yet registered) user. */
  int FILTER_ALL_TRANSIENT = 2;

  void onFilterSelected(int filter);
}
