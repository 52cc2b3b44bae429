/*
 * Downloads the selected event's attendees page by page and keeps the page URLs still to fetch in
 * an event setting, so a stopped or failed run resumes from the first unfinished page. sync takes
 * a process-wide running flag and decides whether a run is needed: pages are left, the user asked,
 * or the interval has passed. It seeds the queue with a first-page URL and hands it to fetchPages.
 * fetchPages fetches the head URL, saves its rows, replaces the head with that page's next link
 * and persists the queue after each page. Between pages, checkInterrupt turns a stop or an
 * interrupt into InterruptedException, which sync passes on to its caller.
 */
package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Messenger;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.sync.AbstractSyncHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.StreamingJsonDeserializer;
import com.pelnenix.bearing.client.model.SyncDateHelper;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpResult;
import com.pelnenix.bearing.net.httpclient.JsonHttpResult;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.date.DateFormatterConstants;
import com.pelnenix.util.testing.CCSyncTimeStampStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads the attendee list of the selected event page by page.
 * <p>
 * GET {@code V3_SYNC_ATTENDEES[?since=<attendeesLastSuccessfulSyncDateUTC>]} (since only while attendees are stored) answers
 * {@code {"attendees":[{…attendee row…}], "links":{"next":"<url>"|null}}}. The pages still to fetch
 * are kept in the event setting "attendeeRemainingUrls" (JSON array) so an interrupted sync goes on
 * where it stopped; "attendeeNextSync" holds the time before which a periodic sync is skipped.
 * When the last page is in, "attendeesLastSuccessfulSyncDateUTC" is saved and the attendee
 * list is told to reload.
 */
public class AttendeeSync implements ISyncTask {

    private static final String TAG = AttendeeSync.class.getSimpleName();

    static final String SETTING_NEXT_SYNC = "attendeeNextSync";
    static final String SETTING_REMAINING_URLS = "attendeeRemainingUrls";
    static final String SETTING_LAST_SUCCESS = "attendeesLastSuccessfulSyncDateUTC";

    /** Minimum time between two periodic attendee syncs. */
    private static final long SYNC_INTERVAL_MS = TimeUnit.MINUTES.toMillis(5);

    /**
     * These flags are static and shared by every instance, so at most one attendee sync runs in
     * the process, and stopAttendeeSync on any instance reaches the running one.
     */
    private static final AtomicBoolean syncRunning = new AtomicBoolean(false);
    private static final AtomicBoolean stopRequested = new AtomicBoolean(false);

    /**
     * The no-argument constructor gives this a private flag that only this instance's interrupt()
     * sets.
     */
    private final AtomicBoolean interrupt;
    /** A sync asked for by the user (no shared flag) ignores the periodic interval. */
    private final boolean userInitiated;

    public AttendeeSync() {
        this.interrupt = new AtomicBoolean(false);
        this.userInitiated = true;
    }

    public AttendeeSync(AtomicBoolean interrupt) {
        this.interrupt = interrupt;
        this.userInitiated = false;
    }

    public static boolean isSyncRunning() {
        return syncRunning.get();
    }

    /**
     * True when an earlier run left pages to fetch; always false when no event is selected.
     */
    public static boolean hasRemainingAttendeesToSync() {
        return remainingUrls().length() > 0;
    }

    /**
     * Stops a running attendee sync after its current page and forgets the pages still to fetch.
     */
    public void stopAttendeeSync() {
        // The shared stop flag is set before the interrupt flag, so the next checkInterrupt takes
        // the stop branch and deletes the stored queue instead of keeping it.
        stopRequested.set(true);
        interrupt();
    }

    @Override
    public void sync() throws InterruptedException {
        sync(null);
    }

    @Override
    public void sync(Messenger replyTo) throws InterruptedException {
        // compareAndSet lets only one caller in; a concurrent second call, or a call with no
        // selected event, gets an OK done message at once and fetches nothing.
        if (Event.isSelectedEventEmpty() || !syncRunning.compareAndSet(false, true)) {
            SyncTaskHelper.sendDoneMessage(this, replyTo);
            return;
        }
        // Cleared at each start, so a stop asked for while no sync was running does not end this
        // new run.
        stopRequested.set(false);
        int status = SyncTaskHelper.STATUS_OK;
        try {
            JSONArray remaining = remainingUrls();
            // A non-empty queue is always resumed, even before the interval has passed; otherwise
            // only a user request or isDue starts a run, and when none applies OK is reported
            // without fetching.
            if (remaining.length() > 0 || userInitiated || isDue()) {
                if (remaining.length() == 0) {
                    remaining.put(firstPageUrl());
                }
                status = fetchPages(remaining);
            }
        } finally {
            // an InterruptedException leaves the done message to the caller (DownsyncManager)
            syncRunning.set(false);
        }
        SyncTaskHelper.sendDoneMessage(this, replyTo, status);
    }

    @Override
    public void interrupt() {
        interrupt.set(true);
    }

