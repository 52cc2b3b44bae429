package com.pelnenix.bearing.client.eventdirectory.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.loader.content.AsyncTaskLoader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventdirectory.event.download.DownloadReceiver;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LightWeightEvent;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpResult;
import com.pelnenix.bearing.net.httpclient.JsonHttpResult;
import com.pelnenix.util.date.DateUtility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * This loader uses CompassHttpClient and query HUB's upcoming event api.
 *
 * In order to cache the data, this loader is also responsible for storing the last downloaded event,
 * which is the last event from the last query, and the next url if any.
 */
abstract class EventsListAsyncTaskLoader extends AsyncTaskLoader<List<Object>> {
  /**
   * Whole accumulated list across pages; deliverResult appends to it.
   */
  List<Object> cachedData;
  private LightWeightEvent lastLightWeightEvent;
  private String nextUrl;
  private final String firstPageUrl;
  private BroadcastReceiver broadcastReceiver;
  protected String searchTerm;

  /**
   * Pass in the full url the you want to fetch data from.
   * @param context calling context.
   * @param fullUrl url of which you want to fetch
   */
  EventsListAsyncTaskLoader(Context context, String fullUrl) {
    super(context);

    // The preview flag is added only when the user is signed in at construction time; resets reuse
    // this URL unchanged.
    firstPageUrl = appendPreviewParam(fullUrl);
    nextUrl = firstPageUrl;
    if (!TextUtils.isEmpty(fullUrl)) {
      // A search term switches to server queries in every app and turns off the cached fallback.
      searchTerm = Uri.parse(fullUrl).getQueryParameter("search");
    }
  }

