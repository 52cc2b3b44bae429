/*
 * Drives the app's messaging screens end to end under Robolectric. Each test opens the event,
 * signs in through the guide's login prompt and opens the inbox from Me, then reads what the
 * screens show by laying out views and collecting their texts. The other users' actions
 * (publishing, blocking, wiping the network's history) are simulated through MessagingRoutes'
 * static calls, and the StandInServer request log shows which messaging calls the app made. Order
 * matters: the server starts before the app exists, start() clears the server's broken set, its
 * log and the routes, and logOut() walks back to a guide or directory and signs out so the next
 * test starts signed out.
 */
package com.pelnenix.bearing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Typeface;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.JsonObject;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.account.LoginPromptFragment;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.eventguide.attendeepicker.view.AttendeePickerActivity;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.messaging.PendingNotificationsCount;
import com.pelnenix.bearing.client.global.controller.AuthenticationController;
import com.pelnenix.bearing.client.util.db.StorageManager;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import stubserver.MessagingRoutes;
import stubserver.StandInServer;

/**
 * Messaging: the inbox, conversations and group messages, signed in as Ada on Cloud Summit. The stand-in
 * server is the app server's messaging calls and the message network the PubNub library talks to (its origin set to
 * the stand-in); MessagingRoutes' static methods act as the other users' apps (Jordan, Priya, Tom).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class MessagingTest {
    /**
     * Signed-in user's oid; storedKeyAndIv also concatenates it into the history row's key.
     */
    private static final String ADA = "USADA";
    private static final String JORDAN = "USJORDAN";
    /**
     * The newest message the tests expect in the JORDAN conversation, so its inbox row is found by
     * this text.
     */
    private static final String JORDANS_LAST = "Great, I saved you a seat in row 3.";
    private static final String EVENT = "EV-SUMMIT";
    private StandInServer server;

    /** Before the app is made, so the URLs it builds as it starts (core analytics) point at the stand-in server. */
    @BeforeClass
    public static void startServerBeforeTheApp() throws Exception {
        // The returned server is not kept here; start() calls start(0) again to get its instance
        // for each test.
        StandInServer.start(0);
    }

    @Before
    public void start() throws Exception {
        // Only when the JVM is run with a system property such as -Dapp.log=true does
        // Robolectric's log go to stdout.
        if (Boolean.getBoolean("app.log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        // a phone's screen is in touch mode: a cleared focus is not handed to the text box again
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // Failures injected by an earlier test, such as the v3_messaging outage, are cleared so
        // they can't leak into this one.
        server = StandInServer.start(0);
        server.broken.clear();
        // Server threads append to the log, so it is cleared under the same lock that requests()
        // copies it under.
        synchronized (server.log) {
            server.log.clear();                                              // the server outlives a test
        }
        // Each test relies on the routes' starting state: two conversations and three unread
        // messages.
        MessagingRoutes.reset();
    }

    /** Back to the guide and log out there, so later tests start signed out. */
    @After
    public void logOut() throws InterruptedException {
        // Cleared first so the logout request can reach the server even if the test broke it.
        server.broken.clear();
        // Pops screens until a guide or directory is on top, or none is left (top() null ends the
        // loop).
        while (Host.top() != null && !(Host.top() instanceof EventGuideController) && !(Host.top() instanceof EventDirectoryController)) {
            Host.back();
        }
        // Logs out only from a guide while signed in; if the loop stopped at the directory nothing
        // more is done.
        if (Host.top() instanceof EventGuideController && AuthenticationHelper.isAuthenticated()) {
            ((EventGuideController) Host.top()).logOut();
            Host.settle();
        }
    }

    // ---- From the start to the messaging screens ------------------------------------------------------------

    /** A fresh download of Cloud Summit (an earlier test's copy is deleted first), then Ada logs in from the guide's prompt. */
    private static void openEventSignedIn() throws InterruptedException {
        // After the download the guide shows a login prompt as a DialogFragment tagged
        // LoginPromptFragment.TAG; if it doesn't show, prompt is null and the test fails with a
        // NullPointerException.
        AttendeeTest.openEvent();
        EventGuideController guide = (EventGuideController) Host.top();
        DialogFragment prompt = (DialogFragment) guide.getSupportFragmentManager().findFragmentByTag(LoginPromptFragment.TAG);
        // The dialog has its own window, so its login button is searched in the dialog's decor
        // view, not the guide's.
        AppLauncher.findByText(prompt.getDialog().getWindow().getDecorView(), guide.getString(R.string.universal_login_action)).performClick();
        Host.settle();
        AuthenticationController page = (AuthenticationController) Host.top();
        ((EditText) page.findViewById(R.id.login_email)).setText("ada.attendee@example.com");
        ((EditText) page.findViewById(R.id.login_password)).setText("attendee-pass");
        page.findViewById(R.id.login_button).performClick();
        // Done only once the same guide instance is back on top and the user is authenticated,
        // within 30 s.
        assertTrue(Host.settleUntil(() -> Host.top() == guide && AuthenticationHelper.isAuthenticated(), 30_000));
        Host.settle(1000);
    }

    /**
     * Null while the top screen has no R.id.recycler_list, which openInbox checks before reading
     * the adapter.
     */
    private static RecyclerView inboxList() {
        return Host.top().findViewById(R.id.recycler_list);
    }

    /** Me, then Messages: the inbox, once it shows its conversations (or n of them). */
    private static void openInbox(int n) throws InterruptedException {
        EventDownloadTest.tapText("Me");
        EventDownloadTest.tapText("Messages");
        // Waits for exactly n conversations; with more or fewer the wait times out and the
        // assertion fails.
        assertTrue(Host.settleUntil(() -> inboxList() != null && inboxList().getAdapter() != null
                && inboxList().getAdapter().getItemCount() == n, 30_000));
    }

    /** The inbox's rows as laid out: for each, its texts. */
    private static List<List<String>> inboxRows() throws InterruptedException {
        // The list is measured and laid out at a fixed 1080×1900 px so it attaches its children;
        // getChildCount counts only attached rows, so rows past that height would be missing.
        Host.settle(300);
        RecyclerView list = inboxList();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1900, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1900);
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(AppLauncher.visibleTexts(list.getChildAt(i)));
        }
        return rows;
    }

    private static View inboxRow(String text) {
        // Climbs from the matching text view to the list's direct child, the whole row; rows must
        // be laid out first (inboxRows), and a text that isn't found gives null and a
        // NullPointerException.
        View view = AppLauncher.findByText(inboxList(), text);
        while (view.getParent() != inboxList()) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static boolean bold(View row) {
        TextView author = row.findViewById(R.id.messaging_author);
        Typeface typeface = author.getTypeface();
        // Bold either through the typeface style bit or through fake bold on the paint; for
        // example BOLD_ITALIC is 3, and 3 & BOLD (1) = 1, so it counts as bold.
        return (typeface != null && (typeface.getStyle() & Typeface.BOLD) != 0) || author.getPaint().isFakeBoldText();
    }

    /** The messages the conversation on top shows, oldest first, each as "text" (sent) or "text <" (received). */
    private static List<String> conversation() {
        ListView list = Host.top().findViewById(android.R.id.list);
        List<String> shown = new ArrayList<>();
        // An empty list rather than an error lets settleUntil poll before the conversation screen
        // is up.
        if (list == null || list.getAdapter() == null) {
            return shown;
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each item is inflated from the adapter with no recycled view, so every message
            // counts, not only the rows on screen.
            View row = list.getAdapter().getView(i, null, list);
            String text = String.valueOf(((TextView) row.findViewById(R.id.message)).getText());
            // Received messages are told apart by the sender-name view, which only their rows
            // have.
            shown.add(row.findViewById(R.id.message_sender_name) != null ? text + " <" : text);
        }
        return shown;
    }

    private static boolean conversationShows(String text) {
        // A prefix match, so "text" matches both the sent form and the received form "text <".
        return conversation().stream().anyMatch(m -> m.startsWith(text));
    }

    private static void send(String text) throws InterruptedException {
        ((EditText) Host.top().findViewById(R.id.message_content)).setText(text);
        Host.top().findViewById(R.id.send_button).performClick();
        Host.settle();
    }

    private static List<String> texts(List<JsonObject> messages) {
        List<String> texts = new ArrayList<>();
        // Takes each message's "text" field; a message without one makes get return null and
        // getAsString throw.
        messages.forEach(m -> texts.add(m.get("text").getAsString()));
        return texts;
    }

    /** The requests that reached the server in this test. */
    private List<String> requests() {
        synchronized (server.log) {
            // A copy is returned so the caller can filter it without holding the lock while the
            // server appends.
            return new ArrayList<>(server.log);
        }
    }

    private String messagingRequests() {
        // Used as an assertion message: the messaging requests, plus the top screen and its texts,
        // to explain a failed wait.
        return requests().stream().filter(r -> r.contains("v3_messaging")).collect(java.util.stream.Collectors.toList())
                + " top " + Host.top() + " " + EventDownloadTest.screen();
    }

    private static Menu toolbarMenu() throws InterruptedException {
        // Menu items can be added after the screen opens; the wait's result is ignored, so after
        // 20 s the menu is returned even if empty.
        Host.settleUntil(() -> ((Toolbar) Host.top().findViewById(R.id.toolbar)).getMenu().size() > 0, 20_000);
        return ((Toolbar) Host.top().findViewById(R.id.toolbar)).getMenu();
    }

    /** The key and IV stored in the event database for Ada's history of a conversation (Base64), or null before it is stored. */
    private static List<String> storedKeyAndIv(String channel) {
        // The history row's key is channel + ADA + EVENT; try-with-resources closes the cursor.
        try (Cursor cursor = StorageManager.getInstance().getDatabaseQueryHelper().cursorForRawQuery(
                "SELECT key_value, iv_value FROM message_history WHERE key_name = ?", channel + ADA + EVENT)) {
            // Both blobs are Base64-encoded so they compare as strings; null when there is no
            // cursor or no row yet.
            return cursor == null || !cursor.moveToFirst() ? null
                    : List.of(Base64.getEncoder().encodeToString(cursor.getBlob(0)), Base64.getEncoder().encodeToString(cursor.getBlob(1)));
        }
    }

    // ---- Jobs -------------------------------------------------------------------------------------------------

    @Test
    public void theInboxShowsEachConversationsLastMessageUnreadUntilOpenedAndANewMessageAtOnce() throws Exception {
        openEventSignedIn();
        openInbox(2);
        // Opening the inbox must have fetched the event's subscriptions.
        assertTrue(requests().contains("GET /v3_messaging/subscriptions?event_oid=" + EVENT));
        List<List<String>> rows = inboxRows();
        // newest conversation first; never read on this device, so what the others wrote counts as unread
        assertTrue(rows.toString(), rows.get(0).containsAll(List.of("Jordan Blake", JORDANS_LAST)));
        assertTrue(rows.toString(), rows.get(1).containsAll(List.of("Priya, Tom", "Count me in.")));
        assertEquals("no empty state over the conversations", View.GONE, Host.top().findViewById(android.R.id.empty).getVisibility());
        // Three unread messages across the two conversations.
        assertEquals(3, PendingNotificationsCount.aggregate());
        assertTrue(bold(inboxRow(JORDANS_LAST)));

        // Jordan writes while the inbox is open: his conversation shows it at once, one more unread
        String channel = MessagingRoutes.channelOf(EVENT, ADA, JORDAN);
        // publishAs returns whether the network accepted the message; it is false for a blocked
        // conversation.
        assertTrue(MessagingRoutes.publishAs(JORDAN, channel, "Are you still coming?"));
        assertTrue(Host.settleUntil(() -> AppLauncher.findByText(inboxList(), "Are you still coming?") != null, 20_000));
        // 3 + 1 new message = 4 unread.
        assertEquals(4, PendingNotificationsCount.aggregate());

        // opening it reads it
        inboxRow("Are you still coming?").performClick();
        assertTrue(Host.settleUntil(() -> conversationShows("Are you still coming?"), 20_000));
        // Opening the conversation drops the count from 4 to 1, so 3 of the 4 unread were in that
        // conversation.
        assertEquals(1, PendingNotificationsCount.aggregate());
        Host.back();
        assertTrue(Host.settleUntil(() -> AppLauncher.findByText(inboxList(), "Are you still coming?") != null, 20_000));
        // Re-laid out after going back, so inboxRow can find the rows again.
        inboxRows();
        assertFalse(bold(inboxRow("Are you still coming?")));
        assertTrue(bold(inboxRow("Count me in.")));
    }

    @Test
    public void aConversationShowsItsHistorySendsToTheOtherUserShowsTheReplyAndSendsNoEmptyMessage() throws Exception {
        openEventSignedIn();
        openInbox(2);
        inboxRows();
        inboxRow(JORDANS_LAST).performClick();
        assertTrue(Host.settleUntil(() -> conversation().size() == 3, 20_000));
        // Oldest first; " <" marks the two messages received from JORDAN.
        assertEquals(List.of("Hi Ada, are you going to the keynote? <", "Yes, see you there!", JORDANS_LAST + " <"), conversation());

        String channel = MessagingRoutes.channelOf(EVENT, ADA, JORDAN);
        send("Thanks! On my way.");
        assertTrue(Host.settleUntil(() -> conversationShows("Thanks! On my way."), 20_000));
        // Index 3: the channel already held the three history messages.
        JsonObject sent = MessagingRoutes.messages(channel).get(3);          // what Jordan's app receives
        assertEquals("Thanks! On my way.", sent.get("text").getAsString());
        assertEquals(ADA, sent.get("sender_oid").getAsString());
        assertEquals(JORDAN, sent.get("receiver_oid").getAsString());
        assertEquals(EVENT, sent.get("event_oid").getAsString());
        // After sending, the text box is emptied.
        assertEquals("", ((EditText) Host.top().findViewById(R.id.message_content)).getText().toString());

        MessagingRoutes.publishAs(JORDAN, channel, "See you in a minute.");
        assertTrue(Host.settleUntil(() -> conversationShows("See you in a minute. <"), 20_000));

        send("   ");                                                         // blank: not sent
        Host.settle(1000);
        // 5 = 3 history + 1 sent + 1 reply; the blank text added nothing on the network or on
        // screen.
        assertEquals(5, MessagingRoutes.messages(channel).size());
        assertEquals(5, conversation().size());
    }

    @Test
    public void aMessageStartsFromAnAttendeesProfileAndAGroupMessageFromThePicker() throws Exception {
        openEventSignedIn();
        openInbox(2);                                                        // the device now knows Ada's conversations
        // Back to the guide, whose Attendees entry opens the list.
        while (!(Host.top() instanceof EventGuideController)) {
            Host.back();
        }
        EventDownloadTest.tapText("Attendees");
        Host.settleUntil(() -> AppLauncher.findByText(Host.top().getWindow().getDecorView(), "Jordan Blake") != null, 30_000);
        EventDownloadTest.tapText("Jordan Blake");
        // messages were exchanged with Jordan: the message button opens that conversation
        Host.top().findViewById(R.id.view_attendee_detail_buttonbar_message).performClick();
        assertTrue(messagingRequests(), Host.settleUntil(() -> conversation().size() == 3, 20_000));
        // Opening an existing conversation from a profile posts to the channels call.
        assertTrue(requests().contains("POST /v3_messaging/channels"));
        Host.back();
        Host.back();

        // none with Sofia: the group picker opens with her picked; Tom is added and Next starts the group
        Host.settleUntil(() -> AppLauncher.findByText(Host.top().getWindow().getDecorView(), "Sofia Russo") != null, 20_000);
        EventDownloadTest.tapText("Sofia Russo");
        Host.top().findViewById(R.id.view_attendee_detail_buttonbar_message).performClick();
        Host.settle();
        // With no conversation for this attendee, the message button opens the picker instead of a
        // conversation.
        assertTrue(String.valueOf(Host.top()), Host.top() instanceof AttendeePickerActivity);
        ((EditText) Host.top().findViewById(R.id.search_field)).setText("Becker");
        assertTrue(Host.settleUntil(() -> AppLauncher.findByText(Host.top().getWindow().getDecorView(), "Tom Becker") != null, 20_000));
        EventDownloadTest.tapText("Tom Becker");
        // Next is a toolbar menu action, triggered directly once the menu is filled.
        toolbarMenu().performIdentifierAction(R.id.action_next, 0);
        assertTrue(Host.settleUntil(() -> Host.top().findViewById(R.id.send_button) != null, 20_000));
        // channelOf must find a channel for the event and these four members after Next.
        String group = MessagingRoutes.channelOf(EVENT, ADA, "USSOFIA", "USTOM");
        assertNotNull(group);

        send("Welcome to the summit!");
        assertTrue(Host.settleUntil(() -> conversationShows("Welcome to the summit!"), 20_000));
        // Index 0: the group is new, so the welcome is its first message.
        JsonObject sent = MessagingRoutes.messages(group).get(0);
        assertEquals(List.of("USSOFIA", "USTOM"), List.of(sent.getAsJsonArray("receiver_oid").get(0).getAsString(),
                sent.getAsJsonArray("receiver_oid").get(1).getAsString()));
        // the others' apps were told of the new conversation on their own channels
        assertEquals("new channel", MessagingRoutes.messages("targeted_USTOM").get(0).get("message_type").getAsString());
    }

    @Test
    public void theHistoryIsKeptEncryptedOnTheDeviceAndShownWhenTheServerNoLongerHasIt() throws Exception {
        openEventSignedIn();
        openInbox(2);
        inboxRows();
        inboxRow(JORDANS_LAST).performClick();
        assertTrue(Host.settleUntil(() -> conversation().size() == 3, 20_000));
        Host.back();                                                         // leaving it stores it

        String channel = MessagingRoutes.channelOf(EVENT, ADA, JORDAN);
        // The stored history is a file in the app's files dir named after the channel.
        File stored = new File(RuntimeEnvironment.getApplication().getFilesDir(), channel);
        assertTrue(Host.settleUntil(stored::exists, 20_000));
        // ISO-8859-1 maps each byte to one char, so any file content reads without decoding errors
        // before the plain-text checks.
        String bytes = new String(Files.readAllBytes(stored.toPath()), StandardCharsets.ISO_8859_1);
        assertFalse(bytes.contains("keynote"));
        assertFalse(bytes.contains(JORDAN));

        // The network's copy is wiped, so the three messages below can only come from the device's
        // file.
        MessagingRoutes.forget(channel);                                     // the network's history is gone
        inboxRows();
        inboxRow(JORDANS_LAST).performClick();
        assertTrue(Host.settleUntil(() -> conversation().size() == 3, 20_000));
        assertEquals("Hi Ada, are you going to the keynote? <", conversation().get(0));
    }

    /** Each storing of a conversation's history keeps its key but takes a fresh IV, and the history still reads back. */
    @Test
    public void eachStoringOfTheHistoryKeepsTheKeyWithAFreshIvAndTheHistoryStillReadsBack() throws Exception {
        openEventSignedIn();
        openInbox(2);
        inboxRows();
        String channel = MessagingRoutes.channelOf(EVENT, ADA, JORDAN);
        inboxRow(JORDANS_LAST).performClick();
        assertTrue(Host.settleUntil(() -> conversation().size() == 3, 20_000));
        Host.back();                                                         // leaving it stores it
        // Polled because the history is stored after leaving the conversation, not at once.
        assertTrue(Host.settleUntil(() -> storedKeyAndIv(channel) != null, 20_000));
        List<String> first = storedKeyAndIv(channel);

        inboxRows();
        inboxRow(JORDANS_LAST).performClick();
        assertTrue(Host.settleUntil(() -> conversation().size() == 3, 20_000));
        MessagingRoutes.publishAs(JORDAN, channel, "See you in a minute.");  // a received message stores it again
        assertTrue(Host.settleUntil(() -> conversationShows("See you in a minute. <"), 20_000));
        Host.back();
        // The second storing must change the IV (index 1); get(1) is read inside the wait because
        // the row is rewritten asynchronously.
        assertTrue("a fresh IV for the second storing", Host.settleUntil(() -> !first.get(1).equals(storedKeyAndIv(channel).get(1)), 20_000));
        // The key (index 0) stays the same across storings.
        assertEquals(first.get(0), storedKeyAndIv(channel).get(0));

        MessagingRoutes.forget(channel);                                     // only the device has it now
        inboxRows();
        inboxRow("See you in a minute.").performClick();
        // 4 = 3 history + the received message, read from the device alone after forget.
        assertTrue(Host.settleUntil(() -> conversation().size() == 4, 20_000));
        assertEquals("See you in a minute. <", conversation().get(3));
    }

    @Test
    public void withTheComplianceFlagASentMessageIsCopiedToTheSocialStream() throws Exception {
        openEventSignedIn();
        openInbox(2);
        inboxRows();
        inboxRow(JORDANS_LAST).performClick();
        assertTrue(Host.settleUntil(() -> conversation().size() == 3, 20_000));
        send("Noted for the record.");
        // Polled until the server has recorded at least one copy of the sent message.
        assertTrue(Host.settleUntil(() -> !MessagingRoutes.copies().isEmpty(), 20_000));
        JsonObject copy = MessagingRoutes.copies().get(0);
        assertEquals("social_stream", copy.get("call").getAsString());
        assertEquals(MessagingRoutes.channelOf(EVENT, ADA, JORDAN), copy.get("channel").getAsString());
        assertEquals("Noted for the record.", copy.getAsJsonObject("message").get("text").getAsString());
        // The copy names the call, the conversation's channel, the message and the sending user.
        assertEquals(ADA, copy.get("user").getAsString());
    }

    // ---- Branches -----------------------------------------------------------------------------------------------

    @Test
    public void aBlockedConversationTakesNoInputAndBlockingFromTheMenuClosesIt() throws Exception {
        openEventSignedIn();
        String channel = MessagingRoutes.channelOf(EVENT, ADA, JORDAN);
        openInbox(2);
        inboxRows();

        // Jordan blocked Ada: the conversation opens without its text box, saying messaging is unavailable
        MessagingRoutes.block(EVENT, JORDAN, ADA, true);
        inboxRow(JORDANS_LAST).performClick();
        assertTrue(Host.settleUntil(() -> conversation().size() == 3, 20_000));
        assertEquals(View.GONE, Host.top().findViewById(R.id.input).getVisibility());
        assertEquals(View.VISIBLE, Host.top().findViewById(R.id.messaging_unavailable_view).getVisibility());
        Host.back();

        // Ada blocks Jordan from the conversation's menu
        MessagingRoutes.block(EVENT, JORDAN, ADA, false);
        inboxRow(JORDANS_LAST).performClick();
        assertTrue(Host.settleUntil(() -> conversation().size() == 3, 20_000));
        assertEquals(View.VISIBLE, Host.top().findViewById(R.id.input).getVisibility());
        toolbarMenu().performIdentifierAction(R.id.block, 0);
        // Waits for the server to record ADA's status on the channel as "blocking".
        assertTrue(messagingRequests(), Host.settleUntil(() -> "blocking".equals(MessagingRoutes.status(channel, ADA)), 20_000));
        Host.settle();
        assertEquals(View.GONE, Host.top().findViewById(R.id.input).getVisibility());
        assertEquals(View.VISIBLE, Host.top().findViewById(R.id.messaging_unavailable_view).getVisibility());
        // publishAs returning false shows the network now refuses messages on this channel.
        assertFalse(MessagingRoutes.publishAs(JORDAN, channel, "Hello?"));  // the network refuses the blocked conversation
    }

    @Test
    public void whenTheMessagingServerFailsTheInboxWaitsAndFillsOnceItAnswersAgain() throws Exception {
        openEventSignedIn();
        // Messaging calls fail from here on, so the inbox opens with nothing to show.
        server.broken.add("v3_messaging");
        EventDownloadTest.tapText("Me");
        EventDownloadTest.tapText("Messages");
        // it tries again while the inbox waits
        assertTrue(Host.settleUntil(() -> requests().stream().filter(r -> r.startsWith("GET /v3_messaging/subscriptions")).count() >= 2, 20_000));
        assertEquals(0, inboxList().getAdapter().getItemCount());

        server.broken.clear();
        // Once the server answers again, the same inbox fills without being reopened.
        assertTrue(Host.settleUntil(() -> inboxList().getAdapter().getItemCount() == 2, 30_000));
        assertTrue(inboxRows().get(0).contains(JORDANS_LAST));
    }
}
