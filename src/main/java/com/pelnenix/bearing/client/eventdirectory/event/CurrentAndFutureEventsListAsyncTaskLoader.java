/*
 * Builds each page of the current-and-future events list by merging one server JSON page with
 * locally downloaded hidden events that have not ended, keeping start/end order and inserting
 * month headers through addEventToList. Downloaded events come from a SQL selection with a lower
 * bound at the last event already in the list. When the server reports more pages, an upper bound
 * at this page's last server event is added, so consecutive pages query adjacent time windows. A
 * search term from the URL adds a name filter to that selection.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LightWeightEvent;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

class CurrentAndFutureEventsListAsyncTaskLoader extends EventsListAsyncTaskLoader {

  CurrentAndFutureEventsListAsyncTaskLoader(Context context, String initialUrl) {
    super(context, initialUrl);
  }

  /**
   *  Merges the server result with the locally downloaded hidden events in time order.
   *
   *  Downloaded events are queried from right after the last event already in the list.
   *  If the server has more pages, they are bounded by the last server event of this page;
   *  otherwise all remaining downloaded events are appended after the server result.
   */
  @Override
  @NonNull
  protected List<Object> insertDownloadedEventAndAddSectionHeader(JSONArray eventsJson, boolean hasMore) {
    // A null JSON array yields an empty page with no downloaded events merged in.
    final List<Object> eventObjects = new ArrayList<>();
    if (eventsJson == null) {
      return eventObjects;
    }
    final int eventsLength = eventsJson.length();
    final int eventsJsonArrayLength = eventsJson.length();
    // Null when the page is empty, which also leaves the downloaded query without an upper bound.
    final LightWeightEvent lastServerReturnedEvent = eventsJsonArrayLength > 0 ?
        LightWeightEvent.fromJSON(eventsJson.optJSONObject(eventsJsonArrayLength - 1)) : null;

    final LightWeightEvent lastDownloadedItem = getLastEvent();
    // If no more, we will need to grab all the downloaded events from last next url.
    LightWeightEvent upperBoundStartTimeDownloadedEventToQuery = hasMore ? lastServerReturnedEvent : null;

    List<Event> downloadedEvents;
    // searchTerm is the "search" query parameter the base loader read from the initial URL.
    if (TextUtils.isEmpty(searchTerm)) {
      downloadedEvents = getDownloadedHiddenEventsForPage(lastDownloadedItem,
          upperBoundStartTimeDownloadedEventToQuery);
    } else {
      downloadedEvents= getDownloadedHiddenEventsThatMatchSearchTermForPage(lastDownloadedItem,
          upperBoundStartTimeDownloadedEventToQuery, searchTerm);
    }

    Set<String> serverReturnedEventsOids = new HashSet<>();

    // Example: server [A start 10, C start 30], downloaded [B start 20, D start 40], no more
    // pages. For A, B does not compare as -1, so A is added alone. For C, B compares as -1 and is
    // added before C, then D stops the loop. D is appended by the tail loop, giving A, B, C, D
    // with headers.
    for (int i = 0; i < eventsLength; i++) {
      final LightWeightEvent serverReturnedEvent = LightWeightEvent.fromJSON(eventsJson.optJSONObject(i));
      serverReturnedEventsOids.add(serverReturnedEvent.getOid());

      while(downloadedEvents.size() > 0) {
        final LightWeightEvent downloadedEvent = LightWeightEvent.fromEvent(downloadedEvents.get(0));

        // Only a downloaded event whose comparison with this server event returns -1 is placed
        // ahead of it; anything else waits for a later server event or the tail loop.
        if (downloadedEvent.compareTimeOrderOfLightWeightEvent(serverReturnedEvent) != -1) {
          break;
        }

        // Skips a downloaded event whose oid matches a server event already placed on this page.
        if (!serverReturnedEventsOids.contains(downloadedEvent.getOid())) {
          addEventToList(eventObjects, downloadedEvent);
        }
        // The head is removed whether or not it was added, so each downloaded event is considered
        // once.
        downloadedEvents.remove(0);
      }

      addEventToList(eventObjects, serverReturnedEvent);
    }

    // Appends the downloaded events never placed before a server event, now checked against every
    // oid on this server page.
    for (int i = 0; i < downloadedEvents.size(); i++) {
      final LightWeightEvent downloadedEvent = LightWeightEvent.fromEvent(downloadedEvents.get(i));
      if (!serverReturnedEventsOids.contains(downloadedEvent.getOid())) {
        addEventToList(eventObjects, downloadedEvent);
      }
    }

    return eventObjects;
  }

  @NonNull List<Event> getDownloadedHiddenEventsForPage(@Nullable LightWeightEvent lastDownloadedItem,
                          @Nullable LightWeightEvent lastJsonEvent) {
    // Restricts the downloaded query to rows whose is_hidden column is '1'.
    String eventSelection = String.format("%s = '1'", "is_hidden");
    return getDownloadedEventsForPage(lastDownloadedItem, lastJsonEvent, eventSelection);
  }

  @NonNull List<Event> getDownloadedHiddenEventsThatMatchSearchTermForPage(@Nullable LightWeightEvent lastDownloadedItem,
                        @Nullable LightWeightEvent lastJsonEvent,
                        String searchTerm) {
    // The bounded LIKE statement carries a placeholder, filled from the selectionArgs passed to
    // the query below.
    String eventSelection = String.format("%s = '1' AND %s%s",
        "is_hidden",
        "name",
        DatabaseQueryHelper.getBoundedLikeStatement());
    return getDownloadedEventsForPage(lastDownloadedItem, lastJsonEvent, eventSelection,
        DatabaseQueryHelper.getBoundedLikeValue(searchTerm));
  }

  @NonNull
  @Override
  protected List<Event> getDownloadedEventsForPage(@Nullable LightWeightEvent lastDownloadedItem,
                                                   @Nullable LightWeightEvent lastJsonEvent,
                                                   String eventSelection,
                                                   String... selectionArgs) {

    // Only downloaded events that have not ended yet
    String downloadedEventSelection = String.format("%s = '1' AND %s >= '%s'",
        "is_downloaded",
        "end_date",
        getCurrentDate());

    // Exclusive lower bound: start after the last listed event, or the same start with a later
    // end. For a last item with start S and end E, an event with start S and end E itself is
    // excluded.
    if (lastDownloadedItem != null) {
      downloadedEventSelection += " AND ("+String.format("%s > '%s' OR (%s == '%s' AND %s > '%s')",
          "start_date",
          lastDownloadedItem.getStartDateAsString(),
          "start_date",
          lastDownloadedItem.getStartDateAsString(),
          "end_date",
          lastDownloadedItem.getEndDateAsString())+")";
    }

    // Inclusive upper bound: start before the last server event, or the same start with an end not
    // after its end. A downloaded event with exactly that start and end stays on this page.
    if (lastJsonEvent != null) {
      downloadedEventSelection += " AND (" + String.format("%s < '%s' OR (%s == '%s' AND %s <= '%s')",
          "start_date",
          lastJsonEvent.getStartDateAsString(),
          "start_date",
          lastJsonEvent.getStartDateAsString(),
          "end_date",
          lastJsonEvent.getEndDateAsString()) + ")";
    }
    // Signed-out users see only downloaded events whose published column is '1'.
    if (!AuthenticationHelper.isAuthenticated()) {
      downloadedEventSelection += String.format(" AND ( %s = '1')", "published");
    }

    // The caller's selection is wrapped in parentheses, so any OR inside it cannot widen the
    // conditions above.
    if (!TextUtils.isEmpty(eventSelection)) {
      downloadedEventSelection += " AND (" + eventSelection + ")";
    }

    // Sorting by start then end date gives the ascending order that the merge loop relies on.
    return SyncObject.findByCriteria(Event.class,
        downloadedEventSelection,
        selectionArgs,
        String.format("%s ASC, %s ASC",
            "start_date",
            "end_date"));
  }
}
