package com.pelnenix.bearing;

import static com.pelnenix.bearing.AppLauncher.findByText;
import static com.pelnenix.bearing.AppLauncher.visibleTexts;
import static com.pelnenix.bearing.EventDownloadTest.screen;
import static com.pelnenix.bearing.EventDownloadTest.tapText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.pelnenix.bearing.client.account.LoginPromptFragment;
import com.pelnenix.bearing.client.debug.DebugActivity;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.eventguide.controller.CustomListFragment;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.controller.MyBadgeDialogFragment;
import com.pelnenix.bearing.client.eventguide.controller.TabletSplashFragment;
import com.pelnenix.bearing.client.eventguide.detail.DetailActivity;
import com.pelnenix.bearing.client.eventguide.dialog.AccessDialog;
import com.pelnenix.bearing.client.eventguide.grouprestriction.RestrictedContentFragment;
import com.pelnenix.bearing.client.eventguide.me.view.MeActivity;
import com.pelnenix.bearing.client.global.controller.AuthenticationController;
import com.pelnenix.bearing.client.global.service.HostProviderManager;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.model.UserProfile;
import com.pelnenix.bearing.client.navigation.access.NavigationHelper;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.widget.GuideActivity;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import stubserver.StandInServer;
import stubserver.SyncRoutes;

