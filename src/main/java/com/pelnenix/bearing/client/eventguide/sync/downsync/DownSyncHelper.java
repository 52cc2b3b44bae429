/*
 * Asks the server which tables changed since the stored down-sync date and keeps the answer:
 * per-table SyncRowCount entries, the response date and any full-database URL.
 * resetDownSyncRowCounts builds the request with that date, waits for the reply and passes its
 * JSON to parse, and callers then read the getters. The database URL is also copied to a static
 * field, which EventDetails reads when it builds a big-sync request.
 */
package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.text.TextUtils;

import com.pelnenix.bearing.client.eventguide.sync.AbstractSyncHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncDateHelper;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.sync.SyncRowCount;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpRequest;
import com.pelnenix.bearing.net.httpclient.HttpResult;
import com.pelnenix.bearing.net.httpclient.JsonHttpResult;
import com.pelnenix.util.date.DateFormatterConstants;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * First step of a differential down-sync: asks the server how many rows of each table changed
 * since the last down-sync basis date (event setting "lastDownSyncUTC").
 * <p>
 * GET {@code V3_SYNC_ROW_COUNTS?since=<lastDownSyncUTC>} answers
 * {@code {"response_date":"<date>", "database_download_url":"<url>"|null,
 * "row_counts":[{"table_name","new_count","updated_count","deleted_count","changes_url","deletions_url"}]}}.
 * A non-empty database_download_url asks for a full database download (big sync) instead.
 */
public class DownSyncHelper {

    /** The last full-database URL the server named; EventDetails falls back to it. */
    static volatile String lastDatabaseDownloadUrl;

    private String databaseDownloadUrl;
    private Date lastResponseDate;
    private final List<SyncObject> syncRowCounts = new ArrayList<>();

    public DownSyncHelper() {
    }

    public void resetDownSyncRowCounts() throws SyncException {
        // All state is cleared before any check, so a failed call leaves no values from the
        // previous answer.
        syncRowCounts.clear();
        databaseDownloadUrl = null;
        lastResponseDate = null;

        // SyncException signals every failure: no selected event, an error reply or a reply
        // without JSON. parse runs only on a JSON body.
        if (TextUtils.isEmpty(Event.getSelectedEventOid())) {
            throw new SyncException("no selected event to sync");
        }

        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_SYNC_ROW_COUNTS);
        String since = EventSettingDates.lastDownSync();
        // When no basis date is stored, the request goes out without a since parameter.
        if (!TextUtils.isEmpty(since)) {
            builder.appendQueryParameter("since", since);
        }

        HttpRequest request = CompassHttpClient.getInstance().get(builder.toString(), null, null);
        HttpResult result = request.waitForResponse();
        if (result instanceof ErrorHttpResult) {
            ErrorHttpResult error = (ErrorHttpResult) result;
            throw new SyncException("row count request failed: " + (error.error == null ? "unknown" : error.error.toString()));
        }
        if (!(result instanceof JsonHttpResult) || ((JsonHttpResult) result).json == null) {
            throw new SyncException("row count request returned no JSON");
        }
        parse(((JsonHttpResult) result).json);
    }

    void parse(JSONObject json) throws SyncException {
        String url = json.optString("database_download_url", null);
        // The text "null" counts as no URL. Only a non-empty URL updates the static copy, so an
        // answer without one leaves the earlier value for EventDetails.
        databaseDownloadUrl = (url == null || "null".equals(url)) ? null : url;
        if (!TextUtils.isEmpty(databaseDownloadUrl)) {
            lastDatabaseDownloadUrl = databaseDownloadUrl;
        }

        String date = json.optString("response_date", null);
        // A missing or unparsable response date falls back to the device's current time.
        lastResponseDate = date == null ? new Date() : SyncDateHelper.getDate(date, DateFormatterConstants.UTC_TZ);
        if (lastResponseDate == null) {
            lastResponseDate = new Date();
        }

        JSONArray counts = json.optJSONArray("row_counts");
        // Without a row_counts array the list stays empty and totalSyncRowCount gives 0.
        if (counts == null) {
            return;
        }
        for (int i = 0; i < counts.length(); i++) {
            JSONObject row = counts.optJSONObject(i);
            // Entries that are not objects, or that have no table name, are skipped; missing
            // counts read as 0 and missing URLs as null.
            if (row == null || TextUtils.isEmpty(row.optString("table_name"))) {
                continue;
            }
            SyncRowCount rowCount = new SyncRowCount();
            rowCount.setTableName(row.optString("table_name"));
            rowCount.setNewCount(row.optInt("new_count"));
            rowCount.setUpdatedCount(row.optInt("updated_count"));
            rowCount.setDeletedCount(row.optInt("deleted_count"));
            rowCount.setChangesUrl(row.optString("changes_url", null));
            rowCount.setDeletionsUrl(row.optString("deletions_url", null));
            syncRowCounts.add(rowCount);
        }
    }

    public String getDatabaseDownloadUrl() {
        return databaseDownloadUrl;
    }

    public Date getLastResponseDate() {
        return lastResponseDate;
    }

    public int totalSyncRowCount() {
        int total = 0;
        for (SyncObject obj : syncRowCounts) {
            if (obj instanceof SyncRowCount) {
                SyncRowCount count = (SyncRowCount) obj;
                // Example: a table with 3 new, 2 updated and 1 deleted rows adds 6; entries that
                // are not SyncRowCount add nothing.
                total += count.getNewCount() + count.getUpdatedCount() + count.getDeletedCount();
            }
        }
        return total;
    }

    public List<SyncObject> getSyncRowCounts() {
        // This is the live list, which the next resetDownSyncRowCounts clears.
        return syncRowCounts;
    }

    /**
     * The stored basis date, as the server wants it in "since".
     */
    static final class EventSettingDates {
        static String lastDownSync() {
            // The date is read back through the UTC helpers and formatted again the same way; when
            // none is stored this gives null and no since is sent.
            Date date = AbstractSyncHelper.getSyncEventSettingDate("lastDownSyncUTC");
            return date == null ? null : SyncDateHelper.formatForDB(date, DateFormatterConstants.UTC_TZ);
        }
    }
}
