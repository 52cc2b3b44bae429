/*
 * Wipes the signed-in user's local state on logout. clean() decides from the selection: with an
 * event selected it unsubscribes from that event's notifications, revokes the session, clears the
 * event's profile, cookies and user tables and reloads the game player; otherwise, for an
 * app-level user, it drops the app access token, cookies and preview events. clean(String) runs
 * the event path for a given OID and changes the active event database but not the selected event.
 * Once no user profile remains, clean() also removes cached downloads and resets login-to-sync
 * settings. clearAuthToken waits on a network response, so the event paths must run off the main
 * thread.
 */
package com.pelnenix.bearing.client.account;

import android.content.ContentResolver;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventRemovalTask;
import com.pelnenix.bearing.client.eventguide.messaging.PendingNotificationsCount;
import com.pelnenix.bearing.client.eventguide.reminders.ReminderManager;
import com.pelnenix.bearing.client.eventguide.sync.downsync.AttendeeSync;
import com.pelnenix.bearing.client.eventguide.sync.upsync.UpsyncCache;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.client.model.SurveyRespondentAccessToken;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;
import com.pelnenix.bearing.client.user.MyBadgeCache;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpResult;
import com.pelnenix.util.CCLogger;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Package-private and without instance state, so each call to clean works only from the current
 * selection, user and settings.
 */
class LogOutCleanupManager {
    private static final String TAG = "LogOutCleanupManager";

    /**
     * Event-database tables emptied for the user on logout; clearEventData deletes every row of
     * each one that exists and skips any that do not, so adding a name here is enough to have it
     * wiped.
     */
    private static final String[] USER_DATA_TABLES = new String[]{
            "bookmarks",
            "compass_items",
            "ratings",
            "contacts",
            "reminders",
            "schedule_items",
            "schedule_item_invitees",
            "notifications",
            "user_groups",
            "attendees",
            "deleted_items",
            "attachments",
            "http_retry"
    };

    /**
     * Entry point for a full logout. The event branch takes priority over the app-user branch:
     * while an event is selected, app-level data such as the access token and preview events stays
     * untouched even for an app user.
     */
    protected void clean() {
        // Forget when the last notification sync was done
        EventSetting.deleteSettingForName("notificationLastSyncDate");
        // Dropped before either branch runs, so nothing the departing user queued is uploaded
        // after logout.
        UpsyncCache.clearUpsyncQueue();

        // If an event is selected, clear the user data for it; otherwise clear the app user's data
        String eventOid = Event.getSelectedEventOid();
        if (!TextUtils.isEmpty(eventOid)) {
            NotificationSyncHelper.unsubscribeFromNotificationsWithoutQueueing(eventOid);
            clearAuthToken();
            clearSelectedEventUserData();
            // The user's player is cleared and a player for the same event loaded again: with the
            // user's rows gone that is a new anonymous one, so the game goes on signed out instead
            // of being left empty.
            clearPlayerData(eventOid);
            // inform that the currently logged in user has changed and also specify which events
            // the user logged out of
            User.broadcastUserChanged(true, eventOid);
        } else if (User.getInstance().isAuthenticatedAsAppUser()) {
            // App-level logout: the access token, the badge cache entry, cookies and preview
            // events go, and the HTTP client is rebuilt before the user-changed broadcast.
            clearCCUserData();
            User.broadcastUserChanged();
        }

        // Checked after the branch above because clearing a profile refreshes the stored profile
        // list; only when the last profile is gone are cached downloads and app settings reset.
        if (!User.getInstance().hasUserProfiles()) {
            onNoMoreUserProfiles();
        }

        clearHasHiddenEventsInPreview();
    }

    /**
     * Logs out of one event by OID. Unlike clean(), the upsync queue, the player and the selected
     * event are left alone, and the only broadcast is the user-updated intent from onLogout; a
     * null or empty OID only clears the sync date and the hidden-preview flag.
     */
    protected void clean(String eventOid) {
        // Forget when the last notification sync was done
        EventSetting.deleteSettingForName("notificationLastSyncDate");

        // Clear the user data for the given event
        if (!TextUtils.isEmpty(eventOid)) {
            NotificationSyncHelper.unsubscribeFromNotificationsWithoutQueueing(eventOid);
            clearAuthToken();
            clearEventUserData(eventOid);
        }

        clearHasHiddenEventsInPreview();
    }

    private void onNoMoreUserProfiles() {
        clearCachedDownloads();
        cleanAppSettings();
    }

    private void clearCCUserData() {
        clearUserInfo();
        clearCookies();
        clearPreviewEvents();

        onLogout();
        CompassHttpClient.reinitialize();
    }

