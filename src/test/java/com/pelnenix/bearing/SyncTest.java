/*
 * Exercises SynchronizationClient's periodic rounds against SyncRoutes on a StandInServer. Each
 * test opens the event and waits for its first round, changes server data through SyncRoutes, then
 * advances the main looper 61 s to run the next round and checks tables, screens and the server's
 * request log. A LocalBroadcastManager receiver registered in start() counts the sync's
 * broadcasts, and rounds are counted by the downsync.finished action. Because the server's log
 * outlives a test, logStart marks where this test's requests begin and requests() reads only from
 * there. Tests cover row changes, theme and event changes, big syncs, the user's own items,
 * offline queueing and the retry cache.
 */
package com.pelnenix.bearing;

import static android.os.Looper.getMainLooper;
import static com.pelnenix.bearing.EventDownloadTest.screen;
import static com.pelnenix.bearing.EventDownloadTest.tapText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.ListView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.Theme;
import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import stubserver.StandInServer;
import stubserver.SyncRoutes;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import org.robolectric.shadows.ShadowNetworkInfo;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.net.httpclient.CachedHttpRetry;
import android.app.Activity;
import android.widget.EditText;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.global.controller.AuthenticationController;
import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.Rating;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.User;

/** Event sync and the big sync: the rounds of SynchronizationClient on an opened event. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class SyncTest {
    /**
     * Login email used by the signed-in tests.
     */
    private static final String ADA = "ada.attendee@example.com";
    private StandInServer server;
    /**
     * Routes bound to this test's server, used to change what the sync will find.
     */
    private SyncRoutes sync;
    /** Local broadcasts the sync sends, counted by action. */
    private final Map<String, AtomicInteger> broadcasts = new ConcurrentHashMap<>();
    /** Where this test's requests start in the server's log (the server outlives a test). */
    private int logStart;

    /** Before the app is made, so the URLs it builds as it starts (core analytics) point at the stand-in server. */
    @BeforeClass
    public static void startServerBeforeTheApp() throws Exception {
        StandInServer.start(0);
    }

    @Before
    public void start() throws Exception {
        if (Boolean.getBoolean("app.log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        server = StandInServer.start(0);
        server.broken.clear();
        // SyncRoutes are rebuilt for the server instance returned in this test.
        sync = SyncRoutes.of(server);
        synchronized (server.log) {
            // Read under the lock, since server threads may be appending at the same time.
            logStart = server.log.size();
        }
        // The sync client and the user are process-wide singletons: a round left running by an earlier test is
        // stopped, and the user is read again from this test's (empty) database.
        SynchronizationClient.getInstance().stopSync();
        Event.setSelectedEvent((Event) null);
        User.getInstance().reload();
        IntentFilter filter = new IntentFilter();
        // Each action gets a zero counter before the receiver is registered, so onReceive never
        // finds a missing counter.
        for (String action : new String[] {"com.pelnenix.downsync.finished", "com.pelnenix.themeUpdated",
                "com.pelnenix.userAggregateSynced", "com.pelnenix.synchronizationClient.started",
                "com.pelnenix.synchronizationClient.success", "com.pelnenix.synchronizationClient.failed"}) {
            filter.addAction(action);
            broadcasts.put(action, new AtomicInteger());
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Counted from the broadcast thread, hence AtomicInteger in a ConcurrentHashMap.
                broadcasts.get(intent.getAction()).incrementAndGet();
            }
        }, filter);
    }

    @After
    public void stop() throws Exception {
        // Stops the process-wide client so a round can't run into the next test.
        SynchronizationClient.getInstance().stopSync();
        SyncRoutes.of(StandInServer.start(0)).reset();   // the server outlives the test (and may have been restarted)
    }

    private int count(String action) {
        return broadcasts.get(action).get();
    }

    private int rounds() {
        // A round counts as ended when the downsync-finished broadcast is sent.
        return count("com.pelnenix.downsync.finished");
    }

    /** Opens the event and waits for the sync round its guide starts to end. */
    private void openEventAndSync() throws InterruptedException {
        EventDownloadTest.openEvent("Cloud Summit");
        // The failure message includes the top screen and the whole server log to show where the
        // first round stalled.
        assertTrue("the first round ends: " + Host.top() + " " + server.log, Host.settleUntil(() -> rounds() > 0, 30_000));
    }

    /** Lets the 60 s between rounds pass and waits for the next round to end. */
    private void nextRound() throws InterruptedException {
        int before = rounds();
        // Advancing the main looper's clock 61 s passes the 60 s interval, so the scheduled round
        // fires without waiting in real time.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(61));
        // A round has ended once the counter passes its value from before the clock was advanced.
        assertTrue("the next round ends", Host.settleUntil(() -> rounds() > before, 30_000));
    }

    /** The requests of this test that start with prefix. */
    private List<String> requests(String prefix) {
        synchronized (server.log) {
            // Only entries from logStart on belong to this test; the filtered copy is made under
            // the lock.
            return server.log.subList(logStart, server.log.size()).stream().filter(r -> r.startsWith(prefix))
                    .collect(java.util.stream.Collectors.toList());
        }
    }

    private static String launchItemName(String oid) {
        LaunchItem item = SyncObject.findFirstByOid(LaunchItem.class, oid);
        // Null when no launch item has that oid, which is how a deleted row is detected.
        return item == null ? null : item.getAsString("display_name");
    }

    @Test
    public void rowsTheServerAddsChangesAndDeletesReachTheTablesAndScreens() throws Exception {
        openEventAndSync();
        // The stored basis date of the last down sync, compared after the round.
        String basis = EventSetting.settingValueForName("lastDownSyncUTC");

        sync.changeRow("launch_items", "LNC-SPEAKERS", "display_name", "Presenters");
        sync.deleteRow("launch_items", "LNC-GAME");
        sync.addRow("launch_items", Map.of("oid", "LNC-SPONSORS", "name", "sponsors", "display_name", "Our Sponsors",
                "url", "nx://sponsors", "sequence_number", 15, "icon_name", "ic_default", "auth_required", 0));
        nextRound();

        assertEquals("Presenters", launchItemName("LNC-SPEAKERS"));
        assertEquals("Our Sponsors", launchItemName("LNC-SPONSORS"));
        assertNull(launchItemName("LNC-GAME"));
        // The round fetched launch_items changes once and deletions once.
        assertTrue(requests("GET /v3_sync_changes/launch_items").size() == 1);
        assertTrue(requests("GET /v3_sync_deletions/launch_items").size() == 1);
        assertFalse("the basis date moves on", basis.equals(EventSetting.settingValueForName("lastDownSyncUTC")));
        tapText("More");
        List<String> more = screen();
        assertTrue(more.toString(), more.containsAll(List.of("Presenters", "Our Sponsors")));
        // The renamed and deleted items' old names must be gone from the More screen.
        assertFalse(more.toString(), more.contains("Game") || more.contains("Speakers"));

        // Nothing changed since: the next round asks for counts only.
        int fetches = requests("GET /v3_sync_changes").size();
        nextRound();
        assertEquals(fetches, requests("GET /v3_sync_changes").size());
    }

    @Test
    public void themeAndEventRecordChangesReachTheApp() throws Exception {
        openEventAndSync();
        int themeUpdates = count("com.pelnenix.themeUpdated");
        sync.changeThemeColor("app_navigation_bar_color", "#AA1122");
        sync.changeThemeImage("android_splash", "splash-2027");
        sync.changeEvent("EV-SUMMIT", "name", "Cloud Summit 2027");
        nextRound();

        // One theme-updated broadcast for the colour and image change.
        assertEquals(themeUpdates + 1, count("com.pelnenix.themeUpdated"));
        assertTrue(Theme.getThemeAsJson().toString().contains("#AA1122"));
        // The new splash image is downloaded once and stored under theme/.
        assertEquals(1, requests("GET /files/images/splash-2027.png").size());
        assertTrue(new java.io.File(FilesystemUtil.getFullLocalPathFor("theme/splash-2027.png")).exists());
        tapText("Schedule");
        // A fresh screen shows the synced navigation bar colour.
        assertEquals(Color.parseColor("#AA1122"), ((AViewController) Host.top()).getActionBarBackgroundColor());

        assertEquals("Cloud Summit 2027", Event.getSelectedEvent().getName());
        // Both the selected event in memory and its table row carry the new name.
        assertEquals("Cloud Summit 2027", SyncObject.findFirstByOid(Event.class, "EV-SUMMIT").getName());
    }

    /** Two rows of a custom list given the same new image both show it once it is downloaded. */
    @Test
    public void twoListRowsGivenTheSameImageBothShowItOnceDownloaded() throws Exception {
        openEventAndSync();
        String photo = server.baseUrl() + "/files/images/speaker-photo.png";
        // Both rows point at one image URL, so one download must serve both.
        sync.changeRow("custom_list_items", "CLI-PER-HELENA", "image_url", photo);
        sync.changeRow("custom_list_items", "CLI-PER-RAJ", "image_url", photo);
        nextRound();

        // The server holds every answer back until both rows are shown, so the photo is still on its way to both.
        synchronized (server.log) {
            // Tapped while holding the log lock; per the comment above, the photo stays on its way
            // until both rows are on screen and the lock is released.
            AppLauncher.findByText(Host.top().getWindow().getDecorView(), "Speakers").performClick();   // the quick link
            assertTrue(Host.settleUntil(() -> screen().containsAll(List.of("Helena Lindqvist", "Raj Patel")), 10_000));
        }
        ListView list = Host.top().findViewById(android.R.id.list);
        List<String> shown = new ArrayList<>();
        // Polls the attached rows and collects the texts of those whose image view already has a
        // drawable.
        boolean both = Host.settleUntil(() -> {
            shown.clear();
            for (int i = 0; i < list.getChildCount(); i++) {
                if (((ImageView) list.getChildAt(i).findViewById(R.id.list_item_async_image)).getDrawable() != null) {
                    shown.addAll(AppLauncher.visibleTexts(list.getChildAt(i)));
                }
            }
            return shown.containsAll(List.of("Helena Lindqvist", "Raj Patel"));
        }, 10_000);
        assertTrue("the rows that show the photo: " + shown, both);
        // The two rows shared one download of the photo.
        assertEquals(1, requests("GET /files/images/speaker-photo.png").size());
    }

    @Test
    public void aBigSyncDownloadsTheDatabaseAgainAndKeepsTheUsersData() throws Exception {
        openEventAndSync();
        EventSetting.saveSettingValueForName("kept", "userNote", true);
        sync.changeRow("activities", "ACT-ROADMAP", "name", "Cloud Platform Roadmap 2027");
        // The server now tells the app it must download the whole database.
        sync.requireBigSync();
        nextRound();
        // Waits for the big sync's outcome, success or failure, then asserts it succeeded exactly
        // once.
        assertTrue("the big sync ends", Host.settleUntil(() -> count("com.pelnenix.synchronizationClient.success") > 0
                || count("com.pelnenix.synchronizationClient.failed") > 0, 30_000));

        assertEquals(1, count("com.pelnenix.synchronizationClient.success"));
        assertEquals(1, requests("GET /v3_sync_database/database.zip").size());
        // The row change arrives through the new database.
        assertEquals("Cloud Platform Roadmap 2027", SyncObject.findFirstByOid(Session.class, "ACT-ROADMAP").getName());
        // A setting the user saved survives the database being replaced.
        assertEquals("kept", EventSetting.settingValueForName("userNote"));

        // The new database is up to date: the next round syncs differentially from it.
        Host.settleUntil(() -> false, 3000);
        nextRound();
        // Still only one database download: the following round was differential.
        assertEquals(1, requests("GET /v3_sync_database/database.zip").size());
        assertNotNull(EventSetting.settingValueForName("lastDownSyncUTC"));
    }

    /** A big sync whose event details fail keeps the basis date, so the next round asks for the big sync again. */
    @Test
    public void aFailedBigSyncIsAskedForAgainInTheNextRound() throws Exception {
        openEventAndSync();
        String basis = EventSetting.settingValueForName("lastDownSyncUTC");
        sync.requireBigSync();
        // The event-details call fails, so the big sync can't complete.
        server.broken.add("event_details_v2");
        nextRound();
        // The basis date is unchanged after the failed big sync.
        assertEquals(basis, EventSetting.settingValueForName("lastDownSyncUTC"));
        int asked = requests("GET /event_details_v2").size();
        nextRound();
        // More event-details requests in the next round show the big sync was attempted again.
        assertTrue("the big sync is asked for again", requests("GET /event_details_v2").size() > asked);
    }

    /** Logs in to the opened event as the app does when the user taps "Log in" there. */
    private static void logInToEvent(String email, String password) throws InterruptedException {
        // Opens the login page from the top screen, as the event's "Log in" tap does.
        AuthenticationHelper.redirectActivityToLoginPage(Host.top(), true, false);
        Host.settle();
        Activity page = Host.top();
        assertTrue(String.valueOf(page), page instanceof AuthenticationController);
        ((EditText) page.findViewById(R.id.login_email)).setText(email);
        ((EditText) page.findViewById(R.id.login_password)).setText(password);
        page.findViewById(R.id.login_button).performClick();
        // Login is done when the guide is back on top and the user is authenticated.
        assertTrue(Host.settleUntil(() -> Host.top() instanceof EventGuideController, 15_000));
        assertTrue(AuthenticationHelper.isAuthenticated());
    }

    @Test
    public void theUsersItemsMadeElsewhereReachTheAppWhenSignedIn() throws Exception {
        openEventAndSync();
        logInToEvent(ADA, "attendee-pass");
        nextRound();
        // A signed-in round also requests the user's aggregate.
        assertTrue(requests("GET /v3_sync_user_aggregate").size() > 0);
        int synced = count("com.pelnenix.userAggregateSynced");

        // Items the server holds for user "ada-attendee": a bookmark, note, rating, check-in and
        // schedule item, all on activities.
        sync.putUserItem("ada-attendee", "bookmarks", Map.of("oid", "BM-1", "entity_type", "Activity", "entity_oid", "ACT-KEYNOTE"));
        sync.putUserItem("ada-attendee", "notes", Map.of("oid", "NOTE-1", "entity_type", "Activity", "entity_oid", "ACT-KEYNOTE",
                "note", "Ask about the roadmap"));
        sync.putUserItem("ada-attendee", "ratings", Map.of("oid", "RT-1", "entity_type", "Activity", "entity_oid", "ACT-KEYNOTE",
                "rating", 5));
        sync.putUserItem("ada-attendee", "checkins", Map.of("oid", "CI-1", "activity_oid", "ACT-KEYNOTE"));
        sync.putUserItem("ada-attendee", "schedule_items", Map.of("oid", "SI-1", "activity_oid", "ACT-SECURITY",
                "name", "Security Deep Dive", "status", "added"));
        nextRound();

        // One aggregate-synced broadcast for the round that brought the new items.
        assertEquals(synced + 1, count("com.pelnenix.userAggregateSynced"));
        Bookmark bookmark = SyncObject.findFirstByOid(Bookmark.class, "BM-1");
        // Entity type "Activity" is stored with the table name "activities".
        assertEquals("activities", bookmark.getEntityTableName());
        // The note is stored as a CompassItem with its text in "message"; the check-in is a
        // CompassItem too.
        assertEquals("Ask about the roadmap", SyncObject.findFirstByOid(CompassItem.class, "NOTE-1").getAsString("message"));
        assertEquals(5, SyncObject.findFirstByOid(Rating.class, "RT-1").getRating());
        assertEquals("ACT-KEYNOTE", SyncObject.findFirstByOid(CompassItem.class, "CI-1").getAsString("entity_record_oid"));
        assertEquals("ACT-SECURITY", SyncObject.findFirstByOid(ScheduleItem.class, "SI-1").getAsString("entity_record_oid"));

        sync.deleteUserItem("ada-attendee", "bookmarks", "BM-1");
        nextRound();
        // A deletion on the server removes only that bookmark; the note stays.
        assertNull(SyncObject.findFirstByOid(Bookmark.class, "BM-1"));
        assertNotNull(SyncObject.findFirstByOid(CompassItem.class, "NOTE-1"));

        // My Schedule lists the session of the synced item (which replaced her own item for it)
        ScheduleTest.openSchedule("My Schedule");
        // The day after today in UTC, where the test expects the synced session to be listed.
        ScheduleTest.pickDay(java.time.LocalDate.now(java.time.ZoneOffset.UTC).plusDays(1));
        assertTrue(screen().toString(), screen().contains("Security Deep Dive"));
    }

    private static void setOnline(boolean online) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network means online; a null active network means offline.
        shadowOf(connectivity).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Back to the directory (the guide's sync stops 5 s later), then the event opened again from its card. */
    private void reopenEvent() throws InterruptedException {
        Host.back();
        // Six seconds is longer than the 5 s after which the guide's sync stops.
        Host.settle(6000);
        tapText("Cloud Summit");
        assertTrue(Host.settleUntil(() -> Host.top() instanceof EventGuideController, 20_000));
    }

    private static int queuedUpSyncItems() throws Exception {
        String queue = EventSetting.settingValueForName("upSyncCache");
        // The queue is a JSON array stored as an event setting; unset means nothing is queued.
        return queue == null ? 0 : new org.json.JSONArray(queue).length();
    }

    @Test
    public void changesMadeOfflineAreQueuedAndSentOnceWhenOnlineAgain() throws Exception {
        openEventAndSync();
        logInToEvent(ADA, "attendee-pass");
        setOnline(false);
        try {
            MyScheduleHandler.addToSchedule(SyncObject.findFirstByOid(Session.class, "ACT-SECURITY"));
            Host.settle();
            // Offline, the schedule change is queued instead of sent.
            assertEquals(1, queuedUpSyncItems());
        } finally {
            // Back online even if the assertion above fails, so the rest of the run isn't left
            // offline.
            setOnline(true);
        }
        // Nothing was posted while offline.
        assertTrue(requests("POST /v3_my_schedule_add_item_url").isEmpty());

        reopenEvent();
        // Reopening the event sends the queued change.
        assertTrue(Host.settleUntil(() -> requests("POST /v3_my_schedule_add_item_url").size() > 0, 20_000));
        Host.settle(2000);
        // Sent exactly once after two more seconds, and the queue is empty.
        assertEquals(1, requests("POST /v3_my_schedule_add_item_url").size());
        assertEquals(0, queuedUpSyncItems());

        // The server keeps the item for the user's devices: it comes back without making a second one.
        nextRound();
        // The server's copy of the item doesn't become a second schedule item for the session.
        assertEquals(1, SyncObject.findByCriteria(ScheduleItem.class, "entity_record_oid = ?", new String[] {"ACT-SECURITY"}).size());
    }

    @Test
    public void aRequestTheServerMissedIsSentAgainOnceWhenTheEventOpensNext() throws Exception {
        openEventAndSync();
        logInToEvent(ADA, "attendee-pass");
        // The port is kept so the server can restart at the same address the app already uses.
        int port = java.net.URI.create(server.baseUrl()).getPort();
        // With the server down, the bookmark request fails and goes to the retry cache.
        StandInServer.stop();
        Bookmark.toggleBookmark("activities", "ACT-KEYNOTE");
        assertTrue("kept to be sent again", Host.settleUntil(
                () -> CachedHttpRetry.entries(RuntimeEnvironment.getApplication(), "EV-SUMMIT").size() == 1, 15_000));

        // The restarted server has a fresh log, so this test's requests start at 0.
        server = StandInServer.start(port);
        logStart = 0;
        logInToEvent(ADA, "attendee-pass");
        reopenEvent();
        // Reopening the event sends the cached request, after which the cache is emptied.
        assertTrue(Host.settleUntil(() -> requests("POST /v3_bookmark_url").size() > 0, 15_000));
        assertTrue(Host.settleUntil(() -> CachedHttpRetry.entries(RuntimeEnvironment.getApplication(), "EV-SUMMIT").isEmpty(), 5_000));
        reopenEvent();
        Host.settle(2000);
        // Opening the event once more doesn't send the bookmark again.
        assertEquals(1, requests("POST /v3_bookmark_url").size());
    }
}
