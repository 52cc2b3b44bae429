/*
 * Loads the event's activity feed from the server into the feed_items store and keeps an
 * in-memory, newest-first copy for the screen. refresh and loadMore fetch a page, and loadLocal
 * then rebuilds the list from the store. The list therefore always reflects the stored rows, not
 * just the page just read. The next-page URL is kept as an event setting between calls, and
 * hasMore reads it. The WorkerThread methods block on the network. items is guarded by this
 * object's lock, and getItems hands out a copy.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.models;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpResult;
import com.pelnenix.bearing.net.httpclient.JsonHttpResult;
import com.pelnenix.util.CCLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The event's activity feed: posts (activity-stream items: id, verb, published, actor, object,
 * target) read from the feed URL the event names ({@code feeds.activity} of the opened event),
 * {@code {"items":[…], "next":"<url>"}}, kept in the feed_items table and shown newest first.
 */
public class ActivityFeedModel {

    private static final String TAG = ActivityFeedModel.class.getSimpleName();
    /**
     * Setting name under which the server's next-page URL is stored. An empty value means no more
     * pages.
     */
    static final String SETTING_NEXT_PAGE = "activityFeedItemsNextPageUrl";

    private final List<FeedItem> items = new ArrayList<>();
    private volatile boolean loading;

    @NonNull
    public synchronized List<FeedItem> getItems() {
        return new ArrayList<>(items);
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean hasMore() {
        return !TextUtils.isEmpty(EventSetting.settingValueForName(SETTING_NEXT_PAGE));
    }

    /**
     * Reads the first page from the server (replacing the stored posts), then the stored posts.
     * Offline or on error only the stored posts are read.
     */
    @WorkerThread
    public void refresh() {
        // Order matters: fetch writes the store first, then loadLocal reads it. When there is no
        // feed URL the fetch is skipped, and only the stored rows are shown.
        fetch(getFeedUrl(), true);
        loadLocal();
    }

    /**
     * Reads the next page, when the server named one.
     */
    @WorkerThread
    public void loadMore() {
        fetch(EventSetting.settingValueForName(SETTING_NEXT_PAGE), false);
        loadLocal();
    }

    @WorkerThread
    public void loadLocal() {
        List<FeedItem> stored = FeedItem.getAllUnfilteredFeedItems();
        // Newest first, and posts without a date sort after all dated ones. Example: 10:00, null,
        // 12:00 become 12:00, 10:00, null.
        Collections.sort(stored, (a, b) -> {
            Date first = a.getPublished();
            Date second = b.getPublished();
            if (first == null || second == null) {
                return first == null ? (second == null ? 0 : 1) : -1;
            }
            return second.compareTo(first);
        });
        synchronized (this) {
            items.clear();
            for (FeedItem item : stored) {
                if (!item.getRemoved()) {
                    items.add(item);
                }
            }
        }
    }

    @Nullable
    static String getFeedUrl() {
        // The feed URL is in the opened event's feeds value, stored as JSON text whose activity
        // key holds the URL. A missing event, empty feeds, unparsable text or an empty activity
        // value all give null.
        JSONObject event = new OpenedEvent().getJSON();
        if (event == null) {
            return null;
        }
        String feeds = event.optString("feeds");
        if (TextUtils.isEmpty(feeds)) {
            return null;
        }
        try {
            String url = new JSONObject(feeds).optString("activity", "");
            return TextUtils.isEmpty(url) ? null : url;
        } catch (JSONException e) {
            return null;
        }
    }

    private void fetch(@Nullable String url, boolean replace) {
        // While a fetch is already running, this call does nothing.
        if (TextUtils.isEmpty(url) || loading) {
            return;
        }
        loading = true;
        try {
            HttpResult result = CompassHttpClient.getInstance().get(url, null, null).waitForResponse();
            // A non-JSON or empty answer leaves both the store and the next-page URL untouched.
            if (!(result instanceof JsonHttpResult) || ((JsonHttpResult) result).json == null) {
                return;
            }
            JSONObject json = ((JsonHttpResult) result).json;
            JSONArray array = json.optJSONArray("items");
            if (replace) {
                // Stored posts are cleared only after a usable first page has arrived, so a failed
                // refresh keeps the old feed.
                FeedItem.deleteAllUnfilteredFeeds();
            }
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject itemJson = array.optJSONObject(i);
                    if (itemJson != null) {
                        new FeedItem(itemJson).save();
                    }
                }
            }
            String next = json.optString("next", "");
            // Android's optString returns the text "null" for a JSON null. That value is stored as
            // empty, which makes hasMore false.
            EventSetting.saveSettingValueForName("null".equals(next) ? "" : next, SETTING_NEXT_PAGE);
        } catch (RuntimeException e) {
            CCLogger.error(TAG, "fetch", "Unable to read the activity feed", e);
        } finally {
            // Reset in finally, so an exception or early return never leaves later fetches
            // blocked.
            loading = false;
        }
    }
}