/** The event guide: home cards, navigation, More and Me, from the start on an opened event (Cloud Summit). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class GuideTest {
    /**
     * A long, so that adding multiples of it to System.currentTimeMillis() is done in long
     * arithmetic.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    /**
     * Assigned in start; its log holds requests from earlier tests too, which is why requested
     * only reads from firstRequest on.
     */
    private StandInServer server;
    /** Where this test's requests begin in the server's log (the server outlives a test). */
    private int firstRequest;
    /**
     * Read when JUnit makes the test instance, before any test changes it, so restoreLocale can
     * put back the locale a test replaced.
     */
    private final Locale deviceLocale = Locale.getDefault();

    /** Before the app is made, so the URLs it builds as it starts (core analytics) point at the stand-in server. */
    @BeforeClass
    public static void startServerBeforeTheApp() throws Exception {
        // The returned server is not kept; start asks StandInServer.start(0) again for each test.
        StandInServer.start(0);
    }

    @Before
    public void start() throws Exception {
        // Robolectric's log goes to standard out only when the run sets -Dapp.log=true; a null
        // stream drops it.
        ShadowLog.stream = Boolean.getBoolean("app.log") ? System.out : null;
        server = StandInServer.start(0);
        SyncRoutes.of(server).reset();   // no user items (the note below) from an earlier test
        // The server appends to its log from its own threads, so the size is read under the same
        // lock to get an exact starting index.
        synchronized (server.log) {
            firstRequest = server.log.size();
        }
        // The @After cleanup also runs up front, so a test starts signed out even if a profile or
        // a selected event was left by whatever ran before.
        signedOut();
    }

    /** The app keeps the user, the selected event and the data center in statics, which outlive a test. */
    @After
    public void signedOut() {
        // The criterion "1 = 1" matches every row, so every stored profile is deleted.
        for (UserProfile profile : SyncObject.findByCriteria(UserProfile.class, "1 = 1")) {
            profile.delete();
        }
        // The cast picks the setSelectedEvent overload that takes an Event.
        Event.setSelectedEvent((Event) null);
        HostProviderManager.appDatabaseMigrationOccurred();
        HostProviderManager.setCurrentDataCenter(null);
        // Reloaded last, after the profiles are gone and the data center is cleared, so the shared
        // User reflects the signed-out state.
        User.getInstance().reload();
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(deviceLocale);
    }

    /**
     * Fails with the actual top activity in the message when opening the event does not end on the
     * guide.
     */
    private static EventGuideController open(String event) throws InterruptedException {
        Activity guide = EventDownloadTest.openEvent(event);
        assertTrue(String.valueOf(guide), guide instanceof EventGuideController);
        return (EventGuideController) guide;
    }

    /** Opens Cloud Summit and logs in as ada from the guide's login prompt. */
    private static EventGuideController openSignedIn() throws InterruptedException {
        return openSignedIn(() -> { });
    }

    /** As above; beforeLogin runs once the event is open (its database downloaded), before the user logs in. */
    private static EventGuideController openSignedIn(Runnable beforeLogin) throws InterruptedException {
        EventGuideController guide = open("Cloud Summit");
        beforeLogin.run();
        // The login prompt must be showing: the lookup by its tag returns null otherwise, and the
        // chained call on the next line fails.
        DialogFragment prompt = (DialogFragment) guide.getSupportFragmentManager().findFragmentByTag(LoginPromptFragment.TAG);
        findByText(prompt.getDialog().getWindow().getDecorView(), guide.getString(R.string.universal_login_action)).performClick();
        // Lets Host push the login activity that the click started, so top can assert it.
        Host.settle();
        AuthenticationController page = top(AuthenticationController.class);
        ((EditText) page.findViewById(R.id.login_email)).setText("ada.attendee@example.com");
        ((EditText) page.findViewById(R.id.login_password)).setText("attendee-pass");
        page.findViewById(R.id.login_button).performClick();
        // Waits up to 10 s of real time until the login screen has finished and the user counts as
        // authenticated in EV-SUMMIT; the result is ignored, and the assert below is what fails if
        // the wait ran out.
        Host.settleUntil(() -> Host.top() == guide && User.getInstance().isAuthenticatedInEvent("EV-SUMMIT"), 10_000);
        assertTrue(User.getInstance().isAuthenticatedInEvent("EV-SUMMIT"));
        return guide;
    }

    private static <T extends Activity> T top(Class<T> type) {
        // The failure message names the activity that is actually on top.
        assertTrue(String.valueOf(Host.top()), type.isInstance(Host.top()));
        return type.cast(Host.top());
    }

    private static <T extends Fragment> T fragment(Class<T> type) {
        // Only the top activity's own fragments are scanned, not fragments nested inside them, and
        // the first instance of the type wins.
        for (Fragment fragment : ((FragmentActivity) Host.top()).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " on " + Host.top());
    }

    /** Draws the screen a few times, as the device does while something moves (drawer slides, list scrolls). */
    private static void frames() throws InterruptedException {
        View root = Host.top().getWindow().getDecorView();
        // Both sides are at least 1 because Bitmap.createBitmap rejects a zero width or height,
        // which a root that is not laid out yet would have.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        // Twenty draws, each followed by a settle of at least 50 ms that also waits for quiet, so
        // animations that advance on draw get to run to their end.
        for (int i = 0; i < 20; i++) {
            root.draw(new Canvas(bitmap));
            Host.settle(50);
        }
    }

    /** Every text of a list, scrolled through from its first row to its last. */
    private static List<String> listTexts(RecyclerView list) throws InterruptedException {
        // Keeps first-seen order and drops repeats, because neighbouring scroll positions show
        // overlapping rows; a text that appears on two different rows is therefore kept only once.
        Set<String> texts = new LinkedHashSet<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // RecyclerView only binds rows near the viewport, so each position is scrolled into
            // view before its texts are read.
            list.scrollToPosition(i);
            Host.settle(100);
            texts.addAll(visibleTexts(list));
        }
        // Scrolled back to the top so that later taps and reads start from the first row.
        list.scrollToPosition(0);
        Host.settle(100);
        return new ArrayList<>(texts);
    }

    private static List<String> cards(EventGuideController guide) throws InterruptedException {
        return listTexts(guide.findViewById(R.id.recycler_view));
    }

    /** Taps the row of a list that shows the text, scrolling to it first. */
    private static void tapListRow(RecyclerView list, String text) throws InterruptedException {
        // findByText searches the whole list, so the row tapped is the first match visible at any
        // scroll step, not necessarily the row at position i.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            Host.settle(100);
            View row = findByText(list, text);
            if (row != null) {
                row.performClick();
                Host.settle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Taps the row of a plain list that shows the text. */
    private static void tapRow(String text) throws InterruptedException {
        ListView list = Host.top().findViewById(android.R.id.list);
        // Only rows already laid out are searched and nothing is scrolled, so the row must be on
        // screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (visibleTexts(list.getChildAt(i)).contains(text)) {
                // Child index to adapter position: with the first visible position at 3, child 2
                // is position 5.
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                Host.settle();
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + visibleTexts(list));
    }

    /** The event's preferences, where the diagnostic tools keep a custom "now" and sync keeps its stop time. */
    private static SharedPreferences eventPreferences() {
        // Needs an activity on top and an event selected, because both parts of the name come from
        // them.
        return Host.top().getSharedPreferences("pelnenix_app_preferences_app" + Host.top().getString(R.string.cc_application_oid)
                + "_event" + Event.getSelectedEventOid(), Context.MODE_PRIVATE);
    }

    /** Sets the diagnostic tools' clock, the guide's "now". */
    private static void setClock(long millis) {
        // commit rather than apply, so the clock is on disk before the refresh that follows reads
        // it.
        eventPreferences().edit().putLong("usingCustomTime", millis).commit();
    }

    /** Pulls the card list down, as a finger does. */
    private static void pullToRefresh(EventGuideController guide) throws Exception {
        SwipeRefreshLayout swipe = guide.findViewById(R.id.swipe_refresh_layout);
        // SwipeRefreshLayout has no public call that fires its listener, so the registered
        // listener is read from this private field and called directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The spinner is turned on first, as a real pull does, so the assert below shows that the
        // app's refresh turned it off when its work ended.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        Host.settle(3000);   // the refresh's sync, then the cards reloaded
        assertFalse(swipe.isRefreshing());
    }

    private boolean requested(String request) {
        synchronized (server.log) {
            // A prefix match, so "GET /v3_sync_row_counts" also matches that path with a query
            // string; only entries logged since this test began count.
            return server.log.subList(firstRequest, server.log.size()).stream().anyMatch(r -> r.startsWith(request));
        }
    }

    private static void backTo(Class<? extends Activity> type) throws InterruptedException {
        // At most five back presses, stopping as soon as the wanted activity is on top; top then
        // fails with the activity that was actually reached.
        for (int i = 0; i < 5 && !type.isInstance(Host.top()); i++) {
            Host.back();
        }
        top(type);
    }

    @Test
    public void duringTheEventHomeShowsNowNextAndFeaturedCardsAndQuickLinksOpenTheirScreens() throws Exception {
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));   // a device whose digits are not ASCII ones
        // The locale is set before opening so the guide formats its times and counts with the
        // Arabic-Egyptian digits from the start.
        EventGuideController guide = open("Cloud Summit");
        List<String> cards = cards(guide);
        assertTrue(cards.toString(), cards.containsAll(List.of("Happening now", "Cloud Platform Roadmap", "Live poll", "Up next",
                "Building Resilient Services", "Recent session", "Opening Keynote", "Featured speakers", "Helena Lindqvist",
                "Featured sessions", "Security Deep Dive", "Featured sponsors")));
        // During the event no countdown layout is in the view tree.
        assertNull(guide.findViewById(R.id.countdown_layout));
        // The quick links must be exactly these four, in this order.
        assertEquals(List.of("Schedule", "My Schedule", "Speakers", "Attendees"), visibleTexts(guide.findViewById(R.id.quick_links)));

        tapText("Speakers");   // the quick link: nx://customList?listName=Speakers&title=Speakers
        fragment(CustomListFragment.class);
        // The quick link opens the list inside GuideActivity, with the link's title.
        assertEquals("Speakers", top(GuideActivity.class).getTitle().toString());
        assertTrue(screen().toString(), screen().containsAll(List.of("Helena Lindqvist", "Chief Technology Officer", "Raj Patel", "Mei Chen", "Luis Romero")));
        // The row is found without scrolling, which works because this screen size shows all four
        // speakers.
        tapRow("Mei Chen");
        top(DetailActivity.class);
        assertTrue(screen().toString(), screen().contains("Mei Chen"));

        backTo(EventGuideController.class);
        // "View all speakers" is a row of the home card list and may need scrolling to reach.
        tapListRow(guide.findViewById(R.id.recycler_view), "View all speakers");
        fragment(CustomListFragment.class);
        assertTrue(screen().contains("Luis Romero"));
    }

    @Test
    public void pullToRefreshShowsTheCardsOfTheEventsPhase() throws Exception {
        EventGuideController guide = open("Cloud Summit");
        // Four days ahead of the real clock; the cards only follow the new clock once
        // pullToRefresh rebuilds them.
        setClock(System.currentTimeMillis() + 4 * DAY);   // the event has ended
        pullToRefresh(guide);
        List<String> after = cards(guide);
        assertTrue(after.toString(), after.containsAll(List.of("Featured speakers", "Featured sponsors")));
        // Every card tied to the running schedule must be gone after the end.
        for (String gone : List.of("Happening now", "Up next", "Recent session", "Featured sessions")) {
            assertFalse(after.toString(), after.contains(gone));
        }

        // Three days behind the real clock, before the start.
        setClock(System.currentTimeMillis() - 3 * DAY);   // the event has not started
        pullToRefresh(guide);
        List<String> before = cards(guide);
        assertTrue(before.toString(), before.containsAll(List.of("Featured speakers", "Featured sessions", "Featured sponsors")));
        // before the start, three of the four featured sessions are picked at random
        assertEquals(before.toString(), 3, List.of("Opening Keynote", "Building Resilient Services", "Security Deep Dive",
                "Closing Keynote").stream().filter(before::contains).count());
        // No session runs before the start.
        assertFalse(before.toString(), before.contains("Happening now"));
    }

    @Test
    public void anUpcomingEventsHomeCountsDownToItsStart() throws Exception {
        EventGuideController guide = open("Developer Days");
        View countdown = guide.findViewById(R.id.countdown_layout);
        assertNotNull(countdown);
        List<String> texts = visibleTexts(countdown);
        // Each text has a trailing "s" stripped: "Hours" becomes "Hour" and "Days" becomes "Day";
        // numbers such as "12" are unchanged.
        List<String> units = new ArrayList<>();   // "1 Hour", "2 Hours": the unit without its plural
        texts.forEach(t -> units.add(t.replaceAll("s$", "")));
        assertTrue(texts.toString(), units.containsAll(List.of("Day", "Hour", "Minute", "Second")));
        // The first visible text must parse as an integer of at least 9; a non-numeric text fails
        // with NumberFormatException.
        assertTrue(texts.toString(), Integer.parseInt(texts.get(0)) >= 9);
        assertFalse(cards(guide).toString(), cards(guide).contains("Happening now"));   // its sessions are on its own days
    }

    @Test
    public void afterTheEventTheHomeShowsTheUsersContactsAndNotes() throws Exception {
        // a note ada wrote on another device after this one downloaded the event (the user sync asks for changes
        // newer than the newest server row the device holds, which the downloaded database sets)
        EventGuideController guide = openSignedIn(() -> SyncRoutes.of(server).putUserItem("ada-attendee", "notes",
                Map.of("oid", "NOTE-ADA-1", "share_type", "NOTE", "message", "Ask Helena about the roadmap",
                        "entity_table_name", "activities", "entity_record_oid", "ACT-KEYNOTE")));
        // Up to 20 s of real time for the user aggregate sync request to show up among this test's
        // requests.
        assertTrue(Host.settleUntil(() -> requested("GET /v3_sync_user_aggregate"), 20_000));   // the sync after login brings the note
        tapText("More");
        tapListRow(guide.findViewById(R.id.recycler_list), "My Contacts");   // fetches the user's contacts
        backTo(EventGuideController.class);
        // Back on the Home tab, so that the card list refreshed below is the home list.
        tapText("Home");

        // After the end, the home shows the user's contacts and notes once the cards are rebuilt.
        setClock(System.currentTimeMillis() + 4 * DAY);
        pullToRefresh(guide);
        List<String> cards = cards(guide);
        assertTrue(cards.toString(), cards.containsAll(List.of("My contacts", "Sofia Russo", "My notes", "Ask Helena about the roadmap")));
    }

    @Test
    public void theDrawerListsHomeLaunchItemsAndMyItemsAndOpensThem() throws Exception {
        EventGuideController guide = open("Cloud Summit");
        ViewGroup toolbar = guide.findViewById(R.id.toolbar);
        // Every ImageButton child of the toolbar is clicked; this assumes the drawer toggle is the
        // only one.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();   // the drawer button
            }
        }
        // The drawer slides open over several frames, and isDrawerOpen only holds once the slide
        // has ended.
        frames();
        DrawerLayout drawer = guide.findViewById(R.id.drawer_layout);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        ExpandableListView items = guide.findViewById(R.id.navigation_drawer_list);
        // Each group header is built fresh, with no view to reuse, and checked while collapsed;
        // only then is it expanded, so the item loop below sees every child row.
        for (int group = 0; group < items.getExpandableListAdapter().getGroupCount(); group++) {
            // a collapsed group without news shows no count
            assertFalse(visibleTexts(items.getExpandableListAdapter().getGroupView(group, false, null, items)).contains("0"));
            items.expandGroup(group);
        }
        Host.settle();
        List<String> texts = new ArrayList<>();
        // Views come straight from the adapter for every flat position, so rows that are off
        // screen are read too.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            texts.addAll(visibleTexts(items.getAdapter().getView(i, null, items)));
        }
        assertTrue(texts.toString(), texts.containsAll(List.of("Cloud Summit", "Event guide", "Schedule", "Speakers", "Exhibitors",
                "Venue Info", "My items", "My Schedule", "My Contacts", "My Notes")));
        assertFalse(texts.contains("VIP Lounge"));

        // Taken before the click so that the assert below proves the Exhibitors row existed.
        int exhibitors = texts.indexOf("Exhibitors");
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (visibleTexts(items.getAdapter().getView(i, null, items)).contains("Exhibitors")) {
                // Clicking by flat position lets ExpandableListView map it to the group or child;
                // no view is needed.
                items.performItemClick(null, i, items.getAdapter().getItemId(i));
            }
        }
        Host.settle();
        assertTrue(exhibitors >= 0);
        fragment(CustomListFragment.class);
        assertTrue(screen().toString(), screen().containsAll(List.of("Exhibitors", "Bluefield Cloud", "Harbor Systems")));
    }

    @Test
    public void anNxUrlThatMapsToNothingShowsNothingAndLogsIt() throws Exception {
        EventGuideController guide = open("Cloud Summit");
        // Cleared so that only the log lines written by this navigation are searched.
        ShadowLog.clear();
        NavigationHelper.navigateToUrl(guide, "nx://noSuchScreen?x=1");
        Host.settle();
        assertTrue(Host.top() == guide);
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("nx://noSuchScreen")));
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-mdpi")
    public void onATabletTheHomeShowsTheLaunchButtons() throws Exception {
        EventGuideController guide = open("Cloud Summit");
        fragment(TabletSplashFragment.class);
        // On a tablet the launch buttons replace the bottom navigation.
        assertEquals(View.GONE, guide.findViewById(R.id.bottom_navigation).getVisibility());
        View buttons = guide.findViewById(R.id.launch_buttons);
        assertTrue(visibleTexts(buttons).toString(), visibleTexts(buttons).containsAll(List.of("Schedule", "Speakers", "Exhibitors", "Venue Info")));
        findByText(buttons, "Exhibitors").performClick();
        Host.settle();
        fragment(CustomListFragment.class);
        assertTrue(screen().contains("Bluefield Cloud"));
    }

    @Test
    public void moreListsEveryViewableLaunchItemAndOpensEachScreen() throws Exception {
        EventGuideController guide = open("Cloud Summit");
        tapText("More");
        List<String> more = listTexts(guide.findViewById(R.id.recycler_list));
        // The first fifteen rows must be exactly these, in this order; rows after them are not
        // checked.
        assertEquals(List.of("Schedule", "My Schedule", "Speakers", "Attendees", "Exhibitors", "Floor Plan", "City Map", "My Notes",
                "Messages", "Activity Feed", "Game", "Search", "My Contacts", "Venue Info", "My Travel"), more.subList(0, 15));
        assertFalse(more.contains("VIP Lounge"));   // only for the VIP group

        // Each pair is a row text and the simple class name of the activity or fragment that row
        // must open.
        String[][] screens = {
                {"Schedule", "ScheduleActivity"}, {"Speakers", "CustomListFragment"}, {"Attendees", "AttendeeListFragment"},
                {"Exhibitors", "CustomListFragment"}, {"Floor Plan", "MapDispatchActivity"}, {"My Notes", "MyNotesActivity"},
                {"Activity Feed", "ActivityFeedTabsFragment"}, {"Game", "GameFragment"}, {"Search", "FullTextSearchFragment"},
                {"Venue Info", "PageDetailFragment"}};
        for (String[] item : screens) {
            tapListRow(guide.findViewById(R.id.recycler_list), item[0]);
            // The top activity's name plus those of its top-level fragments, since a row may open
            // a new activity or a fragment inside one.
            List<String> shown = new ArrayList<>(List.of(Host.top().getClass().getSimpleName()));
            for (Fragment fragment : ((FragmentActivity) Host.top()).getSupportFragmentManager().getFragments()) {
                shown.add(fragment.getClass().getSimpleName());
            }
            assertTrue(item[0] + " opened " + shown, shown.contains(item[1]));
            // Back to the guide before the next row, because the loop reads the More list from the
            // guide.
            backTo(EventGuideController.class);
        }
    }

    @Test
    public void meShowsTheUserWithLiveBadgesAndSwitchEventReturnsToTheDirectory() throws Exception {
        openSignedIn();
        tapText("Me");
        MeActivity me = top(MeActivity.class);
        assertTrue(screen().toString(), screen().containsAll(List.of("Ada Attendee", "Messages", "Contacts", "Notes", "My badge", "Switch event")));

        // Badges fill in asynchronously; this waits up to 5 s for the count in the accessibility
        // text, and the assert on the next line fails if it never arrives.
        Host.settleUntil(() -> "Contacts, 2 new items".contentEquals(findByText(me.getWindow().getDecorView(), "Contacts").getContentDescription()), 5_000);
        assertEquals("Contacts, 2 new items", findByText(me.getWindow().getDecorView(), "Contacts").getContentDescription().toString());
        Contact share = new Contact();   // a third share arrives, as the contact sync saves it
        share.put("oid", "CON-LATE");
        share.put("first_name", "Noah");
        share.put("last_name", "Fischer");
        share.put("status", "pending");
        share.save();
        // Saving the row alone does not update the screen; this change notice on the contacts URI
        // is what makes Me count again, from 2 to 3.
        me.getContentResolver().notifyChange(EventContentProvider.buildEntityUri(Event.getSelectedEvent(), "contacts").build(), null);
        Host.settle();
        assertEquals("Contacts, 3 new items", findByText(me.getWindow().getDecorView(), "Contacts").getContentDescription().toString());

        tapText("My badge");
        fragment(MyBadgeDialogFragment.class);
        assertTrue(screen().toString(), screen().containsAll(List.of("Cloud Summit", "Ada Attendee", "Product Manager", "Example Corp")));
        backTo(MeActivity.class);

        tapText("View profile");    // her attendee record
        assertTrue(screen().toString(), screen().containsAll(List.of("Ada Attendee", "Here to learn about cloud platforms.")));
        backTo(MeActivity.class);

        tapText("Switch event");
        // Switching event puts the directory on top.
        top(EventDirectoryController.class);
        Host.back();
        // Back from the directory empties Host's stack, showing that the event's activities were
        // finished and not left below the directory.
        assertNull(Host.top());   // the event's screens were left behind
    }

    @Test
    public void lockedItemsAskToLogInAndRestrictedContentIsWalled() throws Exception {
        EventGuideController guide = open("Cloud Summit");
        tapText("More");
        tapListRow(guide.findViewById(R.id.recycler_list), "Messages");   // needs login
        // A locked item opens no screen; the guide stays on top and shows AccessDialog instead.
        assertTrue(Host.top() == guide);
        AccessDialog wall = fragment(AccessDialog.class);
        AlertDialog dialog = (AlertDialog) wall.getDialog();
        assertTrue(visibleTexts(dialog.getWindow().getDecorView()).contains(guide.getString(R.string.universal_log_in_to_continue)));
        // The dialog's positive button leads to the login screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        top(AuthenticationController.class);
        backTo(EventGuideController.class);

        // A direct link to the restricted page still opens DetailActivity, but that activity shows
        // the restricted wall in place of the content.
        NavigationHelper.navigateToUrl(guide, "nx://detail?tableName=pages&oid=PAGE-VIP");
        Host.settle();
        top(DetailActivity.class);
        fragment(RestrictedContentFragment.class);
        assertTrue(screen().toString(), screen().contains(guide.getString(R.string.restricted_content_message)));
    }

    @Test
    public void theToolbarsHiddenGestureOpensTheDiagnostics() throws Exception {
        EventGuideController guide = open("Cloud Summit");
        View toolbar = guide.findViewById(R.id.toolbar);
        // Down and up, then a second down that is held 5.2 s of real time before its up.
        touch(toolbar, MotionEvent.ACTION_DOWN);
        touch(toolbar, MotionEvent.ACTION_UP);
        touch(toolbar, MotionEvent.ACTION_DOWN);
        Thread.sleep(5_200);   // the second tap is held
        touch(toolbar, MotionEvent.ACTION_UP);
        Host.settle();
        top(DebugActivity.class);
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // Each event is built at the view's centre with its down time equal to its event time; it
        // is recycled after dispatch, as MotionEvent.obtain expects.
        MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void syncRunsWhileTheEventIsShownAndStopsAfterLeavingIt() throws Exception {
        open("Cloud Summit");
        // A row-count request shows that sync ran while the event was open.
        assertTrue(requested("GET /v3_sync_row_counts"));
        SharedPreferences preferences = eventPreferences();
        // No inactivity time is stored while the event is showing.
        assertFalse(preferences.contains("inactivityTimestamp"));
        Host.back();   // back to the directory
        top(EventDirectoryController.class);
        // Six seconds of looper time after leaving, enough for the stopped sync to write its time.
        Host.settle(6_000);
        assertTrue(preferences.contains("inactivityTimestamp"));   // sync was stopped when the event was left
    }
}
