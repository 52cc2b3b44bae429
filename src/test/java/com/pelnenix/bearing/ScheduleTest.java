package com.pelnenix.bearing;

import static com.pelnenix.bearing.AppLauncher.findByText;
import static com.pelnenix.bearing.AppLauncher.visibleTexts;
import static com.pelnenix.bearing.EventDownloadTest.screen;
import static com.pelnenix.bearing.EventDownloadTest.tapText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.detail.DetailActivity;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleActivity;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleFilterActivity;
import com.pelnenix.bearing.client.global.controller.AuthenticationController;
import com.pelnenix.bearing.client.global.service.HostProviderManager;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.access.NavigationHelper;
import com.pelnenix.view.ScheduleToggleButton;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import stubserver.ScheduleRoutes;
import stubserver.StandInServer;
import stubserver.SyncRoutes;

/** Schedule, My Schedule and session registration, from the guide of an opened event. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class ScheduleTest {
    /**
     * Full weekday, full month name and day of month in the default locale, the form the day
     * spinner and list headers are compared against; the locale is read once when the class loads.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("EEEE, MMMM d", Locale.getDefault());
    private StandInServer server;
    private ScheduleRoutes schedule;
    /**
     * Default zone when the test instance is made; stop puts it back, because the zone test
     * changes the JVM-wide default.
     */
    private final TimeZone deviceZone = TimeZone.getDefault();
    /**
     * Counts the downsync-finished broadcasts received by this test's receiver; waitForFirstSync
     * waits for it to rise above zero.
     */
    private final java.util.concurrent.atomic.AtomicInteger syncRounds = new java.util.concurrent.atomic.AtomicInteger();

    /** The app's statics as a first start has them: no event selected, the app database migrated, no data center, the user read again. */
    static void firstStart() {
        // The cast selects the Event overload of setSelectedEvent for the null argument.
        Event.setSelectedEvent((Event) null);
        HostProviderManager.appDatabaseMigrationOccurred();
        HostProviderManager.setCurrentDataCenter(null);
        User.getInstance().reload();
    }

    /** Before the app is made, so the URLs it builds as it starts (core analytics) point at the stand-in server. */
    @BeforeClass
    public static void startServerBeforeTheApp() throws Exception {
        // Port 0 is passed here and in start; the instance returned here is not kept, since start
        // asks for it again.
        StandInServer.start(0);
    }

    @Before
    public void start() throws Exception {
        // Running with -Dapp.log=true sends Robolectric's Android log output to stdout.
        if (Boolean.getBoolean("app.log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        server = StandInServer.start(0);
        // Clears route names an earlier test marked broken, since the same server serves every
        // test; requests to a route listed there fail.
        server.broken.clear();
        schedule = ScheduleRoutes.of(server);
        firstStart();
        // Stops any sync a previous test left running before this test's receiver starts counting
        // rounds.
        com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient.getInstance().stopSync();
        // Each broadcast on the downsync-finished action adds one to syncRounds, whichever sync
        // started it.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication())
                .registerReceiver(new android.content.BroadcastReceiver() {
                    @Override
                    public void onReceive(android.content.Context context, android.content.Intent intent) {
                        syncRounds.incrementAndGet();
                    }
                }, new android.content.IntentFilter("com.pelnenix.downsync.finished"));
    }

    @After
    public void stop() throws Exception {
        com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient.getInstance().stopSync();
        // Puts the default zone back for the tests that follow in this JVM.
        TimeZone.setDefault(deviceZone);
        // Returns the registration routes to one pending poll and the poll schedule set with no
        // arguments, undoing the timings the failed-poll test sets.
        schedule.setPendingPolls(1);
        schedule.setPollSchedule();
    }

    // ---- Steps a user takes ---------------------------------------------------------------------------------

    /** A field of the event's record as the server sends it. */
    static String eventDetail(StandInServer server, String key) throws Exception {
        // Reads the record straight from the server, not from the app, always for EV-SUMMIT, and
        // returns one string field of its event object; a missing key makes getString throw a
        // JSONException.
        try (InputStream in = new URL(server.baseUrl() + "/event_details_v2/EV-SUMMIT").openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("event").getString(key);
        }
    }

    /** Waits for the end of the sync round the guide starts (it brings the event's record). */
    private void waitForFirstSync() throws InterruptedException {
        // The message names the step that timed out.
        assertTrue("the first sync round ends", Host.settleUntil(() -> syncRounds.get() > 0, 30_000));
    }

    /** Taps a row of the directory's account drawer; false when there is no such row. */
    private static boolean tapAccountRow(EventDirectoryController directory, int title) throws InterruptedException {
        ((DrawerLayout) directory.findViewById(R.id.drawer_layout)).openDrawer(androidx.core.view.GravityCompat.START, false);
        Host.settle();
        View account = directory.findViewById(R.id.my_account_container);
        // Measures and lays out the account container at a fixed 600 by 1700 pixels before its
        // list is read, so the list is sized whatever state the drawer's own layout is in.
        account.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1700, View.MeasureSpec.EXACTLY));
        account.layout(0, 0, 600, 1700);
        ListView rows = account.findViewById(android.R.id.list);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Builds each row fresh from the adapter instead of reading attached children, so rows
            // not yet on screen are also found.
            View row = rows.getAdapter().getView(i, null, rows);
            // Compares the row title with the string resource, so the match follows the app's
            // current language.
            if (directory.getString(title).contentEquals(((TextView) row.findViewById(R.id.list_item_title)).getText())) {
                // Position and id are both i, reaching the list's item click listener as a real
                // tap would.
                rows.performItemClick(row, i, i);
                Host.settle();
                return true;
            }
        }
        return false;
    }

    /** Logs in as Ada from the directory's account drawer (logging out whoever is still signed in first). */
    static void logInAsAda() throws InterruptedException {
        EventDirectoryController directory = Host.launch(EventDirectoryController.class);
        // The app's data outlives a test here (it is held in statics): she may still be signed in.
        if ("ada-attendee".equals(User.getInstance().getIdent()) && com.pelnenix.bearing.client.account.AuthenticationHelper.isAuthenticated()) {
            return;
        }
        // tapAccountRow returns false when there is no log out row, meaning nobody is signed in,
        // and the wait is then skipped; its result is not asserted.
        if (tapAccountRow(directory, R.string.directory_side_nav_log_out)) {
            Host.settleUntil(() -> !com.pelnenix.bearing.client.account.AuthenticationHelper.isAuthenticated(), 10_000);
        }
        assertTrue(tapAccountRow(directory, R.string.login_title));
        AccountTest.tapDialogButton(directory, android.content.DialogInterface.BUTTON_POSITIVE);    // the US data center
        // The login page should now be on top; its toString goes into the failure message.
        Activity page = Host.top();
        assertTrue(String.valueOf(page), page instanceof AuthenticationController);
        ((EditText) page.findViewById(R.id.login_email)).setText("ada.attendee@example.com");
        ((EditText) page.findViewById(R.id.login_password)).setText("attendee-pass");
        page.findViewById(R.id.login_button).performClick();
        Host.settle();
        // Checked after a single settle, so the login round trip has to complete within it.
        assertTrue(com.pelnenix.bearing.client.account.AuthenticationHelper.isAuthenticated());
        ((DrawerLayout) directory.findViewById(R.id.drawer_layout)).closeDrawers();
        Host.settle();
    }

    /**
     * Taps the Cloud Summit row on whatever screen is on top, used after logInAsAda leaves the
     * directory showing; the wait is not asserted, and later steps fail if the guide never opens.
     */
    static void openCloudSummit() throws InterruptedException {
        tapText("Cloud Summit");
        Host.settleUntil(() -> Host.top() instanceof EventGuideController, 30_000);
    }

    static ScheduleActivity openSchedule(String launchItem) throws InterruptedException {
        // Fails with the top activity and the screen's texts when the launch item is missing;
        // after the tap the schedule must already be on top, with no wait.
        assertNotNull(Host.top() + " " + screen(), findByText(Host.top().getWindow().getDecorView(), launchItem));
        tapText(launchItem);
        assertTrue(String.valueOf(Host.top()), Host.top() instanceof ScheduleActivity);
        return (ScheduleActivity) Host.top();
    }

    /**
     * Searches the activity on top at the time of the call, with the view type taken from the
     * assignment; returns null when that activity has no such view.
     */
    static <T extends View> T view(int id) {
        return Host.top().findViewById(id);
    }

    /** The day spinner's rows as shown. */
    private static List<String> days() {
        // Asks the adapter for each row's view so every day is listed, not only the selected one;
        // each row view is taken to be a TextView.
        Spinner spinner = view(R.id.cc_event_guide_schedule_spinner);
        List<String> days = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            days.add(((TextView) spinner.getAdapter().getView(i, null, spinner)).getText().toString());
        }
        return days;
    }

    static String dayName(LocalDate day) {
        return DAY.format(day);
    }

    private static LocalDate today(int plusDays) {
        // UTC date plus the offset, so today(-1) is the day before and today(2) two days on; near
        // midnight this can differ from the device's local date.
        return LocalDate.now(ZoneOffset.UTC).plusDays(plusDays);
    }

    static void pickDay(LocalDate day) throws InterruptedException {
        // The index of the row whose text equals the day's formatted name; the assertion lists the
        // available rows when it is -1.
        int position = days().indexOf(dayName(day));
        assertTrue(dayName(day) + " in " + days(), position >= 0);
        ((Spinner) view(R.id.cc_event_guide_schedule_spinner)).setSelection(position);
        Host.settle();
    }

    /** The row of the list showing the session or item name. */
    static View row(String name) {
        // Only children attached to the RecyclerView are searched, so a row scrolled off screen is
        // not found; children without a list_name title are skipped.
        RecyclerView list = view(R.id.recycler_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            TextView title = child.findViewById(R.id.list_name);
            if (title != null && name.contentEquals(title.getText())) {
                return child;
            }
        }
        throw new AssertionError("no row " + name + " in " + screen());
    }

    private static ScheduleToggleButton toggle(String name) {
        // The toggle inside that row; the tests read its selected state as whether the session is
        // on the user's schedule.
        return row(name).findViewById(R.id.list_add_schedule);
    }

    private static void tapToggle(String name) throws InterruptedException {
        toggle(name).performClick();
        Host.settle();
    }

    private boolean requested(String prefix) {
        // Locked because server threads append to the log; matches any request line beginning with
        // the prefix, such as a method and a path.
        synchronized (server.log) {
            return server.log.stream().anyMatch(r -> r.startsWith(prefix));
        }
    }

    private int count(String prefix) {
        synchronized (server.log) {
            // Same match as requested, but counted; the long count is cast to int.
            return (int) server.log.stream().filter(r -> r.startsWith(prefix)).count();
        }
    }

    /** What the server received and what the screen shows, for failure messages. */
    private String state() {
        synchronized (server.log) {
            // Keeps only the last 12 requests; Math.max keeps the sublist start at zero when fewer
            // were logged.
            return "server " + server.log.subList(Math.max(0, server.log.size() - 12), server.log.size())
                    + " history " + schedule.received("ada-attendee") + " dialog " + dialogTexts() + " screen " + screen();
        }
    }

    private static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Empty when no dialog was ever shown or the latest one is no longer showing, so callers
        // can wait for a text to appear.
        return dialog == null || !dialog.isShowing() ? List.of() : visibleTexts(dialog.getWindow().getDecorView());
    }

    private static void chooseInDialog(String startsWith) throws InterruptedException {
        // The latest dialog must be an AppCompat AlertDialog, or the cast fails; the first item
        // whose text starts with the prefix is tapped.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (String.valueOf(items.getAdapter().getItem(i)).startsWith(startsWith)) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                Host.settle();
                return;
            }
        }
        throw new AssertionError("no choice " + startsWith + " in " + dialogTexts());
    }

    // ---- Jobs ------------------------------------------------------------------------------------------------

    @Test
    public void theScheduleShowsTheEventsDaysAndARowOpensItsSession() throws Exception {
        EventDownloadTest.openEvent("Cloud Summit");
        openSchedule("Schedule");
        // Read from the top activity so it matches the app's current language.
        String before = Host.top().getString(R.string.schedule_schedule_before_event);
        // The event runs three days; sessions the day before it are under "Before event".
        assertEquals(List.of(before, dayName(today(0)), dayName(today(1)), dayName(today(2))), days());
        // Position 1 is today's date, because position 0 is the before-event entry.
        assertEquals("today is chosen", 1, ((Spinner) view(R.id.cc_event_guide_schedule_spinner)).getSelectedItemPosition());

        pickDay(today(1));
        List<String> tuesday = screen();
        assertTrue(tuesday.toString(), tuesday.containsAll(List.of("Security Deep Dive", "Networking Lunch", "Closing Keynote")));
        // Farewell Breakfast and Partner Briefing belong to other days, so neither may appear on
        // this one.
        assertFalse(tuesday.toString(), tuesday.contains("Farewell Breakfast") || tuesday.contains("Partner Briefing"));

        // Sessions before the event are shown under their day's header.
        ((Spinner) view(R.id.cc_event_guide_schedule_spinner)).setSelection(0);
        // Position 0 is the before-event section, which holds the sessions dated before the
        // event's first day.
        Host.settle();
        List<String> earlier = screen();
        assertTrue(earlier.toString(), earlier.containsAll(List.of(dayName(today(-1)), "Partner Briefing", "Welcome Reception")));

        pickDay(today(1));
        // Taps the row itself, not its toggle, to open the session's detail.
        row("Security Deep Dive").performClick();
        Host.settle();
        assertTrue(String.valueOf(Host.top()), Host.top() instanceof DetailActivity);
        // The detail screen is addressed by a URI whose query carries the session's oid.
        assertTrue(Host.top().getIntent().getDataString(), Host.top().getIntent().getDataString().contains("oid=ACT-SECURITY"));
    }

    @Test
    public void searchingNarrowsTheListAndNoMatchShowsTheEmptyState() throws Exception {
        EventDownloadTest.openEvent("Cloud Summit");
        openSchedule("Schedule");
        pickDay(today(1));
        MenuItem search = ((Toolbar) view(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        // Expanding the menu item opens the search field as tapping the icon would.
        search.expandActionView();
        Host.settle();
        SearchView field = (SearchView) search.getActionView();
        // Passing true submits the query; lunch finding Networking Lunch shows the match ignores
        // case.
        field.setQuery("lunch", true);
        Host.settle();
        List<String> found = screen();
        assertTrue(found.toString(), found.contains("Networking Lunch"));
        assertFalse(found.toString(), found.contains("Security Deep Dive") || found.contains("Closing Keynote"));

        field.setQuery("zzz", true);
        Host.settle();
        // A query with no match shows the empty view with the search-specific message.
        assertEquals(View.VISIBLE, view(android.R.id.empty).getVisibility());
        assertEquals(Host.top().getString(R.string.schedule_search_results_empty_set), ((TextView) view(R.id.empty_text)).getText().toString());

        // Collapsing the field ends the search, and the full day's list returns.
        search.collapseActionView();
        Host.settle();
        assertTrue(screen().contains("Security Deep Dive"));
    }

    @Test
    public void aFilterNarrowsTheListUnderItsBannerUntilCleared() throws Exception {
        EventDownloadTest.openEvent("Cloud Summit");
        openSchedule("Schedule");
        pickDay(today(1));
        tapText("Filter");
        assertTrue(String.valueOf(Host.top()), Host.top() instanceof ScheduleFilterActivity);
        ListView choices = view(android.R.id.list);
        // The choices fill in after the screen opens; more than two rows is taken as filled, and
        // the wait's result is not asserted.
        Host.settleUntil(() -> choices.getAdapter().getCount() > 2, 5000);
        List<String> names = new ArrayList<>();
        int advanced = -1;
        for (int i = 0; i < choices.getAdapter().getCount(); i++) {
            View choice = choices.getAdapter().getView(i, null, choices);
            // Rows that are a TextView are read directly; other rows are read through their
            // list_header_title view.
            String text = String.valueOf(((TextView) (choice instanceof TextView ? choice : choice.findViewById(R.id.list_header_title))).getText());
            names.add(text);
            if ("Advanced".equals(text)) {
                advanced = i;
            }
        }
        assertTrue(names.toString(), names.containsAll(List.of("Bookmarked", "Keynotes", "Technology", "Advanced", "Helena Lindqvist")));
        // advanced stays -1 only when no row reads Advanced, and the assertion above fails first
        // in that case.
        choices.performItemClick(choices.getAdapter().getView(advanced, null, choices), advanced, advanced);
        // Applies the choice through the activity's filter menu item, which returns to the
        // schedule.
        shadowOf(Host.top()).clickMenuItem(R.id.action_filter);
        Host.settle();

        assertTrue(String.valueOf(Host.top()), Host.top() instanceof ScheduleActivity);
        assertEquals(View.VISIBLE, view(R.id.filter_banner_container).getVisibility());
        // The banner text is the format string filled with the chosen filter's name.
        assertEquals(Host.top().getString(R.string.schedule_filter_banner, "Advanced"), ((TextView) view(R.id.filter_banner_text)).getText().toString());
        List<String> filtered = screen();
        assertTrue(filtered.toString(), filtered.contains("Security Deep Dive"));
        assertFalse(filtered.toString(), filtered.contains("Networking Lunch") || filtered.contains("Closing Keynote"));

        // Clearing hides the banner and restores the sessions the filter had removed.
        view(R.id.filter_banner_clear_button).performClick();
        Host.settle();
        assertEquals(View.GONE, view(R.id.filter_banner_container).getVisibility());
        assertTrue(screen().containsAll(List.of("Networking Lunch", "Closing Keynote")));
    }

    @Test
    public void myScheduleListsTheUsersSessionsAndAppointmentsButNotDeclinedOnes() throws Exception {
        logInAsAda();
        openCloudSummit();
        openSchedule("My Schedule");
        assertTrue(String.valueOf(((com.google.android.material.tabs.TabLayout) view(R.id.schedule_tab_layout)).getSelectedTabPosition()),
                ((com.google.android.material.tabs.TabLayout) view(R.id.schedule_tab_layout)).getSelectedTabPosition() == 0);
        pickDay(today(1));
        List<String> mine = screen();
        // Her session and the appointment she was invited to; not the one she declined, nor others' sessions.
        assertTrue(mine.toString(), mine.containsAll(List.of("Security Deep Dive", "Partnership catch-up")));
        assertFalse(mine.toString(), mine.contains("Vendor demo") || mine.contains("Networking Lunch"));
        // The pending invitation's status text is shown with the appointment.
        assertTrue(mine.toString(), mine.contains(Host.top().getString(R.string.appointment_status_invitation_pending)));
    }

    /** A link naming its tab (nx://mySchedule?tab=myschedule) opens the schedule on the My Schedule tab. */
    @Test
    public void aLinkThatNamesItsTabOpensOnThatTab() throws Exception {
        // openEvent's result serves as the context the link is opened from.
        NavigationHelper.navigateToUrl(EventDownloadTest.openEvent("Cloud Summit"), "nx://mySchedule?tab=myschedule");
        Host.settle();
        assertTrue(String.valueOf(Host.top()), Host.top() instanceof ScheduleActivity);
        assertEquals(0, ((com.google.android.material.tabs.TabLayout) view(R.id.schedule_tab_layout)).getSelectedTabPosition());
    }

    @Test
    public void addingAndRemovingASessionFromTheListReachesMyScheduleAndTheServer() throws Exception {
        logInAsAda();
        openCloudSummit();
        openSchedule("Schedule");
        pickDay(today(1));
        assertFalse(toggle("Networking Lunch").isSelected());
        // Before any tap, Security Deep Dive is already on Ada's schedule and the lunch is not.
        assertTrue(toggle("Security Deep Dive").isSelected());

        tapToggle("Networking Lunch");
        assertTrue(toggle("Networking Lunch").isSelected());
        // The local schedule item exists right after the tap, before the server is checked.
        ScheduleItem added = ScheduleItem.findWithRecordOid("ACT-LUNCH");
        assertNotNull(added);
        // received returns the user's history on the server as lines of an oid followed by an
        // action.
        assertTrue(Host.settleUntil(() -> schedule.received("ada-attendee").contains("ACT-LUNCH added"), 5000));

        // My Schedule shows it, under its own title.
        ((com.google.android.material.tabs.TabLayout) view(R.id.schedule_tab_layout)).getTabAt(0).select();
        Host.settle();
        // Switching to tab 0 changes the activity title to the My Schedule title.
        assertEquals(Host.top().getString(R.string.schedule_my_schedule_tab_title), Host.top().getTitle().toString());
        // The day is picked again after the tab change before the list is read.
        pickDay(today(1));
        assertTrue(screen().toString(), screen().contains("Networking Lunch"));

        ((com.google.android.material.tabs.TabLayout) view(R.id.schedule_tab_layout)).getTabAt(1).select();
        Host.settle();
        pickDay(today(1));
        tapToggle("Networking Lunch");
        assertFalse(toggle("Networking Lunch").isSelected());
        // The full log goes into the failure message; the prefix ends in a slash because the item
        // follows the route path.
        assertTrue(server.log.toString(), Host.settleUntil(() -> requested("DELETE /v3_my_schedule_delete_item_url/"), 5000));
        // The local item is gone once the delete has gone out.
        assertEquals(null, ScheduleItem.findWithRecordOid("ACT-LUNCH"));
        // The server kept the item while it was on her schedule, and its deletion since.
        assertTrue(schedule.received("ada-attendee").toString(), schedule.received("ada-attendee").contains("ACT-LUNCH deleted"));
    }

    /** The day the workshop (five hours after this hour) falls on. */
    private static LocalDate workshopDay() {
        // Truncates to the hour and then adds five: at 21:40 UTC the workshop falls at 02:00 UTC
        // on the next day, so the day depends on the current hour.
        return LocalDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.HOURS).plusHours(5).toLocalDate();
    }

    /** Cloud Summit's schedule on the day given, signed in; the event's seats are limited (seed.json). */
    private void openLimitedCapacitySchedule(LocalDate day) throws Exception {
        logInAsAda();
        openCloudSummit();
        // Waits for the first sync, which brings the event's record, before the schedule is
        // opened.
        waitForFirstSync();
        openSchedule("Schedule");
        pickDay(day);
    }

    @Test
    public void reservingALimitedSeatPollsUntilTheServerDecides() throws Exception {
        openLimitedCapacitySchedule(workshopDay());
        // Baseline, so only the posts this reservation makes are counted.
        int postsBefore = count("POST /v3_session_registration_url");
        tapToggle("Hands-on Workshop: Data Pipelines");
        // Pending: the first answer says so, a poll is told to wait (424), the next gets the seat.
        assertTrue(Host.settleUntil(() -> "registered".equals(schedule.registration("ada-attendee", "ACT-WORKSHOP")), 10_000));
        // Settles two more seconds so a stray extra poll would show up in the count below.
        Host.settle(2000);
        assertEquals(3, count("POST /v3_session_registration_url") - postsBefore);
        assertTrue(toggle("Hands-on Workshop: Data Pipelines").isSelected());
        assertNotNull(ScheduleItem.findWithRecordOid("ACT-WORKSHOP"));

        // Giving the seat back.
        tapToggle("Hands-on Workshop: Data Pipelines");
        // state() goes into the failure message, to show the server log, history and screen if the
        // release never lands.
        assertTrue(state(), Host.settleUntil(() -> schedule.registration("ada-attendee", "ACT-WORKSHOP") == null, 10_000));
        assertTrue(requested("DELETE /v3_session_registration_url"));
    }

    @Test
    public void aFullSessionIsMarkedFullAndSaysSo() throws Exception {
        openLimitedCapacitySchedule(today(1));    // the lab has no seats left (schedule.json)
        tapToggle("Hands-on Lab: Chaos Engineering");
        // The dialog's body is compared with the app's own full-session string.
        assertTrue(state(), Host.settleUntil(() -> dialogTexts().contains(Host.top().getString(R.string.session_capacity_reserve_error_session_full_body)), 10_000));
        // The toggle is hidden but keeps its space, and the stored session's state becomes full.
        assertEquals(View.INVISIBLE, toggle("Hands-on Lab: Chaos Engineering").getVisibility());
        assertEquals("full", com.pelnenix.bearing.client.model.SyncObject.findFirstByOid(com.pelnenix.bearing.client.model.Session.class, "ACT-LAB").getSessionState());
    }

    @Test
    public void aFailedPollIsRetriedOnceAndAFailedRequestShowsTheConnectionAlert() throws Exception {
        openLimitedCapacitySchedule(workshopDay());
        // Marks the registration route broken, so the reservation request fails outright and the
        // connection alert appears.
        server.broken.add("v3_session_registration_url");
        tapToggle("Hands-on Workshop: Data Pipelines");
        assertTrue(state(), Host.settleUntil(() -> dialogTexts().contains(Host.top().getString(R.string.session_capacity_reserve_error_error_connecting_body)), 10_000));
        // The alert is dismissed and the route restored before checking that the toggle went back
        // to unselected.
        ShadowDialog.getLatestDialog().dismiss();
        server.broken.clear();
        Host.settle();
        assertFalse(toggle("Hands-on Workshop: Data Pipelines").isSelected());

        // A poll that fails is sent again 8 s later, and then gets its answer.
        schedule.setPollSchedule(3000, 600);
        int posts = count("POST /v3_session_registration_url");
        tapToggle("Hands-on Workshop: Data Pipelines");
        // The first post, made while the route works, is counted before the route is broken again.
        assertTrue(state(), Host.settleUntil(() -> count("POST /v3_session_registration_url") == posts + 1, 5000));
        server.broken.add("v3_session_registration_url");
        // This post is the poll made while the route is broken, so it fails.
        assertTrue(state(), Host.settleUntil(() -> count("POST /v3_session_registration_url") == posts + 2, 5000));
        server.broken.clear();
        // The longer wait leaves room for the retry delay before the seat is granted.
        assertTrue(state(), Host.settleUntil(() -> "registered".equals(schedule.registration("ada-attendee", "ACT-WORKSHOP")), 20_000));
        assertTrue(Host.settleUntil(() -> toggle("Hands-on Workshop: Data Pipelines").isSelected(), 3000));
        // Gives the seat back so the server's registration is cleared; the wait is not asserted.
        tapToggle("Hands-on Workshop: Data Pipelines");
        Host.settleUntil(() -> schedule.registration("ada-attendee", "ACT-WORKSHOP") == null, 10_000);
    }

    @Test
    public void timesSwitchBetweenTheEventsZoneAndTheDevicesZone() throws Exception {
        // A device zone unlike the event's makes the schedule ask, on first open, which zone to
        // show times in.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        EventDownloadTest.openEvent("Cloud Summit");
        waitForFirstSync();
        openSchedule("Schedule");
        // First time: the event's zone differs from the device's, so the user is asked.
        List<String> asked = dialogTexts();
        assertTrue(asked.toString(), asked.contains(Host.top().getString(R.string.schedule_time_zone_dialog_title)));
        // Chooses the device's zone, New York.
        chooseInDialog("My time");
        pickDay(today(1));
        assertTrue(screen().toString(), screen().contains("5:00 AM"));   // Security Deep Dive, 10:00 UTC

        // The adjust action opens the same zone choice again.
        tapText(Host.top().getString(R.string.schedule_time_zone_adjust));
        chooseInDialog("Event time");
        pickDay(today(1));
        // In the event's zone the session shows at its UTC hour.
        assertTrue(screen().toString(), screen().contains("10:00 AM"));
    }
}
