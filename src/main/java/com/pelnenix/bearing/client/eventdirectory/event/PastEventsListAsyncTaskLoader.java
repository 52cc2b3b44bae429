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
import org.json.JSONObject;

/**
 * PastEventsListAsyncTaskLoader
 *
 */
class PastEventsListAsyncTaskLoader extends EventsListAsyncTaskLoader {

    PastEventsListAsyncTaskLoader(Context context, String searchTerm) {
        super(context, searchTerm);
    }

    @Override
    protected String getNextPageUrl(@NonNull JSONObject json) {
        // Past events page backwards, so the next page comes from the "prev" link; a JSON null or
        // a missing key both give "", which callers see as no further page.
        String nextUrl = json.isNull("prev") ? "" : json.optString("prev");
        return nextUrl;
    }

    @NonNull
    @Override
    protected List<Object> insertDownloadedEventAndAddSectionHeader(JSONArray eventsJSON, boolean hasMore) {
        List<Object> orderedEventList = new ArrayList<Object>();
        if (eventsJSON != null) {
            LightWeightEvent event, lastEvent = null, upperBoundEvent = null;
            List<Event> downloadedHiddenEvents;
            int jsonEventCount = eventsJSON.length();
            boolean isSearching = !TextUtils.isEmpty(searchTerm);
            if (jsonEventCount > 0) {
                upperBoundEvent = LightWeightEvent.fromJSON(eventsJSON.optJSONObject(0));
            }
            // While older pages follow, the page's first (oldest) item bounds the hidden events; the
            // last page takes all older ones.
            lastEvent = hasMore ? upperBoundEvent : null;
            // Place already downloaded hidden events in between pages
            if (isSearching) {
                downloadedHiddenEvents = getDownloadedHiddenEventsThatMatchSearchTermForPage(getLastEvent(), lastEvent, searchTerm);
            } else {
                downloadedHiddenEvents = getDownloadedHiddenEventsForPage(getLastEvent(), lastEvent);
            }
            // for duplicate comparison
            Set<String> downloadedEventOIds = new HashSet<>();

            // The page is walked from its last element to its first, so the list is built in the
            // reverse of the server's order.
            for (int j = jsonEventCount - 1; j >= 0; j--) {
                event = LightWeightEvent.fromJSON(eventsJSON.optJSONObject(j));
                downloadedEventOIds.add(event.getOid());
                // Include hidden events ordered by time before the current event
                while (downloadedHiddenEvents.size() > 0) {
                    LightWeightEvent hiddenEvent = LightWeightEvent.fromEvent(downloadedHiddenEvents.get(0));
                    if (hiddenEvent.compareTimeOrderOfLightWeightEvent(event) == 1) {
                        // A hidden event whose oid already came in this page is dropped so it is
                        // not listed twice, but it is still removed from the pending list.
                        if (!downloadedEventOIds.contains(hiddenEvent.getOid())) {
                            addEventToList(orderedEventList, hiddenEvent);
                        }
                        downloadedHiddenEvents.remove(0);
                    } else {
                        break;
                    }
                }
                addEventToList(orderedEventList, event);
            }
            // Add the rest of downloaded hidden events
            for (int i = 0; i < downloadedHiddenEvents.size(); i++) {
                LightWeightEvent hiddenEvent = LightWeightEvent.fromEvent(downloadedHiddenEvents.get(i));
                if (!downloadedEventOIds.contains(hiddenEvent.getOid())) {
                    addEventToList(orderedEventList, hiddenEvent);
                }
            }

        }
        return orderedEventList;
    }

    /**
     * Load downloaded hidden events that satisfy the following criteria:
     * date, which is within page bounds.
     * @param lastEvent       fetch events that started before specified last event
     * @param upperBoundEvent fetch events that ended at-or-after specified upperBoundEvent.
     *                        if upperBoundEvent is null then assumes no top bound is needed
     */
    @NonNull
    List<Event> getDownloadedHiddenEventsForPage(@Nullable LightWeightEvent lastEvent, @Nullable LightWeightEvent upperBoundEvent) {
        String extraCriteria = String.format("%s = '1'", "is_hidden");
        return getDownloadedEventsForPage(lastEvent, upperBoundEvent, extraCriteria);
    }

    /**
     * Load downloaded and hidden events that are in-between two LightWeightEvents by date and also match current search term
     */
    @NonNull
    List<Event> getDownloadedHiddenEventsThatMatchSearchTermForPage(@Nullable LightWeightEvent lastEvent,
                                                                    @Nullable LightWeightEvent firstEvent, String searchTerm) {
        // The search term is passed as a bound argument for the LIKE clause, not spliced into the
        // SQL text.
        String extraCriteria = String.format("%s = '1' AND %s%s", "is_hidden", "name", DatabaseQueryHelper.getBoundedLikeStatement());
        return getDownloadedEventsForPage(lastEvent, firstEvent, extraCriteria, DatabaseQueryHelper.getBoundedLikeValue(searchTerm));
    }

    /**
     * Load downloaded events that satisfy the following criteria:
     * date, which is within page bounds.
     * @param lastEvent       fetch events that started before specified last event
     * @param firstEvent      fetch events that ended at-or-after specified firstEvent.
     *                        if firstEvent is null then assumes no top bound is needed
     * @param extraCriteria   in case need more criteria besides end date
     * @param criteriaArgs    args used in criteria
     */
    @NonNull
    @Override
    protected List<Event> getDownloadedEventsForPage(@Nullable LightWeightEvent lastEvent,
                                                     @Nullable LightWeightEvent firstEvent, String extraCriteria, String... criteriaArgs) {
        // Only downloaded events that have already ended count as past; dates are compared as
        // strings, so their format must sort in time order.
        String criteriaString = String.format("%s = '1' AND %s < '%s'", "is_downloaded", "end_date", getCurrentDate());

        if (firstEvent != null) {
            // the event starts after a given first date OR starts at the same first date and ends at or after it
            criteriaString += " AND (" + String.format("%s > '%s' OR (%s == '%s' AND %s >= '%s')",
                    "start_date", firstEvent.getStartDateAsString(),
                    "start_date", firstEvent.getStartDateAsString(), "end_date", firstEvent.getEndDateAsString()) + ")";
        }

        if (lastEvent != null) {
            // the event is older than a given start date OR starts at the same date as a given date but ends before given date
            criteriaString += " AND (" + String.format("%s < '%s' OR ( %s == '%s' AND %s < '%s')",
                    "start_date", lastEvent.getStartDateAsString(),
                    "start_date", lastEvent.getStartDateAsString(), "end_date", lastEvent.getEndDateAsString()) + ")";
        }

        // Signed-out users see only published events.
        if (!AuthenticationHelper.isAuthenticated()) {
            criteriaString += String.format(" AND ( %s = '1')", "published");
        }

        if (!TextUtils.isEmpty(extraCriteria)) {
            criteriaString += " AND (" + extraCriteria + ")";
        }

        // Newest first by start then end date, which the merge loop above relies on.
        return SyncObject.findByCriteria(Event.class, criteriaString, criteriaArgs,
                String.format("%s DESC, %s DESC", "start_date", "end_date"));
    }
}