    private int fetchPages(JSONArray remaining) throws InterruptedException {
        boolean savedAny = false;
        try {
            // Example: the queue is [A, B] and page A names next C, so the queue becomes [B, C];
            // page B has no next link, giving [C]; after C the queue is empty and the loop ends.
            while (remaining.length() > 0) {
                checkInterrupt();
                String url = remaining.optString(0);
                HttpResult result = CompassHttpClient.getInstance().get(url, null, null).waitForResponse();
                // A non-JSON or empty answer keeps the whole queue, this head included, so the
                // next run retries this page.
                if (!(result instanceof JsonHttpResult) || ((JsonHttpResult) result).json == null) {
                    CCLogger.warn(TAG, "fetchPages", "attendee page failed: " + url);
                    saveRemaining(remaining);
                    return SyncTaskHelper.STATUS_FAILED;
                }
                JSONObject json = ((JsonHttpResult) result).json;
                JSONArray attendees = json.optJSONArray("attendees");
                // A page with no rows still advances the queue; only pages that saved rows lead to
                // the change notification.
                if (attendees != null && attendees.length() > 0) {
                    new StreamingJsonDeserializer("attendees").deserializeAndSaveObjects(attendees.toString());
                    savedAny = true;
                }

                JSONArray next = new JSONArray();
                for (int i = 1; i < remaining.length(); i++) {
                    next.put(remaining.optString(i));
                }
                JSONObject links = json.optJSONObject("links");
                String nextUrl = links == null ? null : links.optString("next", null);
                // A missing link, an empty one or the text "null" ends this chain of pages.
                if (!TextUtils.isEmpty(nextUrl) && !"null".equals(nextUrl)) {
                    next.put(nextUrl);
                }
                remaining = next;
                // The queue is saved after every page, so an interruption resumes after the last
                // finished page; an empty queue deletes the setting.
                saveRemaining(remaining);
            }
        } catch (SyncException | DatabaseException e) {
            CCLogger.error(TAG, "fetchPages", "could not save attendees", e);
            return SyncTaskHelper.STATUS_FAILED;
        } finally {
            // This runs on every exit, including failure and interruption, so the list reloads
            // whenever any page saved rows.
            if (savedAny) {
                notifyAttendeesChanged();
            }
        }

        // Reached only when the whole queue was fetched. Example: now is 1,000,000 ms, so
        // 1,300,000 is stored and a periodic run waits until then.
        CCSyncTimeStampStore.getInstance().saveAttendeeSyncTimeStamp();
        EventSetting.saveSettingValueForName(Long.toString(System.currentTimeMillis() + SYNC_INTERVAL_MS), SETTING_NEXT_SYNC);
        return SyncTaskHelper.STATUS_OK;
    }

    private void checkInterrupt() throws InterruptedException {
        // A stop is checked first and discards the stored queue so that no later run resumes it; a
        // plain interrupt keeps the queue.
        if (stopRequested.get()) {
            EventSetting.deleteSettingForName(SETTING_REMAINING_URLS);
            throw new InterruptedException("attendee sync stopped");
        }
        if (interrupt.get() || Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("attendee sync interrupted");
        }
    }

    private boolean isDue() {
        String next = EventSetting.settingValueForName(SETTING_NEXT_SYNC);
        // When no time is stored, or the stored text does not parse as a long, the sync counts as
        // due.
        if (TextUtils.isEmpty(next)) {
            return true;
        }
        try {
            return System.currentTimeMillis() >= Long.parseLong(next);
        } catch (NumberFormatException e) {
            return true;
        }
    }

    private static String firstPageUrl() {
        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_SYNC_ATTENDEES);
        Date lastSuccess = AbstractSyncHelper.getSyncEventSettingDate(SETTING_LAST_SUCCESS);
        // The since filter is used only when a success date is stored and the attendee table has a
        // row; otherwise the URL asks for the whole list.
        if (lastSuccess != null && holdsAttendees()) {
            builder.appendQueryParameter("since", SyncDateHelper.formatForDB(lastSuccess, DateFormatterConstants.UTC_TZ));
        }
        return builder.toString();
    }

    /** The changes since the last sync need the list they change: once a log out emptied it, the whole list is fetched. */
    private static boolean holdsAttendees() {
        try (Cursor cursor = StorageManager.getInstance().getDatabaseQueryHelper()
                .cursorForRawQuery("SELECT 1 FROM attendees LIMIT 1", DBContext.DBContextType.EVENT)) {
            // A null cursor or a table with no row counts as empty; try-with-resources closes the
            // cursor.
            return cursor != null && cursor.moveToFirst();
        }
    }

    private static JSONArray remainingUrls() {
        // No selected event, no stored value or an unparsable one all give an empty queue.
        if (Event.isSelectedEventEmpty()) {
            return new JSONArray();
        }
        String value = EventSetting.settingValueForName(SETTING_REMAINING_URLS);
        if (TextUtils.isEmpty(value)) {
            return new JSONArray();
        }
        try {
            return new JSONArray(value);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private static void saveRemaining(JSONArray remaining) {
        if (remaining.length() == 0) {
            EventSetting.deleteSettingForName(SETTING_REMAINING_URLS);
        } else {
            EventSetting.saveSettingValueForName(remaining.toString(), SETTING_REMAINING_URLS);
        }
    }

    private static void notifyAttendeesChanged() {
        Event event = Event.getSelectedEvent();
        ContentResolver resolver = ApplicationDelegate.getContext().getContentResolver();
        if (event != null && resolver != null) {
            resolver.notifyChange(EventContentProvider.buildEntityUri(event, "attendees").build(), null);
        }
    }
}
