/*
 * Drives the event guide's options menu and the settings screen through Robolectric against
 * StandInServer. The per-test setup clears the server's broken routes and resets its attendee
 * routes, so each test starts from the same server state. menu() reads the visible titles of the
 * top activity's options menu. choose() selects an item by id and then settles, so the next
 * assertion sees the screen the item opened. One test walks through signed out, signed in, each
 * destination and sign-out. The other changes the default time zone and flips settings, then
 * checks their effect on the Schedule and Attendees screens.
 */
package com.pelnenix.bearing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.debug.DebugActivity;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.global.controller.AuthenticationController;
import com.pelnenix.bearing.client.global.controller.MyAccountController;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import stubserver.AttendeeRoutes;
import stubserver.StandInServer;

/** The guide's options menu and the settings screen, from the start, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class SettingsTest {
    /**
     * Set again in every setup from StandInServer.start(0); the settings test reads its request
     * log.
     */
    private StandInServer server;

    /** Before the app is made, so the URLs it builds as it starts (core analytics) point at the stand-in server. */
    @BeforeClass
    public static void startServerBeforeTheApp() throws Exception {
        // The returned server is not kept; each test takes its server from start(0) in the
        // per-test setup.
        StandInServer.start(0);
    }

    @Before
    public void startServer() throws Exception {
        // Boolean.getBoolean is false when the property is unset, so the log is streamed only when
        // run with -Dapp.log=true.
        if (Boolean.getBoolean("app.log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        server = StandInServer.start(0);
        // Clears routes an earlier test marked broken and resets the attendee routes, so one
        // test's changes don't leak into the next.
        server.broken.clear();
        AttendeeRoutes.of(server).reset();
    }

    /** The titles of the options menu items the screen shows. */
    private static List<String> menu() {
        Menu menu = shadowOf(Host.top()).getOptionsMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            // Only visible items count, so items the current sign-in state hides, such as Log out
            // while signed out, are left out of the list.
            if (menu.getItem(i).isVisible()) {
                titles.add(menu.getItem(i).getTitle().toString());
            }
        }
        return titles;
    }

    /** Chooses a shown item of the toolbar's overflow. */
    private static void choose(int id) throws InterruptedException {
        MenuItem item = shadowOf(Host.top()).getOptionsMenu().findItem(id);
        // Fails with the item's title when it is hidden, so a test can't select an item the user
        // could not reach.
        assertTrue(item.getTitle() + " shown", item.isVisible());
        // Delivers the selection as the framework would for the options panel; settle then runs
        // the pending work, so Host.top() is the screen the item opened.
        Host.top().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        Host.settle();
    }

    @Test
    public void theGuideMenuOffersLogInOrOutAndEachItemOpensItsScreen() throws Exception {
        AttendeeTest.openEvent();
        // Kept so the login check can require a return to this same guide instance rather than any
        // screen.
        EventGuideController guide = (EventGuideController) Host.top();
        List<String> signedOut = menu();
        assertTrue(signedOut.toString(), signedOut.containsAll(List.of("Log in", "Settings", "Diagnostic tools")));
        assertFalse(signedOut.toString(), signedOut.contains("Log out") || signedOut.contains("Edit profile") || signedOut.contains("My badge"));

        choose(R.id.action_signin);
        AuthenticationController page = (AuthenticationController) Host.top();
        ((EditText) page.findViewById(R.id.login_email)).setText("ada.attendee@example.com");
        ((EditText) page.findViewById(R.id.login_password)).setText("attendee-pass");
        page.findViewById(R.id.login_button).performClick();
        // Passes only when both hold within the 15_000 limit: the guide is back on top and the
        // helper reports a session.
        assertTrue(Host.settleUntil(() -> Host.top() == guide && AuthenticationHelper.isAuthenticated(), 15_000));
        // The extra settle lets the menu be rebuilt for the signed-in state before its titles are
        // read.
        Host.settle();
        List<String> signedIn = menu();
        assertTrue(signedIn.toString(), signedIn.containsAll(List.of("Log out", "Edit profile", "My badge", "Settings", "Diagnostic tools")));
        assertFalse(signedIn.toString(), signedIn.contains("Log in"));

        choose(R.id.action_profile_setting);
        assertTrue(String.valueOf(Host.top()), Host.top() instanceof MyAccountController);
        // Each destination is left with back before the next choose, because choose reads the menu
        // of whatever screen is on top.
        Host.back();
        choose(R.id.action_my_badge);
        assertTrue(EventDownloadTest.screen().toString(), EventDownloadTest.screen().containsAll(List.of("My badge", "Ada Attendee")));
        Host.back();
        choose(R.id.action_settings);
        assertTrue(EventDownloadTest.screen().toString(), EventDownloadTest.screen().containsAll(List.of("Settings", "Show times in")));
        Host.back();
        choose(R.id.action_diagnostic_tools);
        assertTrue(String.valueOf(Host.top()), Host.top() instanceof DebugActivity);
        Host.back();

        choose(R.id.action_signout);
        // Sign-out is awaited on the session state, not on the screen, because the guide stays on
        // top throughout.
        assertTrue(Host.settleUntil(() -> !AuthenticationHelper.isAuthenticated(), 10_000));
        Host.settle();
        // menu() is called afresh for each check, so both checks read the menu as rebuilt after
        // sign-out.
        assertTrue(menu().toString(), menu().contains("Log in") && !menu().contains("Log out"));
    }

    @Test
    public void settingsShowTheScheduleInDeviceTimeHideTheUserAndTurnPushOnAndOff() throws Exception {
        // Saved so the finally block can put back the process-wide default, which other tests also
        // read.
        TimeZone deviceZone = TimeZone.getDefault();
        // the stand-in's events keep UTC: a device elsewhere
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            AttendeeTest.openEvent();
            AttendeeTest.logInAsAda();
            choose(R.id.action_settings);
            // The first click picks device time for the schedule; the second hides the user from
            // the attendee list, which the server must receive.
            Host.top().findViewById(R.id.settings_time_zone_device).performClick();
            Host.top().findViewById(R.id.settings_attendee_visibility).performClick();
            // Passes only once the server has logged the PATCH and the local user reports itself
            // hidden for EV-SUMMIT.
            assertTrue(Host.settleUntil(() -> server.log.contains("PATCH /v3_attendee_visibility")
                    && !User.getInstance().isVisibleOnAttendeeList("EV-SUMMIT"), 10_000));
            CompoundButton push = Host.top().findViewById(R.id.settings_push_notifications);
            // The start state is read, not assumed, so the two clicks check both directions and
            // leave push as it was.
            boolean wasOn = NotificationSyncHelper.isPushEnabled();
            assertEquals(wasOn, push.isChecked());
            push.performClick();
            assertEquals(!wasOn, NotificationSyncHelper.isPushEnabled());
            push.performClick();
            assertEquals(wasOn, NotificationSyncHelper.isPushEnabled());
            Host.back();

            EventDownloadTest.tapText("Schedule");
            TimeZone zone = TimeZone.getDefault();
            // The expected header uses the current default zone's long name, daylight or standard
            // depending on today's date, so it matches whichever applies when the test runs.
            String header = "Times shown in " + zone.getDisplayName(zone.inDaylightTime(new Date()), TimeZone.LONG);
            assertTrue(EventDownloadTest.screen().toString(), EventDownloadTest.screen().contains(header));
            Host.back();

            EventDownloadTest.tapText("Attendees");
            // Waits up to 10_000, since the visibility notice depends on the state the settings
            // screen sent.
            assertTrue(EventDownloadTest.screen().toString(), Host.settleUntil(() ->
                    EventDownloadTest.screen().contains("Other attendees cannot see you on the attendee list."), 10_000));
        } finally {
            // Restored before logOut, and even when an assertion failed, so the zone and the
            // session don't carry into later tests.
            TimeZone.setDefault(deviceZone);
            AttendeeTest.logOut();
        }
    }
}
