/*
 * Drives the notes, full-text search, multi-level list, sponsor and travel screens on an opened
 * event under Robolectric. The StandInServer starts once before the app class loads and again
 * before each test, with failures cleared and AttendeeRoutes and SyncRoutes reset. There is no
 * @After hook: tests that log in do so inside try/finally and log out themselves. Texts are read
 * only after laidOut gives the window a fixed phone size, and rows of plain lists are tapped
 * through the list so its item listener runs.
 */
package com.pelnenix.bearing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.detail.DetailActivity;
import com.pelnenix.bearing.client.eventguide.mynotes.view.activity.MyNotesActivity;
import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.client.model.SyncObject;
import java.util.List;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import stubserver.AttendeeRoutes;
import stubserver.StandInServer;
import stubserver.SyncRoutes;

/** Notes, search, lists and travel, from the start on an opened event, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class NotesSearchTest {
    private StandInServer server;

    /** Before the app is made, so the URLs it builds as it starts (core analytics) point at the stand-in server. */
    @BeforeClass
    public static void startServerBeforeTheApp() throws Exception {
        StandInServer.start(0);
    }

    @Before
    public void startServer() throws Exception {
        // Setting the app.log system property routes Robolectric's log output to standard out.
        if (Boolean.getBoolean("app.log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        server = StandInServer.start(0);
        server.broken.clear();
        // Clears attendee data an earlier test changed.
        AttendeeRoutes.of(server).reset();
        SyncRoutes.of(server).reset();   // no user items (notes shared to other devices) from an earlier test
    }

    private static List<String> screen() {
        return EventDownloadTest.screen();
    }

    /** Lays the screen out at phone size (lists fill only what is laid out) and gives its texts. */
    private static List<String> laidOut() {
        // The whole window is measured at 1080×2200, so screens with several lists fill them all
        // before their texts are read.
        View root = Host.top().getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2200, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2200);
        return screen();
    }

    /**
     * Prefix match under the log's lock; for example "PUT /v3_notes_url/NOTE-" matches an edit of
     * any note id.
     */
    private boolean requested(String request) {
        synchronized (server.log) {
            return server.log.stream().anyMatch(r -> r.startsWith(request));
        }
    }

    /** From the guide's home (once its cards show the item): opens the item's detail. */
    private static void openItem(String item) throws InterruptedException {
        // Waits up to 10 s for a home card to show the item; the wait is not asserted, so tapText
        // fails if it never shows.
        Host.settleUntil(() -> AppLauncher.findByText(Host.top().getWindow().getDecorView(), item) != null, 10_000);
        EventDownloadTest.tapText(item);
        assertTrue(Host.settleUntil(() -> Host.top() instanceof DetailActivity, 5_000));
    }

    /** From the guide's home: opens the item, taps its note button, writes the note and saves it. */
    private static void writeNote(String item, int noteButton, String text) throws InterruptedException {
        openItem(item);
        // The caller passes the note button's id for the item's detail layout.
        Host.top().findViewById(noteButton).performClick();
        Host.settle();
        EditText field = Host.top().findViewById(R.id.cc_my_notes_text);
        // Gives the editor up to 2 s to bind its field before text is set.
        Host.settleUntil(() -> field.getText() != null, 2_000);
        field.setText(text);
        // Saves through the activity's menu item, as the toolbar would.
        shadowOf(Host.top()).clickMenuItem(R.id.action_save);
        Host.settle();
        // Backs out to the guide so the next writeNote or openItem starts from home.
        while (!(Host.top() instanceof EventGuideController)) {
            Host.back();
        }
    }

    /** The text view that shows the text (not its clickable ancestor). */
    private static View textView(View view, String text) {
        // Depth-first, first match in child order; contentEquals compares the CharSequence's
        // characters, so styled text still matches.
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = textView(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The row of a plain list (ListView) that shows the text. */
    private static View listRow(String text) {
        View view = textView(Host.top().getWindow().getDecorView(), text);
        assertNotNull(text, view);
        // Climbs until the parent is the ListView, which makes the view a row the list can
        // position.
        while (!(view.getParent() instanceof ListView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Taps the row of a plain list that shows the text, as a finger does (the list handles the tap). */
    private static void tapListRow(String text) throws InterruptedException {
        View row = listRow(text);
        ListView list = (ListView) row.getParent();
        int position = list.getPositionForView(row);
        // performItemClick passes position and id to the list's item-click listener, which a plain
        // click on the row view would not reach.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        Host.settle();
    }

    /** Every text of a recycler list, scrolled through from its first row to its last. */
    private static List<String> allTexts(RecyclerView list) {
        // A LinkedHashSet keeps the order texts are first seen in and drops repeats from
        // overlapping layouts.
        java.util.Set<String> texts = new java.util.LinkedHashSet<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            texts.addAll(laidOut());
        }
        return new java.util.ArrayList<>(texts);
    }

    /** The More tab, scrolled to the launch item, which is tapped. */
    private static void openFromMore(String name) throws InterruptedException {
        EventDownloadTest.tapText("More");
        RecyclerView more = Host.top().findViewById(R.id.recycler_list);
        // Scrolls one position at a time and lays out until the name shows or every position is
        // tried; tapText then fails if it never showed.
        for (int i = 0; AppLauncher.findByText(more, name) == null && i < more.getAdapter().getItemCount(); i++) {
            more.scrollToPosition(i);
            laidOut();
        }
        EventDownloadTest.tapText(name);
        Host.settle();
    }

    @Test
    public void aNoteWrittenOnASessionIsSavedSentAndEdited() throws Exception {
        AttendeeTest.openEvent();
        AttendeeTest.logInAsAda();
        try {
            writeNote("Opening Keynote", R.id.view_session_detail_buttonbar_note, "Great overview of the roadmap");
            // Saving a new note creates it on the server with a POST.
            assertTrue(Host.settleUntil(() -> requested("POST /v3_notes_url"), 5_000));

            // the item's note button opens the saved note again
            openItem("Opening Keynote");
            Host.top().findViewById(R.id.view_session_detail_buttonbar_note).performClick();
            Host.settle();
            EditText field = Host.top().findViewById(R.id.cc_my_notes_text);
            assertEquals("Great overview of the roadmap", field.getText().toString());
            field.setText("Great overview of the roadmap. Follow up with Helena.");
            shadowOf(Host.top()).clickMenuItem(R.id.action_save);
            // Saving again edits the existing note, a PUT on its NOTE- id.
            assertTrue(Host.settleUntil(() -> requested("PUT /v3_notes_url/NOTE-"), 5_000));
        } finally {
            // Logs out even when an assertion fails, since there is no @After hook.
            AttendeeTest.logOut();
        }
    }

    @Test
    public void myNotesListsNewestFirstOpensDeletesAfterConfirmationAndExports() throws Exception {
        AttendeeTest.openEvent();
        AttendeeTest.logInAsAda();
        try {
            writeNote("Opening Keynote", R.id.view_session_detail_buttonbar_note, "Slides are online");
            // A short pause keeps the two notes' times apart, so their order is decided.
            Thread.sleep(20);
            writeNote("Cloud Platform Roadmap", R.id.view_session_detail_buttonbar_note, "Ask about the partner program");
            // Waits for both creations; the wait itself is not asserted.
            Host.settleUntil(() -> server.log.stream().filter(r -> r.startsWith("POST /v3_notes_url")).count() == 2, 5_000);

            openFromMore("My Notes");
            assertTrue(Host.top() instanceof MyNotesActivity);
            List<String> notes = laidOut();
            int roadmap = notes.indexOf("Cloud Platform Roadmap");
            int keynote = notes.indexOf("Opening Keynote");
            // The roadmap note, written second, is listed above the keynote note.
            assertTrue(notes.toString(), roadmap >= 0 && keynote > roadmap);
            assertTrue(notes.containsAll(List.of("Ask about the partner program", "Slides are online")));

            // export by e-mail: the chooser of a message with every note
            shadowOf(Host.top()).clickMenuItem(R.id.action_export);
            // peek returns the started intent without removing it from the record.
            Intent chooser = shadowOf(Host.top()).peekNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("My notes from Cloud Summit", mail.getStringExtra(Intent.EXTRA_SUBJECT));
            // Each note is exported as its item's title, a newline, then the note text.
            assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Opening Keynote\nSlides are online"));
            Host.settle();

            // open a note, change it
            EventDownloadTest.tapText("Slides are online");
            // A note opens in the detail screen of its item.
            assertTrue(Host.top() instanceof DetailActivity);
            assertTrue(screen().contains("Opening Keynote"));
            ((EditText) Host.top().findViewById(R.id.cc_my_notes_text)).setText("Slides are online, page 12");
            shadowOf(Host.top()).clickMenuItem(R.id.action_save);
            Host.settle();
            // Saving from there returns to My Notes with the change shown.
            assertTrue(Host.top() instanceof MyNotesActivity);
            assertTrue(laidOut().contains("Slides are online, page 12"));

            // swipe open, delete: cancelling keeps the note, confirming deletes it here and on the server
            View row = AttendeeTest.row("Ask about the partner program");
            row.findViewById(R.id.action_delete).performClick();
            Host.settle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            Host.settle();
            assertTrue(laidOut().contains("Ask about the partner program"));
            AttendeeTest.row("Ask about the partner program").findViewById(R.id.action_delete).performClick();
            Host.settle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The positive button deletes the note, shown by the DELETE request.
            assertTrue(Host.settleUntil(() -> requested("DELETE /v3_notes_url/NOTE-"), 5_000));
            notes = laidOut();
            assertFalse(notes.contains("Ask about the partner program"));
            assertTrue(notes.contains("Slides are online, page 12"));
        } finally {
            AttendeeTest.logOut();
        }
    }

    @Test
    public void fullTextSearchShowsResultsByTypeAndOpensOne() throws Exception {
        AttendeeTest.openEvent();
        openFromMore("Search");
        SearchView search = AttendeeTest.find(Host.top().getWindow().getDecorView(), SearchView.class);

        // A query with no matches shows the no-information text.
        search.setQuery("zzz", true);
        Host.settle();
        assertTrue(laidOut().contains(Host.top().getString(R.string.no_information_available)));

        search.setQuery("cloud", true);
        Host.settle();
        laidOut();
        // The subtitles are filled after the rows show, so one more settle is needed.
        Host.settle();   // the subtitles are looked up after the rows are shown
        List<String> results = screen();
        assertTrue(results.toString(), results.containsAll(List.of("Sessions", "Cloud Platform Roadmap", "Room A", "Exhibitors", "Bluefield Cloud")));
        // Each type's header comes before its results.
        assertTrue(results.indexOf("Sessions") < results.indexOf("Cloud Platform Roadmap"));
        assertTrue(results.indexOf("Exhibitors") < results.indexOf("Bluefield Cloud"));
        assertTrue(results.toString(), results.contains("Expo Hall"));   // the exhibitor's subtitle: its location

        ListView list = Host.top().findViewById(android.R.id.list);
        int position = -1;
        // Keeps the index of the last laid-out child that shows the exhibitor's name.
        for (int i = 0; i < list.getCount(); i++) {
            View view = list.getChildAt(i);
            if (view != null && AppLauncher.visibleTexts(view).contains("Bluefield Cloud")) {
                position = i;
            }
        }
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        Host.settle();
        assertTrue(Host.top() instanceof DetailActivity);
        assertTrue(screen().contains("Bluefield Cloud"));
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-mdpi")
    public void onATabletTheHomesSearchShowsTheResults() throws Exception {
        AttendeeTest.openEvent();
        // On this screen size the home toolbar carries its own search item.
        android.view.MenuItem item = ((androidx.appcompat.widget.Toolbar) Host.top().findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        assertTrue(item.isVisible());
        item.expandActionView();
        Host.settle();
        ((SearchView) item.getActionView()).setQuery("cloud", true);
        Host.settle();
        List<String> results = laidOut();
        assertTrue(results.toString(), results.containsAll(List.of("Sessions", "Cloud Platform Roadmap", "Exhibitors", "Bluefield Cloud")));
        // The results replace the home's center fragment rather than opening a new activity.
        assertTrue(((androidx.fragment.app.FragmentActivity) Host.top()).getSupportFragmentManager().findFragmentByTag("centerFragment")
                instanceof com.pelnenix.bearing.client.eventguide.search.FullTextSearchFragment);
    }

    @Test
    public void multiLevelListsOpenTheNextLevelBookmarkSearchAndPage() throws Exception {
        AttendeeTest.openEvent();
        openFromMore("Tracks");
        List<String> tracks = laidOut();
        // Besides track names, a track row shows its session count, for example "5 sessions".
        assertTrue(tracks.toString(), tracks.containsAll(List.of("Tracks", "Business", "Keynotes", "Networking", "Technology", "5 sessions")));

        tapListRow("Technology");
        List<String> sessions = laidOut();
        assertTrue(sessions.toString(), sessions.containsAll(List.of("Sessions", "Cloud Platform Roadmap", "Room A", "Security Deep Dive")));
        // a section header per day: the roadmap's day (it starts an hour before this hour), then the next
        String roadmapDay = java.time.LocalDateTime.now(java.time.ZoneOffset.UTC).minusHours(1).toLocalDate().toString();
        assertTrue(sessions.indexOf(roadmapDay) < sessions.indexOf("Cloud Platform Roadmap"));

        listRow("Security Deep Dive").findViewById(R.id.cc_event_guide_list_bookmark).performClick();
        // The bookmark is stored locally as a Bookmark keyed by the session's oid; the wait gives
        // it up to 5 s.
        assertTrue(Host.settleUntil(() -> SyncObject.findFirstByCriteria(Bookmark.class, "entity_record_oid = ?", "ACT-SECURITY") != null, 5_000));

        AttendeeTest.searchFor("roadmap");
        List<String> found = laidOut();
        assertTrue(found.toString(), found.contains("Cloud Platform Roadmap"));
        // The search filters the list, so the bookmarked session that doesn't match is gone.
        assertFalse(found.contains("Security Deep Dive"));
        // At most four steps back to the guide, so a wrong screen can't loop forever.
        for (int i = 0; i < 4 && !(Host.top() instanceof EventGuideController); i++) {
            Host.back();
        }

        openFromMore("Who's Here");
        ListView list = Host.top().findViewById(android.R.id.list);
        laidOut();
        // The size of the first page before scrolling.
        int firstPage = list.getAdapter().getCount();
        // Selecting the last row brings the list's end into the layout, which loads the next page.
        list.setSelection(firstPage - 1);
        laidOut();
        Host.settle();
        assertTrue(Host.settleUntil(() -> list.getAdapter().getCount() > firstPage, 5_000));
    }

    @Test
    public void theSponsorsCardsFooterListsEverySponsorByLevelAndOpensOne() throws Exception {
        AttendeeTest.openEvent();
        RecyclerView cards = Host.top().findViewById(R.id.recycler_view);
        // Scrolls through the home cards until the sponsors footer link is laid out.
        for (int i = 0; AppLauncher.findByText(cards, "View all sponsors") == null && i < cards.getAdapter().getItemCount(); i++) {
            cards.scrollToPosition(i);
            laidOut();
        }
        EventDownloadTest.tapText("View all sponsors");   // nx://sponsors
        List<String> sponsors = laidOut();
        assertEquals("Sponsors", Host.top().getTitle().toString());
        assertTrue(sponsors.toString(), sponsors.containsAll(List.of("Bluefield Cloud", "Gold", "Harbor Systems", "Silver")));
        // Sponsors are grouped by level, Gold before Silver.
        assertTrue(sponsors.indexOf("Bluefield Cloud") < sponsors.indexOf("Harbor Systems"));
        assertFalse(sponsors.contains("Ridgeline Security"));   // an exhibitor, not a sponsor

        tapListRow("Harbor Systems");
        assertTrue(Host.settleUntil(() -> Host.top() instanceof DetailActivity, 5_000));
        assertTrue(screen().contains("Harbor Systems"));
    }

    @Test
    public void myTravelShowsTheFlightsAndHotelOfTheNewestBooking() throws Exception {
        AttendeeTest.openEvent();
        AttendeeTest.logInAsAda();
        try {
            openFromMore("My Travel");
            laidOut();
            // Collects texts from every row of the travel list, not just the ones that fit on
            // screen.
            List<String> travel = allTexts(Host.top().findViewById(R.id.recycler_list));
            assertTrue(travel.toString(), travel.containsAll(List.of("SK 481", "SK 482", "Partner Hotel", "PH-5521", "Vegetarian meal")));
            // A flight from an older booking is not shown.
            assertFalse(travel.contains("OA 100"));
            // The outbound flight is listed before the return flight.
            assertTrue(travel.indexOf("SK 481") < travel.indexOf("SK 482"));
        } finally {
            AttendeeTest.logOut();
        }
    }
}
