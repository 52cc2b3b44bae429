/*
 * Drives the app's attendee directory and contact features end to end under Robolectric, against a
 * local StandInServer whose request log the tests read. Each test starts with openEvent, which
 * returns to the event directory, deletes any earlier download of the test event and downloads it
 * again, and many then sign in with logInAsAda and sign out in a finally block. The helpers reach
 * views through Host.top(), the current activity, and wait with Host.settle or settleUntil, so
 * each one expects the screen that the previous step left showing. The nested DeviceContacts
 * provider collects the rows that a contacts export inserts so the tests can inspect them
 * afterwards.
 */
package com.pelnenix.bearing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import java.util.ArrayList;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import static org.robolectric.Shadows.shadowOf;
import android.view.View;
import android.view.ViewGroup;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import android.widget.EditText;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.account.LoginPromptFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.detail.DetailActivity;
import com.pelnenix.bearing.client.global.controller.AuthenticationController;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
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

/** The attendee directory and contacts, from the start, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class AttendeeTest {
    /**
     * Text of the row that ends the attendee list whenever attendees are shown; the expected
     * counts below add one for it.
     */
    private static final String HIDDEN_ROW = "Some attendees chose not to be listed.";
    private StandInServer server;

    /** Before the app is made, so the URLs it builds as it starts (core analytics) point at the stand-in server. */
    @BeforeClass
    public static void startServerBeforeTheApp() throws Exception {
        // Called for its side effect only; each test takes its own server reference in
        // startServer.
        StandInServer.start(0);
    }

    @Before
    public void startServer() throws Exception {
        // Passing -Dapp.log=true sends Robolectric's log output to standard output.
        if (Boolean.getBoolean("app.log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        // Broken routes and the attendee routes' state are reset before each test, so failures one
        // test injects do not carry into the next.
        server = StandInServer.start(0);
        server.broken.clear();
        AttendeeRoutes.of(server).reset();
    }

    private static RecyclerView list() {
        // Looked up on each call, because the activity on top changes as tests navigate; this is
        // null on screens without the attendee list.
        return Host.top().findViewById(R.id.attendee_list);
    }

    private static int count() {
        // Counts every adapter item, including the trailing hidden-attendees row.
        return list().getAdapter().getItemCount();
    }

    /** The texts of the attendee list's rows as laid out, after scrolling to the given position. */
    private static List<String> rows(int position) throws InterruptedException {
        RecyclerView list = list();
        list.scrollToPosition(position);
        Host.settle(500);
        // Forces a measure and layout pass at a fixed 1080 by 1900 pixel size, so the rows for the
        // new scroll position are placed before their texts are collected.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1900, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1900);
        return AppLauncher.visibleTexts(list);
    }

    /**
     * From the start: the directory, where an event an earlier test downloaded is deleted first (the app keeps its
     * databases for the whole run), then a fresh download of Cloud Summit and its guide.
     */
    static void openEvent() throws InterruptedException {
        Host.launch(EventDirectoryController.class);
        // Waits only if the event card is not on screen yet, for up to 10 seconds.
        if (AppLauncher.findByText(Host.top().getWindow().getDecorView(), "Cloud Summit") == null) {   // the list may still load
            Host.settleUntil(() -> AppLauncher.findByText(Host.top().getWindow().getDecorView(), "Cloud Summit") != null, 10_000);
        }
        View card = AppLauncher.findByText(Host.top().getWindow().getDecorView(), "Cloud Summit");
        // Climbs from the matched text view to the card, which is the direct child of the
        // RecyclerView, so that card's own buttons are the ones found.
        while (!(card.getParent() instanceof RecyclerView)) {
            card = (View) card.getParent();
        }
        View open = card.findViewById(R.id.event_action_open);
        // A visible open action marks an event that is already downloaded. It is deleted and the
        // confirmation is accepted, so the tap below starts a fresh download.
        if (open != null && open.getVisibility() == View.VISIBLE) {
            card.findViewById(R.id.action_delete).performClick();
            Host.settle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Host.settle(3000);
        }
        EventDownloadTest.tapText("Cloud Summit");
        // A full download with its guide gets up to 60 seconds.
        assertTrue(Host.settleUntil(() -> Host.top() instanceof EventGuideController, 60_000));
    }

    /** From the guide's home: the Attendees button, until the list shows rows or a message. */
    private static void tapAttendees() throws InterruptedException {
        EventDownloadTest.tapText("Attendees");
        // The wait ends when rows appear or the empty view is shown. Its result is not asserted,
        // so the test's own count and text checks report any failure.
        Host.settleUntil(() -> list() != null && list().getAdapter() != null
                && (count() > 0 || Host.top().findViewById(android.R.id.empty).getVisibility() == View.VISIBLE), 15_000);
    }

    /**
     * Depth-first and pre-order: the view itself is checked first, then each child subtree in
     * order. Returns the first match, or null if no view of the type exists.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Opens the toolbar's search and submits the text, as the user does. */
    static void searchFor(String text) throws InterruptedException {
        Host.top().findViewById(R.id.action_search).performClick();
        Host.settle(300);
        // Submitting through setQuery with true runs the SearchView's submit path, the same one
        // the keyboard's search key takes.
        find(Host.top().getWindow().getDecorView(), SearchView.class).setQuery(text, true);
        Host.settle();
    }

    private static void search(String text) throws InterruptedException {
        searchFor(text);
        // Waits through the attendee list's count, so it only works on the attendee screen.
        Host.settleUntil(() -> count() > 0 || Host.top().findViewById(android.R.id.empty).getVisibility() == View.VISIBLE, 10_000);
    }

    /** Logs in as Ada from the login prompt the guide shows, on the app's login page. */
    static void logInAsAda() throws InterruptedException {
        EventGuideController guide = (EventGuideController) Host.top();
        // Expects the guide to be showing the login prompt under its tag already; the prompt's
        // login action opens the login page.
        DialogFragment prompt = (DialogFragment) guide.getSupportFragmentManager().findFragmentByTag(LoginPromptFragment.TAG);
        AppLauncher.findByText(prompt.getDialog().getWindow().getDecorView(), guide.getString(R.string.universal_login_action)).performClick();
        Host.settle();
        AuthenticationController page = (AuthenticationController) Host.top();
        ((EditText) page.findViewById(R.id.login_email)).setText("ada.attendee@example.com");
        ((EditText) page.findViewById(R.id.login_password)).setText("attendee-pass");
        page.findViewById(R.id.login_button).performClick();
        // Passes only once the same guide instance is back on top and a session exists. The extra
        // 2 seconds lets work that follows the login run.
        assertTrue(Host.settleUntil(() -> Host.top() == guide && AuthenticationHelper.isAuthenticated(), 15_000));
        Host.settle(2000);
    }

    /** Back to the guide and log out there, so later tests start signed out. */
    static void logOut() throws InterruptedException {
        // Backs out of detail and list screens until the guide is on top, because logOut is called
        // on the guide.
        while (!(Host.top() instanceof EventGuideController) && Host.top() != null) {
            Host.back();
        }
        ((EventGuideController) Host.top()).logOut();
        Host.settle();
    }

    /** The row of a list (a direct child of its RecyclerView) that shows the text. */
    static View row(String text) {
        View view = AppLauncher.findByText(Host.top().getWindow().getDecorView(), text);
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static void openMyContacts() throws InterruptedException {
        EventDownloadTest.tapText("More");
        EventDownloadTest.tapText("My Contacts");
        Host.settle();
    }

    @Test
    public void theListPagesTheVisibleAttendeesInSectionsAndARowOpensTheProfile() throws Exception {
        openEvent();
        tapAttendees();
        // the package's attendees (not the hidden one), the one who joined since (attendee sync), the crowd, the hidden-attendees row
        String sync = "GET /v3_sync_attendees?since=" + java.time.LocalDate.now(java.time.ZoneOffset.UTC).minusDays(1) + "%2000%3A00%3A00.000";
        assertTrue(server.log.toString(), Host.settleUntil(() -> server.log.contains(sync), 20_000));   // the attendee sync runs beside the list
        // Waits and then asserts separately, so a failure reports the actual count. 526 attendee
        // rows plus the hidden-attendees row.
        Host.settleUntil(() -> count() == 526 + 1, 10_000);
        assertEquals(526 + 1, count());
        List<String> first = rows(0);
        // Each entry contributes a section letter, an initials badge, the name, job title and
        // company, and the next section follows.
        assertEquals(List.of("A", "AA", "Ada Attendee", "Product Manager", "Example Corp", "B", "TB", "Tom Becker"), first.subList(0, 8));
        assertTrue(first.containsAll(List.of("Jordan Blake", "Noah Fischer", "Priya Nair", "Sofia Russo", "V", "Guest Visitor 001")));
        // The attendee who is hidden in the package must not be listed.
        assertFalse(first.contains("Casey Morgan"));
        List<String> last = rows(count() - 1);
        // The last attendee's texts are followed by the hidden-attendees row.
        assertEquals(List.of("Guest Visitor 520", "Visitor", "Day Pass", HIDDEN_ROW), last.subList(last.size() - 4, last.size()));

        // Scrolls back to the top so the profile row is laid out before it is tapped by its text.
        rows(0);
        EventDownloadTest.tapText("Jordan Blake");
        assertTrue(Host.top() instanceof DetailActivity);
        assertTrue(EventDownloadTest.screen().contains("Jordan Blake"));
    }

    @Test
    public void searchFindsAttendeesCapsLongResultsAndSaysWhenNothingMatches() throws Exception {
        openEvent();
        tapAttendees();

        search("nair");
        // A single match shows its section, badge, name, title and company, and the
        // hidden-attendees row still follows.
        assertEquals(List.of("N", "PN", "Priya Nair", "Data Engineer", "Harbor Systems", HIDDEN_ROW), rows(0));

        search("Guest");
        // Results are capped at 500 rows plus the trailing row, and a notice asks the user to
        // refine the search.
        assertEquals(500 + 1, count());
        assertTrue(EventDownloadTest.screen().contains("Too many results. Refine your search to see more attendees."));
        List<String> end = rows(count() - 1);
        assertEquals(List.of("Guest Visitor 500", "Visitor", "Day Pass", HIDDEN_ROW), end.subList(end.size() - 4, end.size()));

        search("Morgan");   // the hidden attendee is not found either
        // Zero means not even the trailing row is shown when nothing matches.
        assertEquals(0, count());
        assertTrue(EventDownloadTest.screen().contains("No attendees match your search."));
    }

    @Test
    public void inSearchOnlyModeTheListWaitsForASearch() throws Exception {
        openEvent();
        // The setting is written after the event is opened and before the list opens, so the list
        // starts empty and waits for a query.
        EventSetting.saveSettingValueForName("search_only", "attendee_list_display_mode");
        tapAttendees();
        assertEquals(0, count());
        assertTrue(EventDownloadTest.screen().containsAll(List.of("Search to find other attendees.", "Search by name or company")));

        search("becker");
        // One match plus the trailing row.
        assertEquals(1 + 1, count());
        assertTrue(rows(0).contains("Tom Becker"));
    }

    @Test
    public void withThePrivacyFlagASignedOutUserIsAskedToLogIn() throws Exception {
        // Keeps the previous features value so that the finally block can restore it; a null value
        // is restored as an empty string.
        String features = AppSetting.settingValueForName("features");
        // Turns on the client-side privacy flag, which hides the list from users who are signed
        // out.
        AppSetting.saveSettingValueForName("{\"attendee_directory_privacy_client\":true}", "features");
        try {
            openEvent();
            tapAttendees();
            assertEquals(0, count());
            assertTrue(EventDownloadTest.screen().containsAll(List.of("Log in to see attendees", "The attendee list is only available to registered attendees.")));

            // The empty state's action button leads to the login page.
            Host.top().findViewById(R.id.empty_list_action_button).performClick();
            Host.settle();
            assertTrue(Host.top() instanceof AuthenticationController);
        } finally {
            AppSetting.saveSettingValueForName(features == null ? "" : features, "features");
        }
    }

    @Test
    public void pullToRefreshFetchesTheAttendeesAFailedSyncLeftOut() throws Exception {
        // The attendee sync route fails, so attendees who joined after the package are missing and
        // a still-downloading notice is shown.
        server.broken.add("v3_sync_attendees");
        openEvent();
        tapAttendees();
        assertFalse(rows(0).contains("Noah Fischer"));
        assertTrue(EventDownloadTest.screen().contains("Attendees are still being downloaded."));

        server.broken.clear();
        SwipeRefreshLayout refresh = Host.top().findViewById(R.id.swipe_refresh_container);
        // Reads the private mListener field of SwipeRefreshLayout and calls onRefresh directly.
        // This depends on that field's name in the androidx library.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();   // the pull gesture's end
        // 527 is the full 526 attendees plus the trailing row, which shows that the refresh ran
        // the sync that failed before.
        Host.settleUntil(() -> count() == 527, 10_000);
        assertTrue(rows(0).contains("Noah Fischer"));
        assertFalse(EventDownloadTest.screen().contains("Attendees are still being downloaded."));
    }

    @Test
    public void pendingRequestsAreAcceptedOrIgnoredAndMyContactsShowsTheAcceptedOnes() throws Exception {
        openEvent();
        logInAsAda();
        try {
            openMyContacts();
            Host.settleUntil(() -> EventDownloadTest.screen().contains("Sofia Russo"), 10_000);
            List<String> screen = EventDownloadTest.screen();
            // The header shows the number of pending requests. An accepted contact is listed with
            // title and company, and a pending one is not listed yet.
            assertTrue(screen.toString(), screen.containsAll(List.of("Pending requests (2)", "Sofia Russo", "CTO, Example Corp")));
            assertFalse(screen.contains("Jordan Blake"));

            EventDownloadTest.tapText("Pending requests (2)");
            assertTrue(EventDownloadTest.screen().containsAll(List.of("Jordan Blake", "Priya Nair")));
            AppLauncher.findByText(row("Jordan Blake"), "Accept").performClick();
            // Each answer is sent as a PUT to a URL that ends in the contact's id; the wait
            // watches for that exact log line.
            Host.settleUntil(() -> server.log.contains("PUT /v3_contact_sharing_accept_url/CON-JORDAN"), 5_000);
            AppLauncher.findByText(row("Priya Nair"), "Ignore").performClick();
            Host.settleUntil(() -> server.log.contains("PUT /v3_contact_sharing_ignore_url/CON-PRIYA"), 5_000);
            Host.settle();
            // With both requests answered, the pending list is empty.
            assertTrue(EventDownloadTest.screen().contains("No pending requests"));

            Host.back();
            // Back on My Contacts, the accepted request now shows and the ignored one does not.
            screen = EventDownloadTest.screen();
            assertTrue(screen.toString(), screen.containsAll(List.of("Jordan Blake", "Sofia Russo")));
            assertFalse(screen.contains("Priya Nair"));

            // searchFor is used instead of search, because search waits on the attendee list's
            // count and this screen is My Contacts.
            searchFor("russo");
            screen = EventDownloadTest.screen();
            assertTrue(screen.toString(), screen.contains("Sofia Russo"));
            assertFalse(screen.contains("Jordan Blake"));
        } finally {
            logOut();
        }
    }

    @Test
    public void aContactRequestIsSentFromAProfile() throws Exception {
        openEvent();
        logInAsAda();
        try {
            tapAttendees();
            rows(0);
            EventDownloadTest.tapText("Tom Becker");
            // The contact button opens a confirmation dialog, and accepting it sends a POST for
            // that attendee's contact id.
            Host.top().findViewById(R.id.view_attendee_detail_buttonbar_contact).performClick();
            Host.settle();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(Host.settleUntil(() -> server.log.contains("POST /v3_contact_sharing_share_contact_url/CON-TOM"), 5_000));
        } finally {
            logOut();
        }
    }

    /** The device's contacts provider as far as an export uses it: it keeps the rows inserted. */
    public static class DeviceContacts extends ContentProvider {
        /**
         * Static, so the tests read what the provider instance inserted. insert and the assertions
         * synchronize on the list.
         */
        static final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            synchronized (rows) {
                // Copies the values and adds a uri key recording the table each row went to, so
                // raw-contact rows can be told apart from data rows.
                ContentValues row = new ContentValues(values);
                row.put("uri", uri.toString());
                rows.add(row);
                // The id is the list size after adding, so ids count up from 1 after each clear.
                // For example, a first insert into the raw contacts URI returns that URI with /1
                // appended.
                return ContentUris.withAppendedId(uri, rows.size());
            }
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The remaining operations answer null or 0; only inserts are recorded.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Gives the device one account, opens My Contacts and exports them to it, the account that the dialog offers. */
    private static void exportMyContactsToTheDeviceAccount() throws Exception {
        // Registers the provider under the contacts authority, so the app's inserts reach it.
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        // Clears rows left by earlier tests, since the list is static.
        DeviceContacts.rows.clear();
        // Exactly one device account, so the account dialog offers it as its first item.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("ada@example.com", "com.example.mail"));
        openMyContacts();
        Host.settleUntil(() -> EventDownloadTest.screen().contains("Sofia Russo"), 10_000);
        Host.top().findViewById(R.id.action_export).performClick();
        Host.settle();
        AlertDialog accounts = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicks the first item of the dialog's list, the only account.
        accounts.getListView().performItemClick(accounts.getListView().getChildAt(0), 0, 0);
    }

    @Test
    public void myContactsAreExportedToTheChosenDeviceAccount() throws Exception {
        openEvent();
        logInAsAda();
        try {
            exportMyContactsToTheDeviceAccount();
            // The message counts exported contacts; one accepted contact gives 1.
            Host.settleUntil(() -> EventDownloadTest.screen().contains("1 contacts exported"), 10_000);
            assertTrue(EventDownloadTest.screen().toString(), EventDownloadTest.screen().contains("1 contacts exported"));
            synchronized (DeviceContacts.rows) {
                // One row must carry the chosen account's name, another the contact's family name
                // and another the email address, which shows the raw contact and its data rows
                // were inserted.
                assertTrue(DeviceContacts.rows.stream().anyMatch(r -> "ada@example.com".equals(r.getAsString(ContactsContract.RawContacts.ACCOUNT_NAME))));
                assertTrue(DeviceContacts.rows.stream().anyMatch(r -> "Russo".equals(r.getAsString(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME))));
                assertTrue(DeviceContacts.rows.stream().anyMatch(r -> "sofia.russo@example.com".equals(r.getAsString(ContactsContract.CommonDataKinds.Email.ADDRESS))));
            }
        } finally {
            logOut();
        }
    }

    /** A rotation while the export runs exports the contacts once, and the recreated screen shows it done. */
    @Test
    public void aRotationDuringTheExportExportsTheContactsOnce() throws Exception {
        openEvent();
        logInAsAda();
        try {
            exportMyContactsToTheDeviceAccount();
            // recreate rebuilds the activity as a rotation does, without waiting for the export to
            // finish.
            Host.top().recreate();   // the rotation comes right after the export starts, before its result is in
            Host.settleUntil(() -> EventDownloadTest.screen().contains("1 contacts exported"), 10_000);
            Host.settle();
            assertTrue(EventDownloadTest.screen().toString(), EventDownloadTest.screen().contains("1 contacts exported"));
            synchronized (DeviceContacts.rows) {
                // Exactly one raw-contact row for the account; a second one would mean the export
                // ran again after the activity was rebuilt.
                assertEquals(1, DeviceContacts.rows.stream().filter(r -> r.getAsString("uri").equals(ContactsContract.RawContacts.CONTENT_URI.toString())
                        && "ada@example.com".equals(r.getAsString(ContactsContract.RawContacts.ACCOUNT_NAME))).count());
            }
        } finally {
            logOut();
        }
    }

    @Test
    public void myContactsAsksASignedOutUserToLogIn() throws Exception {
        openEvent();
        openMyContacts();
        // Signed out, My Contacts shows a login-required dialog instead of the list.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(AppLauncher.visibleTexts(dialog.getWindow().getDecorView()).contains("Login required"));
        AppLauncher.findByText(dialog.getWindow().getDecorView(), "Log in").performClick();
        Host.settle();
        AuthenticationController page = (AuthenticationController) Host.top();
        ((EditText) page.findViewById(R.id.login_email)).setText("ada.attendee@example.com");
        ((EditText) page.findViewById(R.id.login_password)).setText("attendee-pass");
        page.findViewById(R.id.login_button).performClick();
        // After the login, the app lands on My Contacts showing the accepted contact.
        assertTrue(Host.settleUntil(() -> EventDownloadTest.screen().containsAll(List.of("My Contacts", "Sofia Russo")), 15_000));
        logOut();
    }

    @Test
    public void aLogOutEmptiesTheListAndTheNextSyncFetchesItWhole() throws Exception {
        openEvent();
        logInAsAda();
        logOut();
        // Backs out past the guide to the event directory, so the event is opened again.
        while (!(Host.top() instanceof EventDirectoryController)) {
            Host.back();
        }
        EventDownloadTest.tapText("Cloud Summit");
        assertTrue(Host.settleUntil(() -> Host.top() instanceof EventGuideController, 30_000));
        tapAttendees();
        // Matches a whole log line with no since parameter, unlike the first test's sync request:
        // after the logout, the sync fetches the full list.
        assertTrue(Host.settleUntil(() -> server.log.contains("GET /v3_sync_attendees"), 20_000));
        assertTrue(Host.settleUntil(() -> count() == 526 + 1, 30_000));
    }

    @Test
    public void attendeeOptionsChangeTheSortAndTheNameOrder() throws Exception {
        openEvent();
        logInAsAda();
        try {
            tapAttendees();
            // Clicks the options menu item through the activity's shadow.
            shadowOf(Host.top()).clickMenuItem(R.id.action_attendee_options);
            Host.settle();
            AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
            options.findViewById(R.id.attendee_options_sort_company).performClick();
            options.findViewById(R.id.attendee_options_display_last_first).performClick();
            options.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Host.settle(2000);
            List<String> first = rows(0);
            // Sorted by company, each company heads its own section and names are shown as last
            // name, first name.
            assertEquals(first.toString(), List.of("Bluefield Cloud", "JB", "Blake, Jordan", "Account Executive", "Bluefield Cloud", "Day Pass", "GV", "Visitor 001, Guest"), first.subList(0, 8));
        } finally {
            logOut();
        }
    }

    /** What Ada's browser does on the event's web pages: logs in and hides her from the attendee list. */
    private void hideAdaOnTheWeb() throws Exception {
        // Calls the server directly with the JDK HTTP client, outside the app, as a browser would.
        HttpClient http = HttpClient.newHttpClient();
        String login = http.send(HttpRequest.newBuilder(URI.create(server.baseUrl() + "/auth_login"))
                        .POST(HttpRequest.BodyPublishers.ofString("{\"email\":\"ada.attendee@example.com\",\"password\":\"attendee-pass\"}"))
                        .header("Content-Type", "application/json").build(), HttpResponse.BodyHandlers.ofString()).body();
        // The login response's access_token is sent in the Access-Token header of the next
        // request.
        String token = com.google.gson.JsonParser.parseString(login).getAsJsonObject().get("access_token").getAsString();
        HttpResponse<String> hidden = http.send(HttpRequest.newBuilder(URI.create(server.baseUrl() + "/v3_attendee_visibility"))
                .method("PATCH", HttpRequest.BodyPublishers.ofString("{\"profile\":{\"visible\":false}}"))
                .header("Content-Type", "application/json").header("Access-Token", token).build(), HttpResponse.BodyHandlers.ofString());
        // The visibility change must succeed before the app is opened.
        assertEquals(200, hidden.statusCode());
    }

    @Test
    public void aHiddenUserIsPromptedAndMakeMeVisiblePutsThemOnTheList() throws Exception {
        hideAdaOnTheWeb();
        openEvent();
        logInAsAda();
        try {
            tapAttendees();
            List<String> screen = EventDownloadTest.screen();
            // A signed-in hidden user sees a notice with a button that makes them visible again.
            assertTrue(screen.toString(), screen.containsAll(List.of("Other attendees cannot see you on the attendee list.", "Make me visible")));
            assertFalse(rows(0).contains("Ada Attendee"));

            EventDownloadTest.tapText("Make me visible");
            // Counts both PATCH requests, the web one and the app's, since contains could not tell
            // them apart.
            assertTrue(Host.settleUntil(() -> server.log.stream().filter(r -> r.equals("PATCH /v3_attendee_visibility")).count() == 2, 5_000));
            // 527 again, now that the user is back on the list.
            Host.settleUntil(() -> count() == 527, 5_000);
            assertTrue(rows(0).contains("Ada Attendee"));
            assertFalse(EventDownloadTest.screen().contains("Other attendees cannot see you on the attendee list."));
        } finally {
            logOut();
        }
    }
}