  protected void registerContentObserver() {
    if (broadcastReceiver == null) {
      broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          // Download completion refreshes the list only in the attendee hub app.
          if (ApplicationDelegate.isAttendeeHubApp()) {
            onContentChanged();
          }
        }
      };
      IntentFilter filter = new IntentFilter();
      filter.addAction(DownloadReceiver.getCompleteAction("event"));
      // Registered on the application context and unregistered through getContext();
      // LocalBroadcastManager is a single instance, so both reach the same receiver.
      LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(broadcastReceiver, filter);
    }
  }

  protected void unregisterContentObserver() {
    if (broadcastReceiver != null) {
      LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);
      broadcastReceiver = null;
    }
  }

  /*
   * This method should only return a list of late event data, do not post it on UI thread.
   */
  @Override
  public List<Object> loadInBackground() {
    final String url = nextUrl;
    // Fall back to the downloaded events when the server should not be queried
    final boolean didQueryServer = shouldQueryServer(url);
    if (didQueryServer) {
      HttpResult result = CompassHttpClient.getInstance().get(url, null, null)
          .waitForResponse();
      if (result instanceof ErrorHttpResult) {
        ErrorHttpResult errorResult = (ErrorHttpResult) result;
        HubError error = errorResult.error;
        if (error != null) {
          error.getException();
          // Clearing nextUrl ends paging after an error, so hasMore turns false.
          nextUrl = null;
          return null;
        }
      } else if (result instanceof JsonHttpResult) {
        JsonHttpResult jsonHttpResult = (JsonHttpResult) result;
        JSONObject json = jsonHttpResult.json;
        if (json != null) {
          // parse the json file and create the list of data for future insert.
          JSONObject paging = json.optJSONObject("links");
          // An empty string here, like null, means no more pages.
          nextUrl = paging != null ? getNextPageUrl(paging) : "";
          final JSONArray eventsJson = jsonHttpResult.json.optJSONArray("events");
          if (eventsJson != null) {
            // hasMore decides whether downloaded events are capped at this page's last server
            // event or all appended.
            return insertDownloadedEventAndAddSectionHeader(eventsJson, !TextUtils.isEmpty(nextUrl));
          }
        }
      }
      return null;
    } else {
      // The offline/cached path returns everything in one load, so paging stops.
      nextUrl = null;
      return cachedEvents();
    }
  }

  @Override
  public void onContentChanged() {
    if (isStarted()) {
      // Restarts from the first page so the next load rebuilds the list rather than appending to
      // stale data.
      resetCachedResult();
    }
    super.onContentChanged();
  }

  @NonNull
  private List<Object> cachedEvents() {
    // No search on cache events.
    if (!TextUtils.isEmpty(searchTerm)) {
      // Downloaded events are not filtered by the search term, so a search offline shows nothing.
      return Collections.emptyList();
    }
    final List<Object> events = new ArrayList<>();
    LightWeightEvent lastItem = getLastEvent();
    final List<Event> downloadedEvents = getDownloadedEventsForPage(lastItem, null, null);
    for (int i = 0; i < downloadedEvents.size(); i++) {
      addEventToList(events, LightWeightEvent.fromEvent(downloadedEvents.get(i)));
    }
    return events;
  }

  @VisibleForTesting
  boolean shouldQueryServer(String url) {
    return NetworkAvailabilityCheck.isOnline() && !TextUtils.isEmpty(url) &&
        (ApplicationDelegate.isCustomApp() || !TextUtils.isEmpty(searchTerm));
  }

  String appendPreviewParam(String fullUrl) {
    if (AuthenticationHelper.isAuthenticated() && !TextUtils.isEmpty(fullUrl)) {
      Uri.Builder builder = Uri.parse(fullUrl).buildUpon();
      builder.appendQueryParameter("preview", "true");
      fullUrl = builder.toString();
    }

    return fullUrl;
  }

  protected String getNextPageUrl(@NonNull JSONObject paging) {
    // JSON null yields "" since optString would return the text "null".
    return paging.isNull("next") ? "" : paging.optString("next");
  }

  @Override
  protected void onStartLoading() {
    super.onStartLoading();
    if (cachedData != null) {
      // Shows any cached list at once while a reload may still run.
      super.deliverResult(cachedData);
    }
    registerContentObserver();
    // A pending content change or no cache means a full reload from the first page.
    if (takeContentChanged() || cachedData == null) {
      resetCachedResult();
      forceLoad();
    }
  }

  private void resetCachedResult() {
    cachedData = null;
    // The URL is reset together with lastLightWeightEvent so paging bounds and the URL stay in
    // step.
    nextUrl = firstPageUrl;
    lastLightWeightEvent = null;
  }

  @Override
  protected void onReset() {
    super.onReset();
    unregisterContentObserver();
  }

  /**
   * This method caches the entire load list
   * @param data data returned from load in background.
   */
  @Override
  public void deliverResult(List<Object> data) {
    // The first page replaces the cache, even when it is null.
    if (cachedData == null) {
      cachedData = data;
    } else if (data != null && data.size() > 0) {
      // Don't include the header if previous data already contains the same header;
      LightWeightEvent lastEvent = getLastEvent();
      Calendar currentHeader = lastEvent != null ? lastEvent.getStartDate() : null;
      final boolean shouldExcludeHeader = data.get(0) instanceof Calendar &&
          isSameMonthYear(currentHeader, (Calendar) data.get(0));
      if (shouldExcludeHeader) {
        data.remove(0);
      }
      List<Object> finalData = new ArrayList<>(cachedData);
      finalData.addAll(data);
      cachedData = finalData;
    }

    if (cachedData != null && cachedData.size() > 0) {
      // Assumes the last item is a LightWeightEvent, never a header; it is the lower bound for the
      // next page's downloaded query.
      lastLightWeightEvent = (LightWeightEvent) cachedData.get(cachedData.size() - 1);
    }

    super.deliverResult(cachedData);
  }

  /**
   * Call this method to see if there is any upcoming data to be loaded.
   * This method should normally be called in the {@link LoaderManager.LoaderCallbacks#onLoadFinished(Loader, Object)}
   * @return true if there is more, false otherwise.
   */
  public boolean hasMore() {
    // Both null (error, offline) and "" (no next link) count as the end.
    return !TextUtils.isEmpty(nextUrl);
  }

  String getCurrentDate() {
    return DateUtility.formatDateToDeviceTimezone(Calendar.getInstance().getTime());
  }

  /**
   * Adds the event to the given list, after a month header (its start date) when it opens a new month.
   * @param eventObjects list to add to
   * @param event event to add
   * @return the added event start date.
   */
  Calendar addEventToList(@NonNull List<Object> eventObjects, @NonNull LightWeightEvent event) {
    final Calendar startDay = event.getStartDate();
    final Object previous = eventObjects.isEmpty() ? null : eventObjects.get(eventObjects.size() - 1);
    if (!(previous instanceof LightWeightEvent) || !isSameMonthYear(((LightWeightEvent) previous).getStartDate(), startDay)) {
      eventObjects.add(startDay);
    }
    eventObjects.add(event);
    return startDay;
  }

  void loadNextPage() {
    forceLoad();
  }

  /**
   * @return true if startDate and compareToDate are the same month year.
   */
  boolean isSameMonthYear(Calendar startDate, @NonNull Calendar compareToDate) {
    // The start date is undefined which means this is the first ever event.
    if (startDate == null) {
      // No previous event means nothing can match, so the header is kept.
      return false;
    }

    return startDate.get(Calendar.YEAR) == compareToDate.get(Calendar.YEAR) &&
        startDate.get(Calendar.MONTH) == compareToDate .get(Calendar.MONTH);
  }

  /*package*/ LightWeightEvent getLastEvent() {
    return lastLightWeightEvent;
  }

  /**
   * @param lastDownloadedItem represent the last item you are interested in,
   *                           look up for all event from (exclusive) this event,
   *                           this works in ascending time order.
   * @param lastJsonEvent this represent the last json event you are interested in, look up for all event end before this.
   * @param eventSelection Additional selection you want to add for database query.
   * @return list of downloaded events.
   */
  protected abstract List<Event> getDownloadedEventsForPage(@Nullable LightWeightEvent lastDownloadedItem,
                                                            @Nullable LightWeightEvent lastJsonEvent,
                                                            String eventSelection,
                                                            String... selectionArgs);

  @NonNull
  protected abstract List<Object> insertDownloadedEventAndAddSectionHeader(JSONArray eventsJson, boolean hasMore);
}
