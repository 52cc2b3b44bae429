/*
 * Plays the event game against GameRoutes: actions taken in the guide are scored, sent and shown
 * on the leaderboard, with achievements reported through local broadcasts. Each test resets the
 * game routes and the static current player, and records logStart so requested and requests see
 * only this test's entries in the shared server log. The leaderboard screen is read back as one
 * text line per row through rows, which lays the list out first. Connectivity is switched through
 * the shadow ConnectivityManager; teardown turns it back on, backs out to the guide and logs out,
 * so each test starts anonymous and online.
 */
package com.pelnenix.bearing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.account.LoginPromptFragment;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.global.controller.AuthenticationController;
import com.pelnenix.bearing.game.model.Achievement;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.bearing.widget.GuideActivity;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import stubserver.GameRoutes;
import stubserver.StandInServer;

/**
 * The event game on Cloud Summit, against the stand-in game server (GameRoutes, seed game.json: Jordan 60,
 * Priya 45, Tom 8; viewing the attendee list is worth 10 points, viewing the schedule 5).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class GameTest {
    /**
     * The event id used both for GameRoutes lookups and in the request paths checked below.
     */
    private static final String EVENT = "EV-SUMMIT";
    private StandInServer server;
    /** Where this test's requests begin in the server's log (shared by the tests of the class). */
    private int logStart;

    /** Before the app is made, so the URLs it builds as it starts (core analytics) point at the stand-in server. */
    @BeforeClass
    public static void startServerBeforeTheApp() throws Exception {
        StandInServer.start(0);
    }

    @Before
    public void start() throws Exception {
        // Setting the system property app.log sends the app's Robolectric log to standard output.
        if (Boolean.getBoolean("app.log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        server = StandInServer.start(0);
        server.broken.clear();
        GameRoutes.reset();
        // the player is kept in a static, as for the life of the app's process
        Player.resetCurrentPlayer();
        // Read under the log's monitor, the same lock requested and requests take when they read
        // the log.
        synchronized (server.log) {
            logStart = server.log.size();
        }
    }

    @After
    public void signOut() throws InterruptedException {
        // Back online first, so a test that left the device offline does not carry that into the
        // rest of teardown or the next test.
        setOnline(true);
        // Backs out until the guide is on top, or no activity is left.
        while (Host.top() != null && !(Host.top() instanceof EventGuideController)) {
            Host.back();
        }
        // Logs out only if a test signed in, so the next test's player starts anonymous.
        if (Host.top() instanceof EventGuideController && AuthenticationHelper.isAuthenticated()) {
            ((EventGuideController) Host.top()).logOut();
            Host.settle();
        }
        Player.resetCurrentPlayer();
    }

    private static void setOnline(boolean online) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Offline is modelled by clearing the active network; online is a connected Wi-Fi network.
        shadowOf(connectivity).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Home's Attendees button: the attendee list, back to the guide once the action has gone through. */
    private static void viewAttendees() throws InterruptedException {
        EventDownloadTest.tapText("Attendees");
        // The second of settling lets the action be recorded before the list is left.
        Host.settle(1000);
        Host.back();
    }

    /** More, then Game: the leaderboard, once it shows rows or an empty state. */
    private static void openGame() throws InterruptedException {
        EventDownloadTest.tapText("More");
        EventDownloadTest.tapText("Game");
        // The && binds tighter than ||: done when rows exist, or when the screen shows more than
        // one text and the empty view is visible; this covers both the leaderboard and the
        // disabled-game message.
        assertTrue(Host.settleUntil(() -> !rows().isEmpty() || EventDownloadTest.screen().size() > 1
                && Host.top().findViewById(android.R.id.empty) != null
                && Host.top().findViewById(android.R.id.empty).getVisibility() == View.VISIBLE, 20_000));
    }

    /** The leaderboard's lines as "rank name score": the caller's own first, then the top players. */
    private static List<String> rows() {
        Activity top = Host.top();
        RecyclerView list = top == null ? null : top.findViewById(R.id.leaderboard_view);
        List<String> rows = new ArrayList<>();
        // Returns an empty list rather than failing when the leaderboard is absent, hidden or has
        // no adapter yet, which openGame relies on while polling.
        if (list == null || list.getVisibility() != View.VISIBLE || list.getAdapter() == null) {
            return rows;
        }
        // Measuring and laying out at a fixed 1080 by 1900 makes the RecyclerView bind its rows,
        // so the child views below exist.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1900, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1900);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row's visible texts are joined by spaces, giving lines such as "3 Guest 10".
            rows.add(String.join(" ", AppLauncher.visibleTexts(list.getChildAt(i))));
        }
        return rows;
    }

    /** The names of the achievements the game awards from now on (its "achievementAwarded" broadcasts). */
    private static List<String> awardedAchievements() {
        // Copy-on-write, since the receiver adds names while the test thread reads the list.
        List<String> names = new java.util.concurrent.CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each broadcast carries one Achievement under the extra key "achievements".
                names.add(((Achievement) intent.getSerializableExtra("achievements")).getName());
            }
        }, new IntentFilter("com.pelnenix.game.achievementAwarded"));
        return names;
    }

    private boolean requested(String prefix) {
        // Counts only this test's requests, from logStart on, and matches on the start of each
        // entry.
        synchronized (server.log) {
            return server.log.subList(logStart, server.log.size()).stream().anyMatch(r -> r.startsWith(prefix));
        }
    }

    private int requests(String pattern) {
        synchronized (server.log) {
            // Counts entries that match the whole regular expression, not just a prefix.
            return (int) server.log.subList(logStart, server.log.size()).stream().filter(r -> r.matches(pattern)).count();
        }
    }

    // ---- Actions are recorded, uploaded and scored ---------------------------------------------------

    @Test
    public void anActionIsRecordedUploadedAndScoredAsTheGameSettingsSay() throws Exception {
        // Registered before the first action, so the award it causes is caught.
        List<String> awarded = awardedAchievements();
        EventDownloadTest.openEvent("Cloud Summit");
        viewAttendees();
        // Ten points for viewing the attendee list, per the seed settings, recorded for an
        // anonymous guest.
        assertTrue(Host.settleUntil(() -> GameRoutes.standings(EVENT).contains("Guest 10 (anonymous)"), 20_000));
        assertTrue(requested("GET /v3_game/settings/EV-SUMMIT"));
        assertTrue(requested("POST /v3_game/players/"));
        // Exactly one award, so nothing else was completed along the way.
        assertEquals(List.of("Networker"), awarded);
        assertEquals(10, (int) Player.getCurrentPlayer().getScore());

        // viewing the list again completes nothing more: the action is not even sent
        int uploads = requests("POST /v3_game/players/[^/]+/actions.*");
        viewAttendees();
        Host.settle(1500);
        assertEquals(uploads, requests("POST /v3_game/players/[^/]+/actions.*"));
        // The server holds one action only, so the repeat was neither sent nor stored.
        assertEquals(1, GameRoutes.actionCount(EVENT));
    }

    @Test
    public void viewingTwoAttendeeProfilesEarnsTheirAchievement() throws Exception {
        List<String> awarded = awardedAchievements();
        AttendeeTest.openEvent();
        EventDownloadTest.tapText("Attendees");
        assertTrue(Host.settleUntil(() -> EventDownloadTest.screen().contains("Priya Nair"), 15_000));
        // Two distinct profiles, each opened and left again, are needed for the award.
        for (String name : List.of("Jordan Blake", "Priya Nair")) {
            EventDownloadTest.tapText(name);
            Host.settle(1000);
            Host.back();
        }
        assertTrue(awarded.toString(), Host.settleUntil(() -> awarded.contains("People Person"), 20_000));
        Host.back();
    }

    // ---- The game screen, from the server and kept for offline -----------------------------------------

    @Test
    public void theGameScreenShowsTheTopPlayersAndTheUsersRankAndKeepsThemForOffline() throws Exception {
        EventDownloadTest.openEvent("Cloud Summit");
        viewAttendees();
        assertTrue(Host.settleUntil(() -> GameRoutes.standings(EVENT).contains("Guest 10 (anonymous)"), 20_000));
        openGame();
        assertTrue(Host.top() instanceof GuideActivity);
        List<String> online = rows();
        // The first row is the user's own rank; in the top list the guest's 10 points sit third,
        // between 45 and 8.
        assertEquals(List.of("3 Guest 10", "1 Jordan Lee 60", "2 Priya Shah 45", "3 Guest 10", "4 Tom Becker 8"), online);
        assertTrue(requested("GET /v3_game/leaderboard"));

        // offline, the screen opened again shows the leaderboard last fetched
        Host.back();
        // Offline after one online fetch, so a stored leaderboard exists.
        setOnline(false);
        int fetched = requests("GET /v3_game/leaderboard.*");
        openGame();
        assertEquals(online, rows());
        // No new leaderboard request was made, so the rows came from the stored copy.
        assertEquals(fetched, requests("GET /v3_game/leaderboard.*"));
    }

    @Test
    public void aDisabledGameSaysSoAndRecordsNothing() throws Exception {
        // Disabled before the event opens, so the app reads the disabled settings from the start.
        GameRoutes.setEnabled(EVENT, false);
        EventDownloadTest.openEvent("Cloud Summit");
        viewAttendees();
        openGame();
        assertTrue(String.valueOf(EventDownloadTest.screen()), EventDownloadTest.screen().contains("The game is not available for this event."));
        assertTrue(rows().isEmpty());
        // No player was created and no leaderboard fetched for a disabled game.
        assertFalse(requested("POST /v3_game/players"));
        assertFalse(requested("GET /v3_game/leaderboard"));
    }

    // ---- Visibility and opt-out --------------------------------------------------------------------

    @Test
    public void hidingThePlayerOrOptingOutTakesItOffTheLeaderboard() throws Exception {
        EventDownloadTest.openEvent("Cloud Summit");
        viewAttendees();
        assertTrue(Host.settleUntil(() -> GameRoutes.standings(EVENT).contains("Guest 10 (anonymous)"), 20_000));

        // not visible to others: off the top players, no rank of its own
        update(false, false);
        assertTrue(GameRoutes.standings(EVENT).contains("Guest 10 (hidden) (anonymous)"));
        openGame();
        // A hidden player's own row has a dash instead of a rank, and the top list drops it, so
        // the lowest seeded player moves up to 3.
        assertEquals(List.of("- Guest 10", "1 Jordan Lee 60", "2 Priya Shah 45", "3 Tom Becker 8"), rows());
        assertFalse(Player.getCurrentPlayer().isVisibleOnLeaderboard());

        // visible again but opted out of the game: still off the leaderboard
        Host.back();
        // Visible again but opted out; the leaderboard stays the same as when hidden.
        update(true, true);
        openGame();
        assertEquals(List.of("- Guest 10", "1 Jordan Lee 60", "2 Priya Shah 45", "3 Tom Becker 8"), rows());
        Host.back();
        // Visible and back in the game, the player regains rank 3.
        update(true, false);
        openGame();
        assertEquals("3 Guest 10", rows().get(0));
    }

    /** The player's settings, as the game's settings would change them (off the main thread). */
    private static void update(boolean visible, boolean optOut) throws InterruptedException {
        // The update runs on a separate thread while the test thread keeps settling until the flag
        // is set or 20 seconds pass.
        AtomicBoolean done = new AtomicBoolean();
        new Thread(() -> {
            Player.getCurrentPlayer().update(RuntimeEnvironment.getApplication().getContentResolver(), visible, optOut);
            done.set(true);
        }).start();
        assertTrue(Host.settleUntil(done::get, 20_000));
    }

    // ---- Logging in merges the anonymous player into the user's -------------------------------------

    @Test
    public void loggingInMergesTheAnonymousPlayerIntoTheUsers() throws Exception {
        EventGuideController guide = (EventGuideController) EventDownloadTest.openEvent("Cloud Summit");
        // A login prompt, if the guide shows one, is dismissed so it does not cover the taps
        // below.
        DialogFragment prompt = (DialogFragment) guide.getSupportFragmentManager().findFragmentByTag(LoginPromptFragment.TAG);
        if (prompt != null) {
            prompt.dismiss();
            Host.settle();
        }
        viewAttendees();
        // The guest must hold its points on the server before logging in, or there would be
        // nothing to merge.
        assertTrue(Host.settleUntil(() -> GameRoutes.standings(EVENT).contains("Guest 10 (anonymous)"), 20_000));

        guide.logIn();
        Host.settle();
        AuthenticationController page = (AuthenticationController) Host.top();
        ((EditText) page.findViewById(R.id.login_email)).setText("ada.attendee@example.com");
        ((EditText) page.findViewById(R.id.login_password)).setText("attendee-pass");
        page.findViewById(R.id.login_button).performClick();
        assertTrue(Host.settleUntil(() -> Host.top() == guide && AuthenticationHelper.isAuthenticated(), 15_000));

        // Ada's player has the guest's points; the guest is gone
        assertTrue(String.valueOf(GameRoutes.standings(EVENT)),
                Host.settleUntil(() -> GameRoutes.standings(EVENT).contains("Ada Attendee 10"), 20_000));
        assertFalse(GameRoutes.standings(EVENT).toString().contains("Guest"));
        openGame();
        // The user's own row shows the merged score at rank 3.
        assertEquals("3 Ada Attendee 10", rows().get(0));
    }

    // ---- Offline, actions stay stored and are uploaded later ------------------------------------------

    @Test
    public void actionsTakenOfflineAreStoredAndUploadedOnceOnline() throws Exception {
        EventDownloadTest.openEvent("Cloud Summit");
        // Opening the game once creates the anonymous player with 0 points before going offline.
        openGame();
        Host.back();
        assertTrue(GameRoutes.standings(EVENT).contains("Guest 0 (anonymous)"));

        setOnline(false);
        // Registered after going offline, so only awards from the offline action are caught.
        List<String> awarded = awardedAchievements();
        viewAttendees();
        // Offline, the award and the score of 10 are still kept on the device.
        assertTrue(Host.settleUntil(() -> awarded.contains("Networker"), 10_000));
        assertEquals(10, (int) Player.getCurrentPlayer().getScore());
        // Nothing reached the server while offline.
        assertEquals(0, GameRoutes.actionCount(EVENT));
        assertFalse(requested("POST /v3_game/players/"));

        // the next action, online, takes the stored one along
        setOnline(true);
        // Viewing the schedule is worth 5 points and is taken online.
        EventDownloadTest.tapText("Schedule");
        Host.settle(1000);
        assertTrue(String.valueOf(GameRoutes.standings(EVENT)),
                Host.settleUntil(() -> GameRoutes.standings(EVENT).contains("Guest 15 (anonymous)"), 20_000));
        // Two actions: the stored one and the schedule view.
        assertEquals(2, GameRoutes.actionCount(EVENT));
    }
}
