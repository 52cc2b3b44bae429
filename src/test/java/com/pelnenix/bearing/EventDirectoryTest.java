/*
 * Robolectric tests that open EventDirectoryController at a fixed phone size and check the
 * directory's visible texts against StandInServer's responses and request log. Every test opens
 * the activity through open(), which sets it up and then lets pending work settle, and reads the
 * screen as a flat list of visible texts. Server traffic is checked by scanning server.log entries
 * for query fragments such as window=current and page=2. search drives the toolbar's search menu
 * item. The offline test changes the shadowed ConnectivityManager before opening, so the app
 * starts with no network.
 */
package com.pelnenix.bearing;

import static com.pelnenix.bearing.AppLauncher.settle;
import static com.pelnenix.bearing.AppLauncher.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import androidx.appcompat.widget.SearchView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.material.tabs.TabLayout;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import java.util.List;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import stubserver.StandInServer;

/** The event directory, the app's first screen, against the stand-in server (issue: build and start). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class EventDirectoryTest {
    /**
     * Set in startServer before every test; assertions read its log of requests.
     */
    private StandInServer server;

    /** Before the app is made, so the URLs it builds as it starts (core analytics) point at the stand-in server. */
    @BeforeClass
    public static void startServerBeforeTheApp() throws Exception {
        StandInServer.start(0);
    }

    @Before
    public void startServer() throws Exception {
        // Runs before every test and keeps the handle returned here, whose log the assertions
        // scan.
        server = StandInServer.start(0);
    }

    private EventDirectoryController open() throws InterruptedException {
        // setup() drives the activity through create, start and resume; settle() then lets the
        // loads it started finish, or the list could still be empty when its texts are read.
        EventDirectoryController directory = Robolectric.buildActivity(EventDirectoryController.class).setup().get();
        settle();
        return directory;
    }

    private static List<String> screen(EventDirectoryController directory) {
        // Reads from the whole decor view, so toolbar, header and list texts all count.
        return visibleTexts(directory.getWindow().getDecorView());
    }

    private static void search(EventDirectoryController directory, String query) throws InterruptedException {
        androidx.appcompat.widget.Toolbar toolbar = directory.findViewById(R.id.toolbar);
        android.view.MenuItem item = toolbar.getMenu().findItem(R.id.action_search);
        // Expanding first opens the search field; setQuery with submit true then runs the search
        // as if the user had pressed the search key.
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(query, true);
        settle();
    }

    @Test
    public void upcomingTabListsServerEventsUnderMonthHeadersAndLoadsMorePages() throws Exception {
        List<String> texts = screen(open());
        assertTrue(texts.toString(), texts.contains("Cloud Summit"));
        assertTrue(texts.toString(), texts.contains("Design Week"));        // only on the server's second page
        assertFalse("hidden events stay out", texts.contains("Board Retreat"));
        // Matches a capitalized word, a space and four digits, the shape of a month-and-year
        // section header.
        assertTrue("a month header", texts.stream().anyMatch(t -> t.matches("[A-Z][a-z]+ \\d{4}")));
        // A request carrying both window=current and page=2 shows the list fetched the second page
        // on its own.
        assertTrue(server.log.toString(), server.log.stream().anyMatch(r -> r.contains("window=current") && r.contains("page=2")));
    }

    @Test
    public void pullToRefreshReloadsTheList() throws Exception {
        EventDirectoryController directory = open();
        // First-page loads are the window=current requests without a page parameter; the count
        // taken here is the baseline for the refresh check.
        long firstPages = server.log.stream().filter(r -> r.contains("window=current") && !r.contains("page=")).count();
        SwipeRefreshLayout swipe = directory.findViewById(R.id.list_swipe_refresh);
        // The listener sits in a private field, so reflection reaches it and the refresh runs
        // without a touch gesture; a renamed field makes getDeclaredField throw
        // NoSuchFieldException.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();    // what the pull gesture calls
        settle();
        // Exactly one more first-page load: with 1 before, 2 must follow; a refresh that loads
        // twice, or not at all, fails.
        assertEquals(firstPages + 1, server.log.stream().filter(r -> r.contains("window=current") && !r.contains("page=")).count());
        List<String> texts = screen(directory);
        assertTrue(texts.contains("Cloud Summit"));
        assertTrue("page 2 loads again", texts.contains("Design Week"));
        assertTrue(texts.toString(), texts.contains(directory.getString(R.string.data_center_switch_hint_header)));
        // The spinner must be cleared once the reload ends.
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void pastTabListsEndedEvents() throws Exception {
        EventDirectoryController directory = open();
        TabLayout tabs = directory.findViewById(R.id.event_directory_tabs);
        // Index 1 is the second tab, which lists ended events.
        tabs.getTabAt(1).select();
        settle();
        List<String> texts = screen(directory);
        assertTrue(texts.toString(), texts.contains("Sales Kickoff"));
        assertTrue(texts.toString(), texts.contains("Education Symposium"));
        assertFalse(texts.toString(), texts.contains("Cloud Summit"));
    }

    @Test
    public void searchListsMatchesAndShowsTheEmptyStateWhenNothingMatches() throws Exception {
        EventDirectoryController directory = open();
        search(directory, "Lisbon");
        List<String> texts = screen(directory);
        assertTrue(texts.toString(), texts.contains("Developer Days"));
        assertFalse(texts.toString(), texts.contains("Cloud Summit"));

        search(directory, "board");                                        // a hidden event's code
        // Hidden from the plain list in the first test, yet a search finds it.
        assertTrue(screen(directory).contains("Board Retreat"));

        search(directory, "no such event");
        texts = screen(directory);
        assertFalse(texts.toString(), texts.contains("Developer Days"));
        assertTrue(texts.toString(), texts.contains(directory.getString(R.string.directory_search_result_empty_set_title)));
    }

    @Test
    public void offlineShowsTheOfflineHeaderAndOnlyDownloadedEvents() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Set before open() so the activity sees disconnected Wi-Fi from its first start.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // The log size before opening; an equal size afterwards proves no request was sent.
        int before = server.log.size();
        List<String> texts = screen(open());
        assertEquals("no server call offline", before, server.log.size());
        assertFalse(texts.toString(), texts.contains("Cloud Summit"));
        assertTrue(texts.toString(), texts.contains(RuntimeEnvironment.getApplication().getString(R.string.directory_offline_event_list_message)));
    }

    @Test
    public void accountDrawerShowsItsRows() throws Exception {
        EventDirectoryController directory = open();
        DrawerLayout drawer = directory.findViewById(R.id.drawer_layout);
        // false skips the animation, so the drawer is open at once.
        drawer.openDrawer(androidx.core.view.GravityCompat.START, false);
        settle();
        View account = directory.findViewById(R.id.my_account_container);
        // Gives the container an exact 600 by 1700 pixel size and lays it out, so its rows have
        // bounds before visibleTexts reads them.
        account.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1700, View.MeasureSpec.EXACTLY));
        account.layout(0, 0, 600, 1700);
        List<String> texts = visibleTexts(account);
        // Either row passes, whichever the drawer shows for the current sign-in state.
        assertTrue(texts.toString(), texts.contains(directory.getString(R.string.login_title))
                || texts.contains(directory.getString(R.string.directory_side_nav_planner_login)));
    }
}
