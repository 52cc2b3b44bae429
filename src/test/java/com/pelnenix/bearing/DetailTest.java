package com.pelnenix.bearing;

import static com.pelnenix.bearing.AppLauncher.findByText;
import static com.pelnenix.bearing.AppLauncher.visibleTexts;
import static com.pelnenix.bearing.EventDownloadTest.openEvent;
import static com.pelnenix.bearing.EventDownloadTest.screen;
import static com.pelnenix.bearing.EventDownloadTest.tapText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pelnenix.bearing.client.DebugApplicationSettings;
import com.pelnenix.bearing.client.eventguide.detail.DetailActivity;
import com.pelnenix.bearing.client.eventguide.gallery.GalleryDispatchActivity;
import com.pelnenix.bearing.client.eventguide.grouprestriction.RestrictedContentFragment;
import com.pelnenix.bearing.client.eventguide.mynotes.view.fragment.EditNotesFragment;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleActivity;
import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.client.model.Reminder;
import com.pelnenix.bearing.client.navigation.access.NavigationHelper;
import com.pelnenix.bearing.client.socialsharing.views.SocialPostActivity;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.bearing.widget.GuideActivity;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import stubserver.DetailRoutes;
import stubserver.StandInServer;

/** Detail screens, from the opened event's guide, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class DetailTest {
    /**
     * Set again for every test in start(); requested(), the broken-route set and
     * DetailRoutes.received all read through it.
     */
    private StandInServer server;

    /** Before the app is made, so the URLs it builds as it starts (core analytics) point at the stand-in server. */
    @BeforeClass
    public static void startServerBeforeTheApp() throws Exception {
        // The returned server is not kept; each test takes the one it reads from start().
        StandInServer.start(0);
    }

    @Before
    public void start() throws Exception {
        // Boolean.getBoolean is true only when the system property app.log is the string "true" in
        // any case, so running with -Dapp.log=true sends the app's Log output to stdout.
        if (Boolean.getBoolean("app.log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        server = StandInServer.start(0);
    }

    /** Follows an nx:// link the way the app does (the link of a launch item, a search result, a map pin). */
    private static void open(String nxUrl) throws InterruptedException {
        // The top activity is the one that resolves the link, as a tap inside the app would; the
        // settle lets the screen it opens come up before the caller looks at Host.top().
        NavigationHelper.navigateToUrl(Host.top(), nxUrl);
        Host.settle();
    }

    /** The guide's "Log in" action, answered on the login page as the seed attendee. */
    private static void signIn() throws InterruptedException {
        ((GuideActivity) Host.top()).logIn();
        // After this settle the top activity is the login page, so the field lookups below run
        // against it and not against the guide.
        Host.settle();
        ((EditText) Host.top().findViewById(R.id.login_email)).setText("ada.attendee@example.com");
        ((EditText) Host.top().findViewById(R.id.login_password)).setText("attendee-pass");
        Host.top().findViewById(R.id.login_button).performClick();
        // A longer settle than the others, giving the sign-in request and the screen change after
        // it time to finish before the test reads anything.
        Host.settle(2000);
    }

    /** Taps the first view showing text on the top screen, scrolling its lists to find it. */
    private static void tapScrolling(String text) throws InterruptedException {
        // RecyclerView binds only the rows near its viewport, so a text further down has no view
        // until its list is scrolled to it.
        View root = Host.top().getWindow().getDecorView();
        // The whole window is searched first; the lists are scrolled only when the text is not
        // already showing.
        View view = findByText(root, text);
        List<RecyclerView> lists = new ArrayList<>();
        collectLists(root, lists);
        // Lists are tried in the depth-first order collectLists found them, and each is scrolled
        // one position at a time with the whole window searched again after every step; a list
        // with no adapter is skipped.
        for (int l = 0; view == null && l < lists.size(); l++) {
            RecyclerView list = lists.get(l);
            for (int i = 0; view == null && list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
                list.scrollToPosition(i);
                Host.settle(50);
                view = findByText(root, text);
            }
        }
        // Fails with the texts of the current screen when no list held the text.
        assertNotNull("no " + text + " in " + screen(), view);
        view.performClick();
        Host.settle();
    }

    /**
     * Walks the tree in preorder, so an outer list comes before any list nested in its rows.
     */
    private static void collectLists(View view, List<RecyclerView> lists) {
        if (view instanceof RecyclerView) {
            lists.add((RecyclerView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectLists(((ViewGroup) view).getChildAt(i), lists);
            }
        }
    }

    /**
     * Null when the top activity has no detail list, and the helpers below then fail with a
     * NullPointerException.
     */
    private static RecyclerView list() {
        return Host.top().findViewById(R.id.view_detail_main_recyclerview);
    }

    /** Every text of the detail list, top to bottom, scrolling through it. */
    private static List<String> detailTexts() throws InterruptedException {
        // The LinkedHashSet keeps the order in which texts first appear and drops repeats, so a
        // text that stays visible over several scroll steps, or shows in two rows, is listed once
        // at its first position.
        Set<String> texts = new LinkedHashSet<>();
        RecyclerView list = list();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            Host.settle(50);
            texts.addAll(visibleTexts(list));
        }
        // Scrolling back to the top leaves the list as it was first shown, so lookups made later
        // without scrolling (the rating bar) find the top rows bound.
        list.scrollToPosition(0);
        Host.settle(50);
        return new ArrayList<>(texts);
    }

    /** Scrolls the detail list to the row showing text; its clickable view. */
    private static View inList(String text) throws InterruptedException {
        // Scrolls from the first position down and returns the first matching view, leaving the
        // list scrolled there so the caller can click it while it is bound.
        RecyclerView list = list();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            Host.settle(50);
            View view = findByText(list, text);
            if (view != null) {
                return view;
            }
        }
        // Lists every text of the detail in the failure message, which also scrolls the list back
        // to the top.
        throw new AssertionError("no " + text + " in " + detailTexts());
    }

    private static void tapInList(String text) throws InterruptedException {
        inList(text).performClick();
        Host.settle();
    }

    /**
     * The latest dialog Robolectric saw created, even after it was dismissed; the tests dismiss
     * dialogs before the next one appears.
     */
    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static List<String> dialogTexts() {
        return visibleTexts(dialog().getWindow().getDecorView());
    }

    private static void tapInDialog(String text) throws InterruptedException {
        // Unlike clickInDialog, the settle lets the app act on the tap before the test goes on.
        clickInDialog(text);
        Host.settle();
    }

    /** Taps the button or list item of the dialog showing text (without letting the app run on). */
    private static void clickInDialog(String text) {
        View root = dialog().getWindow().getDecorView();
        // Rows of an AlertDialog's item list answer performItemClick and not a click on their
        // text, so items are searched before buttons and other views.
        ListView items = dialog() instanceof AlertDialog ? ((AlertDialog) dialog()).getListView() : null;
        if (items != null) {
            // Only rows that are laid out as children of the ListView are checked.
            for (int i = 0; i < items.getChildCount(); i++) {
                if (visibleTexts(items.getChildAt(i)).contains(text)) {
                    // The position is passed as the row id as well.
                    items.performItemClick(items.getChildAt(i), i, i);
                    return;
                }
            }
        }
        View view = findByText(root, text);
        assertNotNull("no " + text + " in " + visibleTexts(root), view);
        view.performClick();
    }

    /** What the top activity just asked the system to start (an app outside this one), taken before the host sees it. */
    private static Intent startedOutside() {
        org.robolectric.shadows.ShadowActivity shadow = shadowOf(Host.top());
        // Null when nothing was started since the last call, which fails the test with "nothing
        // started".
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertNotNull("nothing started", started);
        // Also takes the same start from the plain started-activity queue, so a later check does
        // not find this intent again.
        shadow.getNextStartedActivity();
        return started.intent;
    }

    /** Apps on the device that handle these intents (a dialer, a maps app, a mail app). */
    private static void deviceApps() {
        // Without a matching activity the app's lookups for a dialer, maps or mail handler would
        // find none.
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        String[][] handlers = {{Intent.ACTION_DIAL, "tel"}, {Intent.ACTION_VIEW, "geo"}, {Intent.ACTION_SENDTO, "mailto"}};
        for (String[] handler : handlers) {
            // The component name is built from the scheme, giving one activity per handler.
            ComponentName app = new ComponentName("com.example." + handler[1], "com.example." + handler[1] + ".Main");
            // addIntentFilterForActivity needs its activity registered with the package manager
            // first.
            packages.addActivityIfNotPresent(app);
            IntentFilter filter = new IntentFilter(handler[0]);
            // Implicit intents passed to startActivity carry CATEGORY_DEFAULT, so a filter without
            // it would not match them.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme(handler[1]);
            try {
                packages.addIntentFilterForActivity(app, filter);
            } catch (Exception e) {
                // The checked exception from the package manager is turned into a test failure.
                throw new AssertionError(e);
            }
        }
    }

    private boolean requested(String request) {
        synchronized (server.log) {
            // Matches by prefix, so a request whose query string or body follows the given text
            // still counts. The scan holds the log's monitor while it streams.
            return server.log.stream().anyMatch(r -> r.startsWith(request));
        }
    }

    private static Fragment detailFragment() {
        // The detail's content sits in the container view, so this tells which fragment the detail
        // activity is showing; it throws if the top activity is not a DetailActivity.
        return ((DetailActivity) Host.top()).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void sessionDetailFromTheGuideShowsItsSectionsAndFollowsItsLinks() throws Exception {
        // Covers a session's sections, its document download, and moving from presenter to session
        // to tag and back.
        openEvent("Cloud Summit");
        tapText("Opening Keynote");    // the guide's "Recent session" card
        assertTrue(Host.top() instanceof DetailActivity);
        List<String> texts = detailTexts();
        assertTrue(texts.toString(), texts.containsAll(List.of("Opening Keynote", "Main Hall", "Keynotes", "Added",
                "Description", "The year ahead for cloud teams.", "Presenters", "Helena Lindqvist", "Surveys", "Keynote Feedback",
                "Related sessions", "Closing Keynote", "Documents", "Slides of the opening keynote.")));

        // The document is downloaded into the event's files and handed to a PDF app
        tapInList("Slides of the opening keynote.");
        // Lets the file download finish before its request and the file on disk are checked.
        Host.settle(1000);
        assertTrue(requested("GET /files/docs/keynote-slides.pdf"));
        // The document is kept under the event's asset path with the same relative path it has on
        // the server.
        File pdf = new File(FileManager.getEventAssetAbsolutePath(), "docs/keynote-slides.pdf");
        // A missing file has length 0, so this checks both that the file exists and that it is not
        // empty.
        assertTrue(pdf.getPath(), pdf.length() > 0);

        // A presenter opens the speaker, whose sessions open their details; a tag filters the schedule by it
        tapInList("Helena Lindqvist");
        // The presenter row opened the speaker's detail, so the texts are read again from the new
        // list.
        texts = detailTexts();
        assertTrue(texts.toString(), texts.containsAll(List.of("Helena Lindqvist", "Chief Technology Officer", "Biography",
                "Sessions", "Opening Keynote", "Cloud Platform Roadmap", "Closing Keynote")));
        tapInList("Cloud Platform Roadmap");
        assertTrue(detailTexts().containsAll(List.of("Room A", "Technology", "Tags", "Beginner")));
        tapInList("Beginner");
        // A tag row leads out of the detail and into the schedule, filtered by that tag.
        assertTrue(Host.top() instanceof ScheduleActivity);
        // The day shown holds one of the two beginner sessions (the workshop falls on the next day late in the evening)
        List<String> filtered = screen();
        // Either beginner session may be the one on the day shown, so the check accepts either,
        // and it requires that a session without the tag is left out.
        assertTrue(filtered.toString(), filtered.contains("Filtered by: Beginner") && !filtered.contains("Opening Keynote")
                && (filtered.contains("Cloud Platform Roadmap") || filtered.contains("Hands-on Workshop: Data Pipelines")));
        // Three steps back close the schedule, the second session's detail and the speaker's
        // detail, returning to the first session.
        Host.back();
        Host.back();
        Host.back();
        assertEquals("Opening Keynote", Host.top().getTitle().toString());
        tapInList("Closing Keynote");
        assertTrue(detailTexts().containsAll(List.of("Closing Keynote", "Luis Romero", "Panelist")));
    }

    @Test
    public void signedInTheSessionShowsAttendeePhotosAndItsBookmarkReachesTheServer() throws Exception {
        openEvent("Cloud Summit");
        signIn();
        tapText("Opening Keynote");
        // Signed in, opening the session asks the server for its gallery as well.
        assertTrue(requested("GET /v3_gallery_url/ACT-KEYNOTE"));
        // The photo grid is looked up from the root view of the row showing "Photos", since that
        // row has just been scrolled into view.
        ViewGroup thumbs = inList("Photos").getRootView().findViewById(R.id.photos_grid_layout);
        assertNotNull(thumbs);

        // More photos than fit: "Show all" opens the gallery grid: the planner's photo, then the attendees'
        tapInList("Show all");
        assertTrue(Host.top() instanceof GalleryDispatchActivity);
        assertTrue(screen().contains("Attendee photos"));
        // The gallery has one planner photo in its first group and six attendee photos in the
        // second.
        assertEquals(1, ((ViewGroup) Host.top().findViewById(R.id.cc_event_guide_detail_photos)).getChildCount());
        ViewGroup userPhotos = Host.top().findViewById(R.id.cc_event_guide_detail_photos_user);
        assertEquals(6, userPhotos.getChildCount());
        // Tapping an attendee photo opens a dialog that shows its caption.
        userPhotos.getChildAt(1).performClick();
        Host.settle();
        assertTrue(dialogTexts().toString(), dialogTexts().contains("The opening slide"));
        dialog().dismiss();
        // Returns from the gallery to the session detail for the bookmark steps.
        Host.back();

        tapInList("Bookmark");
        Host.settle(1000);
        // The button's text changes to show the bookmarked state once the settle has let the sync
        // run.
        assertTrue(detailTexts().contains("Bookmarked"));
        assertTrue(Bookmark.isBookmark("activities", "ACT-KEYNOTE"));
        // The bookmark is kept locally and posted to the server, which got exactly one with the
        // entity's oid, its type and the signed-in attendee's ident.
        JsonArray bookmarks = DetailRoutes.received(server, "bookmarks").getAsJsonArray();
        assertEquals(1, bookmarks.size());
        JsonObject bookmark = bookmarks.get(0).getAsJsonObject();
        assertEquals("ACT-KEYNOTE", bookmark.get("entity_oid").getAsString());
        assertEquals("Activity", bookmark.get("entity_type").getAsString());
        assertEquals("ada-attendee", bookmark.get("ident").getAsString());

        tapInList("Bookmarked");
        Host.settle(1000);
        assertTrue(detailTexts().contains("Bookmark"));
        assertFalse(Bookmark.isBookmark("activities", "ACT-KEYNOTE"));
        // Removing the bookmark clears it locally and sends a DELETE to the server.
        assertTrue(requested("DELETE /v3_bookmark_url"));
    }

    @Test
    public void theMainSectionChangesTheScheduleSetsARemindersAndOpensTheNote() throws Exception {
        openEvent("Cloud Summit");
        signIn();
        tapText("Building Resilient Services");    // the guide's "Up next" card
        // The session is already in the signed-in attendee's schedule when the detail opens.
        assertTrue(detailTexts().contains("Added"));

        // With session capacity (on in the app's settings) the registration service changes the schedule; a session
        // without a seat limit leaves and joins it at once
        tapInList("Added");
        Host.settle(1000);
        assertTrue(detailTexts().contains("Add"));
        // With session capacity on, leaving goes through the registration service, with the
        // activity's oid in the query.
        assertTrue(requested("DELETE /v3_session_registration_url?activity_oid=ACT-RESILIENT"));
        tapInList("Add");
        Host.settle(1000);
        assertTrue(detailTexts().contains("Added"));

        // Without it (the development build's Feature flags override) the schedule item changes itself and is synced
        DebugApplicationSettings.setOverrideFlags(true);
        DebugApplicationSettings.overrideFeatureFlag("session_capacity", false);
        tapInList("Added");
        Host.settle(1000);
        DebugApplicationSettings.setOverrideFlags(false);
        assertTrue(detailTexts().contains("Add"));
        // With the flag overridden off, the schedule item itself is deleted on the server instead
        // of the registration.
        assertTrue(requested("DELETE /v3_my_schedule_delete_item_url/SI-R"));
        tapInList("Add");
        Host.settle(1000);

        // A reminder 15 minutes before the start is kept and set as an alarm
        tapInList("Reminder");
        assertTrue(dialogTexts().containsAll(List.of("No reminder", "15 minutes before", "1 hour before")));
        tapInDialog("15 minutes before");
        Reminder reminder = Reminder.reminderForOid("ACT-RESILIENT");
        assertNotNull(reminder);
        // 15 × 60,000 ms = 900,000 ms, the gap between the session's start and the reminder's fire
        // time.
        assertEquals(15 * 60_000L, reminder.getStartDatetime().getTime() - reminder.getFireDate().getTime());
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        long fire = reminder.getFireDate().getTime();
        // The reminder is set as an alarm whose trigger time equals the reminder's fire date.
        assertTrue(shadowOf(alarms).getScheduledAlarms().stream().anyMatch(alarm -> alarm.getTriggerAtMs() == fire));

        tapInList("Note");
        assertTrue(Host.top() instanceof DetailActivity);
        // The note opens in a DetailActivity too, with the edit-notes fragment in its container
        // and the note title in the action bar.
        assertTrue(detailFragment() instanceof EditNotesFragment);
        assertEquals(Host.top().getString(R.string.detail_page_action_bar_note), Host.top().getTitle().toString());
        Host.back();

        // A limited session is reserved through the registration service
        open("nx://detail?tableName=activities&oid=ACT-WORKSHOP");
        List<String> texts = detailTexts();
        assertTrue(texts.toString(), texts.containsAll(List.of("Sub-sessions", "Part 1: Ingestion", "Add")));
        tapInList("Add");
        Host.settle(1000);
        // Reserving the seat is a POST to the registration service, after which the button shows
        // the added state.
        assertTrue(requested("POST /v3_session_registration_url"));
        assertTrue(detailTexts().contains("Added"));
    }

    @Test
    public void speakerLocationExhibitorAndPageShowTheirMainSectionsAndRelatedRows() throws Exception {
        openEvent("Cloud Summit");
        // The featured speakers card can sit below the fold of the guide, so tapScrolling scrolls
        // the guide's lists to reach it.
        tapScrolling("Raj Patel");    // the guide's "Featured speakers" card
        List<String> texts = detailTexts();
        assertTrue(texts.toString(), texts.containsAll(List.of("Raj Patel", "Principal Engineer", "Harbor Systems", "Note",
                "Bookmark", "Biography", "Sessions", "Cloud Platform Roadmap", "Hands-on Workshop: Data Pipelines")));

        // A venue on the city map shows its place; a room of the floor plan (no coordinates) its sessions
        open("nx://detail?tableName=locations&oid=LOC-VENUE");
        assertTrue(detailTexts().containsAll(List.of("Conference Center", "About this location", "The event venue.")));
        // A venue with coordinates shows a map view in its detail.
        assertNotNull(Host.top().findViewById(R.id.map));
        // A room without coordinates shows the sessions held in it instead.
        open("nx://detail?tableName=locations&oid=LOC-ROOMB");
        texts = detailTexts();
        assertTrue(texts.toString(), texts.containsAll(List.of("Room B", "Sessions here", "Building Resilient Services",
                "Security Deep Dive")));

        // An exhibitor with its booth and embedded video
        open("nx://detail?tableName=organizations&oid=ORG-BLUEFIELD");
        texts = detailTexts();
        assertTrue(texts.toString(), texts.containsAll(List.of("Bluefield Cloud", "Expo Hall", "About")));
        WebView video = Host.top().findViewById(R.id.detail_main_video_webview);
        // The embedded video is loaded into the detail's WebView, and the shadow records the URL
        // it last loaded.
        assertEquals("https://video.example.com/embed/bluefield", shadowOf(video).getLastLoadedUrl());

        // A page from the More list: its rich text
        Host.back();
        Host.back();
        Host.back();
        Host.back();
        tapText("More");
        tapScrolling("Venue Info");
        assertTrue(Host.top() instanceof DetailActivity);
        texts = detailTexts();
        assertTrue(texts.toString(), texts.contains("Venue and Wi-Fi"));
        // The rich text may be split into several views, so the texts are joined before looking
        // for the word.
        assertTrue(texts.toString(), String.join(" ", texts).contains("EventGuest"));
    }

    @Test
    public void attendeeProfileShowsContactDetailsAndItsActionsReachTheirScreens() throws Exception {
        // The handlers have to exist before the profile's actions are tapped, so they are
        // registered first.
        deviceApps();
        openEvent("Cloud Summit");
        signIn();
        open("nx://detail?tableName=attendees&oid=ATT-JORDAN");
        List<String> texts = detailTexts();
        assertTrue(texts.toString(), texts.containsAll(List.of("Jordan Blake", "Account Executive", "Bluefield Cloud",
                "LinkedIn", "Twitter", "Interests", "Partnerships, cloud sales", "Contact information",
                "jordan.blake@example.com", "+1 617 555 0101")));

        // Clicking without a settle lets startedOutside take the intent the click produced before
        // the app moves on.
        inList("jordan.blake@example.com").performClick();
        Intent mail = startedOutside();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The address is passed as the first element of the EXTRA_EMAIL array of a SENDTO intent.
        assertEquals("jordan.blake@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        inList("+1 617 555 0101").performClick();
        // The phone number goes into the tel URI exactly as shown, spaces included.
        assertEquals("tel:+1 617 555 0101", startedOutside().getData().toString());
        inList("Boston, MA\nUSA").performClick();
        // The address row, whose text spans two lines, opens a geo URI that searches by the
        // address text.
        assertTrue(startedOutside().getData().toString().startsWith("geo:0,0?q=Boston"));
        Host.settle();

        // An attendee the user has no contact with: share the user's contact with them
        open("nx://detail?tableName=attendees&oid=ATT-TOM");
        // This attendee has no contact with the user, so the profile offers to share one, and a
        // dialog asks to confirm.
        tapInList("Share contact");
        tapInDialog("Share");
        Host.settle(1000);
        assertTrue(requested("POST /v3_contact_sharing_share_contact_url/CON-TOM"));
        texts = detailTexts();
        // Once the share is posted, the offer to share is no longer shown.
        assertFalse(texts.toString(), texts.contains("Share contact"));

        tapInList("Message");
        Host.settle(1000);
        // Message leads out of the detail, to a screen that is not a DetailActivity.
        assertFalse(Host.top() instanceof DetailActivity);
    }

    @Test
    public void sharingADetailOffersTheFeedMailAndOtherApps() throws Exception {
        openEvent("Cloud Summit");
        signIn();
        tapText("Opening Keynote");
        // clickMenuItem returns true only when the activity handled the share action.
        assertTrue(shadowOf(Host.top()).clickMenuItem(R.id.action_share));
        Host.settle();
        assertTrue(dialogTexts().containsAll(List.of("Post to the event feed", "Email", "Share with other apps")));

        // clickInDialog does not settle, so startedOutside reads the chooser before the app moves
        // on.
        clickInDialog("Email");
        Intent chooser = startedOutside();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the mail intent in EXTRA_INTENT; its subject names the event and its
        // body the session.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("Cloud Summit"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Opening Keynote"));
        // Lets the app finish with the start before the next option of the same dialog is tapped.
        Host.settle();

        clickInDialog("Share with other apps");
        Intent send = startedOutside().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The text shared with other apps carries the session's oid.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("ACT-KEYNOTE"));
        Host.settle();

        tapInDialog("Post to the event feed");
        Host.settle(1000);
        assertTrue(Host.top() instanceof SocialPostActivity);
        // Posting to the feed opens the social post screen with the session's oid as the entity.
        assertEquals("ACT-KEYNOTE", Host.top().getIntent().getStringExtra("entity_oid"));
    }

    @Test
    public void liveQAOnASessionPostsTheQuestionAndKeepsItWhenTheServerFails() throws Exception {
        openEvent("Cloud Summit");
        tapText("Cloud Platform Roadmap");    // the guide's "Happening now" card
        // Opening any session asks the server whether Live Q&A is on for it.
        assertTrue(requested("GET /v3_live_qa_state/ACT-ROADMAP"));
        List<String> texts = detailTexts();
        assertTrue(texts.toString(), texts.containsAll(List.of("Live Q&A", "Ask a question")));

        tapInList("Ask a question");
        assertTrue(Host.top() instanceof GuideActivity);
        EditText question = Host.top().findViewById(R.id.liveqa_question_text);
        question.setText("Will the roadmap be shared?");
        // Marking the questions route as broken on the server makes the first submit fail.
        server.broken.add("v3_live_qa_questions");
        Host.top().findViewById(R.id.liveqa_submit_button).performClick();
        Host.settle(1000);
        // After a failed submit the app shows its no-connection dialog and leaves the submit
        // button enabled, with the question still typed in, so the user can try again.
        assertTrue(dialogTexts().contains(Host.top().getString(R.string.live_q_a_question_no_connection_title)));
        assertTrue(Host.top().findViewById(R.id.liveqa_submit_button).isEnabled());
        dialog().dismiss();

        // With the route working again, the same question is sent and the app returns to the
        // session detail.
        server.broken.remove("v3_live_qa_questions");
        Host.top().findViewById(R.id.liveqa_submit_button).performClick();
        Host.settle(1000);
        assertTrue(Host.top() instanceof DetailActivity);
        // The server keeps the received questions grouped by activity oid, each with its text
        // under attributes.body.
        JsonArray asked = DetailRoutes.received(server, "questions").getAsJsonObject().getAsJsonArray("ACT-ROADMAP");
        assertEquals(1, asked.size());
        assertEquals("Will the roadmap be shared?",
                asked.get(0).getAsJsonObject().getAsJsonObject("attributes").get("body").getAsString());

        // A session without Live Q&A shows no such section
        open("nx://detail?tableName=activities&oid=ACT-KEYNOTE");
        // The Live Q&A state is asked for on this session too, but there is no "Ask a question"
        // row.
        assertTrue(requested("GET /v3_live_qa_state/ACT-KEYNOTE"));
        assertFalse(detailTexts().contains("Ask a question"));
    }

    /** What a tap on the bar's star does: the bar takes the rating and tells its listener, from the user. */
    private static void rate(RatingBar bar, int stars) throws InterruptedException {
        // setRating alone does not report the change as coming from the user; the explicit call
        // passes fromUser as true, the way a tap on the bar would.
        bar.setRating(stars);
        bar.getOnRatingBarChangeListener().onRatingChanged(bar, stars, true);
        Host.settle(1000);
    }

    @Test
    public void aRatingGivenOnTheSessionDetailIsSavedAndSynced() throws Exception {
        openEvent("Cloud Summit");
        signIn();
        open("nx://detail?tableName=activities&oid=ACT-KEYNOTE");
        // The rating bar is in the session's main row, which is bound without scrolling right
        // after the detail opens.
        RatingBar bar = list().findViewById(R.id.view_session_detail_main_rating);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // No rating yet for this attendee: zero stars, compared with zero tolerance.
        assertEquals(0, bar.getRating(), 0);
        rate(bar, 4);
        JsonArray ratings = DetailRoutes.received(server, "ratings").getAsJsonArray();
        assertEquals(1, ratings.size());
        JsonObject rating = ratings.get(0).getAsJsonObject();
        assertEquals("ACT-KEYNOTE", rating.get("entity_oid").getAsString());
        assertEquals(4, rating.get("rating").getAsInt());

        // Rating again changes the one rating, here and on the server; the detail opened again shows it
        rate(bar, 2);
        ratings = DetailRoutes.received(server, "ratings").getAsJsonArray();
        assertEquals(1, ratings.size());
        assertEquals(rating.get("oid"), ratings.get(0).getAsJsonObject().get("oid"));
        assertEquals(2, ratings.get(0).getAsJsonObject().get("rating").getAsInt());
        Host.back();
        open("nx://detail?tableName=activities&oid=ACT-KEYNOTE");
        // Reopening the detail reads the stored rating back, so the bar shows 2 stars.
        assertEquals(2, ((RatingBar) list().findViewById(R.id.view_session_detail_main_rating)).getRating(), 0);
    }

    @Test
    public void aRestrictedEntityShowsRestrictedContent() throws Exception {
        openEvent("Cloud Summit");
        // A page limited to a group the user is not in opens as a detail showing the
        // restricted-content fragment, and its title is not shown.
        open("nx://detail?tableName=pages&oid=PAGE-VIP");
        assertTrue(Host.top() instanceof DetailActivity);
        assertTrue(detailFragment() instanceof RestrictedContentFragment);
        assertTrue(screen().contains(Host.top().getString(R.string.restricted_content_message)));
        assertFalse(screen().contains("VIP Lounge"));
    }
}