    /**
     * Checks if the secure login flow is enabled and if so, sends a DELETE to the auth logout
     * endpoint to revoke the current user's session.
     */
    @WorkerThread
    protected void clearAuthToken() {
        // Without the feature or a network the server session is not revoked, but the local
        // cleanup that follows still runs.
        if (ApplicationSettings.isFeatureEnabled("secure_login_flow") && NetworkAvailabilityCheck.isNetworkAvailable()) {

            String url = new AuthenticationHelper().buildAuthLogoutUrl();

            final CompassHttpClient httpClient = CompassHttpClient.getInstance();
            // waitForResponse blocks the calling thread until the DELETE finishes, which is why
            // the method is marked for worker threads.
            HttpResult httpResult = httpClient.delete(url, null, null).waitForResponse();
            // Any status other than 200 is only logged; neither outcome stops the cleanup.
            if (httpResult.statusCode != 200) {
                CCLogger.error(TAG, "clearAuthToken", "CAuth error respoonse from  endpoint: " + httpResult.statusCode);
            } else {
                CCLogger.log(TAG, "clearAuthToken", "CAuth logout success Response: " + httpResult.statusCode);
            }
        }
    }

    /**
     * Returns early when no event is selected. Unlike clearEventUserData, it also resets the
     * pending notification count and leaves the event's last-user entry as it is.
     */
    private void clearSelectedEventUserData() {
        if (Event.isSelectedEventEmpty()) {
            return;
        }

        clearCurrentProfile(Event.getSelectedEventOid());
        clearCookies();
        clearEventData(null, Event.getSelectedEvent());
        onLogout();
        CompassHttpClient.reinitialize();
        PendingNotificationsCount.clear();
    }

    private void clearEventUserData(String eventOid) {
        if (eventOid == null) {
            return;
        }

        // Only this path resets the event's last user; the selected-event path keeps it.
        PreferencesHelper.setLastUser("", eventOid);
        clearCurrentProfile(eventOid);
        clearCookies();
        clearEventData(eventOid, null);
        onLogout();
        CompassHttpClient.reinitialize();
    }

    /**
     * The login-to-sync flags are stored as the string "false" rather than deleted, while the
     * badge cache setting is removed outright.
     */
    private void cleanAppSettings() {
        AppSetting.saveSettingValueForName(Boolean.FALSE.toString(), "loginToSyncBookmarks");
        AppSetting.saveSettingValueForName(Boolean.FALSE.toString(), "loginToSyncRatings");
        AppSetting.saveSettingValueForName(Boolean.FALSE.toString(), "loginToSyncSchedule");
        AppSetting.saveSettingValueForName(Boolean.FALSE.toString(), "hasUserCheckedInToSessionOnce");

        AppSetting.deleteSettingForName("my_badge_cache");
    }

    /**
     * Deletes the record of every preview event. Only downloaded ones also lose their survey
     * respondent, their event data via EventRemovalTask and their event profile.
     */
    private void clearPreviewEvents() {
        List<Event> events = Event.getEvents(null, true);
        if (events.isEmpty()) {
            return;
        }

        for (Event event : events) {
            if (event.isPreview()) {
                if (event.isDownloaded()) {
                    SurveyRespondentAccessToken.clearRespondentForEvent(event.getOid());

                    EventRemovalTask removalTask = new EventRemovalTask(event.getOid());
                    removalTask.removeEvent();

                    User.getInstance().clearEventProfile(event.getOid());
                }

                event.delete();
            }
        }
    }

    /**
     * Called with an OID from clean(String) or with the selected event from clean(). With only an
     * event, the OID is read from the current selection, so the switch below runs only if that OID
     * is missing or differs from the event's own OID.
     */
    private void clearEventData(@Nullable String eventOid, @Nullable Event selectedEvent) {
        if (TextUtils.isEmpty(eventOid) && selectedEvent == null) {
            return; // nothing to do
        }
        if (TextUtils.isEmpty(eventOid)) {
            eventOid = Event.getSelectedEventOid();
        }

        clearAttendeeSyncData();

        // handle survey access token
        SurveyRespondentAccessToken.resetRespondentAsAnonymousUserForEvent(eventOid);

        // set the event for the switch
        if (selectedEvent != null) {
            if (eventOid == null || eventOid.compareTo(selectedEvent.getOid()) != 0) {
                // Close the event database before changing the selected event
                StorageManager.getInstance().closeEventDatabase(selectedEvent.getOid());
                Event.setSelectedEvent(selectedEvent);
            }
        }

        // Set before the deletes below, which address the EVENT database context.
        if (!TextUtils.isEmpty(eventOid)) {
            // set the active event database OID
            StorageManager.setActiveEventDatabaseOid(eventOid);
        }

        // remove all alarm manager alarms
        new ReminderManager(ApplicationDelegate.getContext()).removeAllAlarmsForLogOut();

        // remove all synced events database data
        DatabaseQueryHelper storageQueryHelper = StorageManager.getInstance().getDatabaseQueryHelper();
        // deleteAll runs only on tables that exist in the event database.
        for (String table : USER_DATA_TABLES) {
            if (storageQueryHelper.isTableExists(table, DBContext.DBContextType.EVENT)) {
                storageQueryHelper.deleteAll(DBContext.DBContextType.EVENT, table);
            }
        }

        cleanFeeds();

        // clear out event preferences
        EventSetting.cleanupOnLogout();
    }

