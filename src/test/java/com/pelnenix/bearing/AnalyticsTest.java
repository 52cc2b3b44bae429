/*
 * Checks what the app's analytics send by reading what AnalyticsRoutes collected on the server:
 * Mixpanel events and core analytics facts, each a list of JSON objects that only grows. start
 * records the size of each list before a test, and mixpanel and facts return only the entries past
 * those marks, so earlier tests' traffic is ignored. Sending is asynchronous, so both read through
 * once, which returns the received entries as soon as a condition on their names holds or after
 * waiting up to 10 s. named picks the n-th entry by its fact or event name, and prop reads one
 * property.
 */
package com.pelnenix.bearing;

import static com.pelnenix.bearing.EventDownloadTest.tapText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import com.google.gson.JsonObject;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import stubserver.AnalyticsRoutes;
import stubserver.StandInServer;

/** Analytics: the app's Mixpanel actions and its core analytics facts, as the stand-in server receives them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class AnalyticsTest {
    /**
     * Sizes of the two AnalyticsRoutes lists when the test began; entries below these indices came
     * from earlier tests.
     */
    private int mixpanelMark;
    private int factMark;

    /** Before the app is made, so the URLs it builds as it starts point at the stand-in server. */
    @BeforeClass
    public static void startServer() throws Exception {
        // The server instance is not kept: the collected analytics are reached through
        // AnalyticsRoutes' static methods.
        StandInServer.start(0);
    }

    @Before
    public void start() {
        // Passing -Dapp.log=true sends Robolectric's log output to standard output.
        if (Boolean.getBoolean("app.log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        // The app keeps the selected event and the user in statics, which outlive a test
        Event.setSelectedEvent((Event) null);
        User.getInstance().reload();
        // The marks are taken after the statics are reset, just before the test acts.
        mixpanelMark = AnalyticsRoutes.mixpanel().size();
        factMark = AnalyticsRoutes.facts().size();
    }

    /** The user presses back until the app's last activity is gone: the app is in the background. */
    private static void leaveApp() throws InterruptedException {
        // At most 10 presses, so a screen that ignores back cannot loop forever; the loop stops as
        // soon as no activity is on top.
        for (int i = 0; i < 10 && Host.top() != null; i++) {
            Host.back();
        }
    }

    private static void openFromDirectory(String event) throws InterruptedException {
        tapText(event);
        // The result of settleUntil is ignored, so a guide that never opens shows up later as
        // missing analytics.
        Host.settleUntil(() -> Host.top() instanceof EventGuideController, 30_000);
    }

    /** The app's Mixpanel events received since the test began, once the condition holds (or 10 s passed). */
    private List<JsonObject> mixpanel(Predicate<List<String>> until) throws InterruptedException {
        return once(() -> {
            List<JsonObject> all = AnalyticsRoutes.mixpanel();
            return all.subList(mixpanelMark, all.size()).stream()
                    .filter(e -> e.has("event") && !"Integration".equals(e.get("event").getAsString()))   // the library's own
                    .collect(Collectors.toList());
        }, events -> until.test(names(events)));
    }

    /** The core analytics facts received since the test began, once the condition holds (or 10 s passed). */
    private List<JsonObject> facts(Predicate<List<String>> until) throws InterruptedException {
        return once(() -> {
            List<JsonObject> all = AnalyticsRoutes.facts();
            // The supplier runs anew on each check, so every call returns the facts received up to
            // that moment.
            return all.subList(factMark, all.size());
        }, facts -> until.test(facts.stream().map(f -> f.get("fact").getAsString()).collect(Collectors.toList())));
    }

    /** What the server received, once it satisfies the condition (or 10 s of real time passed). */
    private static List<JsonObject> once(Supplier<List<JsonObject>> received, Predicate<List<JsonObject>> holds) throws InterruptedException {
        // The first check skips waiting when the condition already holds; otherwise settleUntil
        // polls it for up to 10 s, and the list is returned either way, so a condition that never
        // holds fails in the caller's assertions rather than here.
        if (!holds.test(received.get())) {
            Host.settleUntil(() -> holds.test(received.get()), 10_000);
        }
        return received.get();
    }

    private static List<String> names(List<JsonObject> events) {
        return events.stream().map(e -> e.get("event").getAsString()).collect(Collectors.toList());
    }

    private static JsonObject named(List<JsonObject> events, String name, int index) {
        // Facts match on their fact field and Mixpanel events on their event field, so one helper
        // serves both; index 1 skips the first match and returns the second, e.g. the second
        // cc_session_end.
        return events.stream().filter(e -> name.equals((e.has("fact") ? e.get("fact") : e.get("event")).getAsString()))
                .skip(index).findFirst().orElseThrow(() -> new AssertionError("no " + name + " in " + events));
    }

    private static String prop(JsonObject event, String name) {
        JsonObject properties = event.getAsJsonObject("properties");
        // A missing property and a JSON null both read as null, so callers check absence with one
        // comparison.
        return properties.has(name) && !properties.get(name).isJsonNull() ? properties.get(name).getAsString() : null;
    }

    private static void setOnline(boolean online) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State state = online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        // Replaces the shadow's active network with a Wi-Fi one that is connected or disconnected
        // as asked, which the ConnectivityManager then reports.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, state));
    }

    // Actions and page views across the app, with the event and app sessions, are sent when the app is left.
    @Test
    public void actionsPageViewsAndSessionsReachMixpanelWhenTheAppIsLeft() throws Exception {
        EventDownloadTest.openEvent("Cloud Summit");
        tapText("More");
        tapText("Schedule");
        leaveApp();

        // Waits until both session-end events have arrived, which leaving the app triggers.
        List<JsonObject> events = mixpanel(n -> n.contains("App Session Ended") && n.contains("Event Session Ended"));
        List<String> names = names(events);
        JsonObject download = named(events, "Event Directory Action", 0);
        assertTrue(prop(download, "Action"), List.of("Download", "Open").contains(prop(download, "Action")));  // Open once stored
        assertEquals("EV-SUMMIT", prop(download, "Event OID"));
        assertEquals("Current And Future Events", prop(download, "Action Context"));
        assertEquals("EV-SUMMIT", prop(named(events, "Event Session Started", 0), "Event OID"));
        // A page view is sent when the next screen comes (or the app session ends), with its time on screen
        List<JsonObject> pages = events.stream().filter(e -> "Event Page Viewed".equals(e.get("event").getAsString())).collect(Collectors.toList());
        // Only the first two page views are compared; More comes first, then Schedule with More as
        // its context.
        assertEquals(names.toString(), List.of("More", "Schedule"), pages.stream().limit(2).map(e -> prop(e, "View Title")).collect(Collectors.toList()));
        assertEquals("More", prop(pages.get(1), "Action Context"));
        // The first page view carries a Duration, sent when the Schedule screen replaced it.
        assertTrue(prop(pages.get(0), "Duration") != null);
        // Every page view precedes App Session Ended, so the last one is flushed before the
        // session closes.
        assertTrue(names.toString(), names.lastIndexOf("Event Page Viewed") < names.indexOf("App Session Ended"));
        JsonObject ended = named(events, "Event Session Ended", 0);
        assertEquals("EV-SUMMIT", prop(ended, "Event OID"));
        // token carries the metrics token configured for the test build, and the remaining fields
        // show the signed-out state and phone layout the test runs under.
        assertEquals("local-metrics-token", prop(ended, "token"));
        assertEquals("app-001", prop(ended, "app_oid"));    // a super property
        assertEquals("false", prop(ended, "Authentication Status"));
        assertEquals("Mobile", prop(ended, "Layout"));
    }

    // Core analytics facts (on in the app's shipped settings, started as the app is made), with the common
    // properties, reach the server's v3_analytics.
    @Test
    public void coreFactsWithTheCommonPropertiesReachTheAnalyticsEndpoint() throws Exception {
        EventDownloadTest.openEvent("Developer Days");    // downloaded, so the directory action fact is sent
        leaveApp();

        // Waits for the session-end fact, which comes after the directory action fact, so both are
        // present.
        List<JsonObject> facts = facts(f -> f.contains("cc_session_end"));
        JsonObject directory = named(facts, "cc_directory_action", 0).getAsJsonObject("properties");
        // item identifies what was acted on: type event with ref EV-DEVDAYS.
        assertEquals("event", directory.getAsJsonObject("item").get("type").getAsString());
        assertEquals("EV-DEVDAYS", directory.getAsJsonObject("item").get("ref").getAsString());
        JsonObject sessionEnd = named(facts, "cc_session_end", 0).getAsJsonObject("properties");
        assertEquals("EV-DEVDAYS", sessionEnd.getAsJsonObject("item").get("ref").getAsString());
        // duration must be positive, so the session had measurable time between opening and
        // leaving.
        assertTrue(sessionEnd.get("duration").getAsLong() > 0);
        assertEquals("EV-DEVDAYS", sessionEnd.get("event_oid").getAsString());
        // Both facts carry the same common properties; user.ref is JSON null because no one is
        // signed in.
        for (JsonObject fact : List.of(directory, sessionEnd)) {
            assertEquals("development", fact.get("environment").getAsString());
            assertEquals("app-001", fact.get("app_oid").getAsString());
            assertEquals("mobile", fact.get("layout").getAsString());
            assertEquals("1.0", fact.get("ui_version").getAsString());
            assertFalse(fact.get("authentication_status").getAsBoolean());
            assertTrue(fact.toString(), fact.getAsJsonObject("user").get("ref").isJsonNull());
        }
    }

    // Logging in changes who the actions and facts are from; opening another event, which event.
    @Test
    public void loggingInAndSwitchingEventsUpdateTheUserAndEventIdentity() throws Exception {
        EventDirectoryController directory = Host.launch(EventDirectoryController.class);
        // Taken while signed out, to compare with the user's metric id after the login.
        String before = AnalyticsEngine.getMetricId();
        // Goes straight to the login page, so no data center dialog has to be answered.
        AuthenticationHelper.redirectActivityToLoginPage(directory, false, false);    // the account drawer's "Log in"
        Host.settle();
        ((EditText) Host.top().findViewById(R.id.login_email)).setText("pat.planner@example.com");
        ((EditText) Host.top().findViewById(R.id.login_password)).setText("planner-pass");
        Host.top().findViewById(R.id.login_button).performClick();
        Host.settle();
        openFromDirectory("Cloud Summit");
        Host.back();
        // Two events are opened in turn, so a session ends for Cloud Summit and another starts for
        // Developer Days.
        openFromDirectory("Developer Days");
        leaveApp();

        String metricId = User.getInstance().getMetricId();
        List<JsonObject> events = mixpanel(n -> n.contains("App Session Ended"));
        // The id read after the login must differ from the signed-out one and is the distinct_id
        // every session event has to carry.
        assertNotEquals(before, metricId);
        for (String name : List.of("Event Session Started", "Event Session Ended", "App Session Ended")) {
            assertEquals(name, metricId, prop(named(events, name, 0), "distinct_id"));
            assertEquals(name, "true", prop(named(events, name, 0), "Authentication Status"));
        }
        assertEquals("EV-SUMMIT", prop(named(events, "Event Session Ended", 0), "Event OID"));
        // Index 1 is the second Event Session Started, the one for Developer Days.
        assertEquals("EV-DEVDAYS", prop(named(events, "Event Session Started", 1), "Event OID"));

        // Waits for two cc_session_end facts, one per event opened; only the second is checked for
        // the planner's user ref.
        List<JsonObject> facts = facts(f -> f.stream().filter("cc_session_end"::equals).count() >= 2);
        JsonObject first = named(facts, "cc_session_end", 0).getAsJsonObject("properties");
        JsonObject second = named(facts, "cc_session_end", 1).getAsJsonObject("properties");
        assertEquals("EV-SUMMIT", first.get("event_oid").getAsString());
        assertEquals("EV-DEVDAYS", second.get("event_oid").getAsString());
        assertEquals("pat-planner", second.getAsJsonObject("user").get("ref").getAsString());
        assertTrue(second.get("authentication_status").getAsBoolean());
    }

    // Flush on background: coming back starts a new app session before its actions, and leaving again sends it.
    @Test
    public void comingBackStartsANewAppSessionThatTheNextLeaveSends() throws Exception {
        Host.launch(EventDirectoryController.class);
        leaveApp();
        EventDownloadTest.openEvent("Cloud Summit");
        // The first launch and leave end one app session; opening the event starts a second visit
        // that the next leave ends.
        leaveApp();

        List<String> names = names(mixpanel(n -> n.stream().filter("App Session Ended"::equals).count() >= 2));
        // second holds the names after the first App Session Ended, i.e. the second visit, which
        // must open with App Session Started, contain exactly one, and record its directory action
        // before it ends.
        List<String> second = names.subList(names.indexOf("App Session Ended") + 1, names.size());
        assertEquals(names.toString(), "App Session Started", second.get(0));
        assertEquals(names.toString(), 1, second.stream().filter("App Session Started"::equals).count());
        assertTrue(names.toString(), second.indexOf("Event Directory Action") < second.indexOf("App Session Ended"));
    }

    // Offline buffering: what is tracked offline is kept, and sent when the app is next left online.
    @Test
    public void actionsTrackedOfflineAreSentOnceOnline() throws Exception {
        Host.launch(EventDirectoryController.class);
        setOnline(false);
        leaveApp();
        Host.settle(2000);
        // After leaving offline and waiting 2 s, nothing has arrived; the condition is always
        // true, so mixpanel returns at once.
        assertEquals(List.of(), names(mixpanel(n -> true)));

        setOnline(true);
        Host.launch(EventDirectoryController.class);
        leaveApp();
        List<String> names = names(mixpanel(n -> n.stream().filter("App Session Ended"::equals).count() >= 2));
        // Back online, the next visit's leave sends the held events with its own: exactly two App
        // Session Ended, one for the offline visit and one for this one.
        assertEquals(names.toString(), 2, names.stream().filter("App Session Ended"::equals).count());
    }
}