    /**
     * Stops the running attendee sync first, then deletes its saved next-sync and remaining-URL
     * settings.
     */
    private void clearAttendeeSyncData() {
        AttendeeSync attendeeSync = new AttendeeSync();
        attendeeSync.stopAttendeeSync();

        // Clean up the user attendee sync settings too.
        EventSetting.deleteSettingForName("attendeeNextSync");
        EventSetting.deleteSettingForName("attendeeRemainingUrls");
    }

    private void clearPlayerData(String eventOid) {
        // No-op unless the game feature is enabled.
        if (!ApplicationSettings.isFeatureEnabled("game"))
            return;

        final ContentResolver resolver = ApplicationDelegate.getContext().getContentResolver();
        Player.clearCurrentPlayer(resolver);
        Player.loadCurrentPlayer(resolver, eventOid);
    }

    private void onLogout() {
        // Local broadcast within this app process, sent by each logout path after its data is
        // cleared and separate from User.broadcastUserChanged.
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(new Intent("com.pelnenix.userUpdated"));
    }

    /**
     * The stored value is either an object of cached events keyed by their OID (EventCache), which
     * starts with "{", or an array of them.
     */
    private void clearCachedDownloads() {
        // Example: {"e1":{"oid":"e1"},"e2":{"oid":"e2"}} becomes a two-item array and
        // EventRemovalTask runs for e1 and e2; a value starting with "[" is parsed as the array
        // directly.
        AppSetting cachedDownloadInfoSetting = AppSetting.settingForName("cachedDownloadInfo");
        if (cachedDownloadInfoSetting != null && !TextUtils.isEmpty(cachedDownloadInfoSetting.getAttributeValue())) {
            try {
                JSONArray pausedEventArray;
                if (cachedDownloadInfoSetting.getAttributeValue().startsWith("{")) {
                    JSONObject pausedEventsJson = new JSONObject(cachedDownloadInfoSetting.getAttributeValue());
                    pausedEventArray = new JSONArray();

                    for (Iterator<String> oids = pausedEventsJson.keys(); oids.hasNext(); ) {
                        pausedEventArray.put(pausedEventsJson.getJSONObject(oids.next()));
                    }
                } else {
                    pausedEventArray = new JSONArray(cachedDownloadInfoSetting.getAttributeValue());
                }

                for (int index = 0; index < pausedEventArray.length(); index++) {
                    JSONObject pausedEventJson = pausedEventArray.getJSONObject(index);
                    String eventOid = pausedEventJson.optString("oid");
                    EventRemovalTask task = new EventRemovalTask(eventOid);
                    task.removeEvent();
                }
            } catch (Exception e) {
                // A parse failure stops the removals partway, but the setting is still deleted
                // below, so the same bad value is never parsed again.
                CCLogger.error(TAG, "clearCachedDownloads",
                        String.format("Error - failed to parse json for paused events = %s. Error message = %s", cachedDownloadInfoSetting, e.getLocalizedMessage()), e);
            }
            cachedDownloadInfoSetting.delete();
        }
    }

    private void clearCookies() {
        // The sync manager instance is created before CookieManager is used; removeAllCookie then
        // drops every WebView cookie, not only this user's.
        CookieSyncManager.createInstance(ApplicationDelegate.getContext());

        CookieManager manager = CookieManager.getInstance();
        manager.removeAllCookie();
    }

    private void clearUserInfo() {
        AuthenticationHelper.clearAccessToken();

        // The ident is read before the cached profile is cleared below, since the badge cache
        // entry is keyed by it.
        String ident = User.getInstance().getIdent();
        MyBadgeCache badgeCache = new MyBadgeCache();
        badgeCache.remove(ident);
        badgeCache.save();

        // A null OID targets the app-level cached profile, whereas clearCurrentProfile passes an
        // event OID.
        User.getInstance().clearCachedProfile(null);
        User.getInstance().updateAppAccessTokenInfo();
    }

    /**
     * Clears both the stored and the cached profile for the event, then rebuilds the profile list
     * that clean() checks through hasUserProfiles.
     */
    private void clearCurrentProfile(String eventOid) {
        // Remove the stored profile
        User.getInstance().clearEventProfile(eventOid);
        User.getInstance().clearCachedProfile(eventOid);

        // Refresh the stored user profiles
        User.getInstance().updateUserProfiles();
    }

    private void clearHasHiddenEventsInPreview() {
        // Runs at the end of both clean variants, whichever branch was taken.
        AppSetting.deleteSettingForName("has_hidden_events_in_preview");
    }

    private void cleanFeeds() {
        FeedItem.clearLikesIncludesYouInUnfilteredFeeds();
        FeedItem.clearFlagsIncludesYouInUnfilteredFeeds();
    }
}
