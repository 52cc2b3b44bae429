package com.pelnenix.bearing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleActivity;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;
import com.pelnenix.bearing.client.notifications.push.sns.SnsListenerService;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import stubserver.PushRoutes;
import stubserver.StandInServer;

/**
 * Push notifications: registering with the server, a push arriving, tapping it, turning push off, a new token, and
 * the check for a push that never came.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)   // the app's databases outlive a test in this JVM
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class PushTest {
    private PushRoutes push;
    private StandInServer server;

    /** Before the app is made, so the URLs it builds as it starts (core analytics) point at the stand-in server. */
    @BeforeClass
    public static void startServerBeforeTheApp() throws Exception {
        // Port 0 is passed here and in setUp; the instance returned here is not kept, since setUp
        // asks for it again before each test.
        StandInServer.start(0);
    }

    /**
     * Runs before every test so each starts with no subscriptions on the server, nothing waiting
     * to be pushed, and no stored push choice.
     */
    @Before
    public void startServer() throws Exception {
        server = StandInServer.start(0);
        push = PushRoutes.running();
        // Cleared under the same lock the helpers use, so a subscription arriving from the app's
        // threads cannot interleave with the clear.
        synchronized (push.subscriptions) {
            push.subscriptions.clear();
        }
        push.withdrawUnpushed();   // else the next test's first sync finds it and renews the registration
        AppSetting.deleteSettingForName("enablePushNotifs");   // the app's database outlives a test in this JVM
    }

    /**
     * True when the server holds at least one token for the pair; see tokens.
     */
    private boolean subscribed(String eventOid, String platform) {
        return !tokens(eventOid, platform).isEmpty();
    }

    /** The device tokens the server holds for the event on the platform. */
    private Set<String> tokens(String eventOid, String platform) {
        // A set, so a token subscribed twice for the same event counts once; an event or platform
        // with nothing on record gives an empty set, never null.
        Set<String> tokens = new HashSet<>();
        synchronized (push.subscriptions) {
            for (JsonObject s : push.subscriptions) {
                // Both fields must match, so a token held for another event or another platform is
                // not counted.
                if (eventOid.equals(s.get("resource_oid").getAsString()) && platform.equals(s.get("platform").getAsString())) {
                    tokens.add(s.get("device_token").getAsString());
                }
            }
        }
        return tokens;
    }

    /**
     * Read synchronously, with no wait on the task, each time a test needs the token's present
     * value.
     */
    private static String token() {
        return FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
    }

    @Test
    public void theFirstOpenedEventAsksForPushThenAPushShowsAndOpensItsScreen() throws Exception {
        // The starting state: no push registration has been made before the first event is opened.
        assertFalse(NotificationSyncHelper.hasRegisteredForPush());
        EventDownloadTest.openEvent("Developer Days");   // its first open asks for the notification permission: allowed
        assertTrue(NotificationSyncHelper.isPushEnabled());
        // The subscription reaches the server asynchronously after the permission is granted, so
        // the test polls for it instead of checking once.
        assertTrue(Host.settleUntil(() -> subscribed("EV-DEVDAYS", "android"), 10_000));

        // send returns how many subscriptions the push went to: one for the opened event and none
        // for an event this device never downloaded, which is why only one notification is
        // expected below.
        assertEquals(1, push.send("EV-DEVDAYS", "The keynote moves to Hall A", "nx://activities"));
        assertEquals(0, push.send("EV-HEALTH", "Not downloaded here", null));
        assertTrue(Host.settleUntil(() -> Host.notifications().size() == 1, 10_000));
        // The notification's text is the push's message, read through Robolectric's shadow of the
        // posted Notification.
        assertEquals("The keynote moves to Hall A", shadowOf(Host.notifications().get(0).getNotification()).getContentText().toString());

        Host.back();
        assertTrue(Host.tapNotification("The keynote moves to Hall A"));
        assertTrue(Host.settleUntil(() -> Host.top() instanceof ScheduleActivity, 10_000));
        // Opening through the push also selects the event the push was sent for.
        assertEquals("EV-DEVDAYS", Event.getSelectedEventOid());
    }

    /** A permission dialog that ends without an answer counts as denied: push stays off. */
    @Test
    public void anInterruptedPermissionDialogLeavesPushOff() throws Exception {
        // Set before the event is opened so the permission request the open triggers ends with no
        // answer.
        Host.interruptPermissionDialog = true;
        EventDownloadTest.openEvent("Design Week");   // its first open asks for the notification permission
        // The request is recorded as made even though push stays disabled.
        assertTrue(NotificationSyncHelper.hasRegisteredForPush());
        assertFalse(NotificationSyncHelper.isPushEnabled());
    }

    @Test
    public void turningPushOffStopsShowingPushes() throws Exception {
        EventDownloadTest.openEvent("Retail Expo");   // its first open turns push on
        assertTrue(Host.settleUntil(() -> subscribed("EV-RETAIL", "android"), 10_000));

        // Turning push off leaves the server's subscription in place: send still reaches one
        // device, and the check below is that the app drops what arrives.
        NotificationSyncHelper.enablePushNotifications(false);   // as the Settings switch does
        assertEquals(1, push.send("EV-RETAIL", "Nobody sees this", null));
        // One settle is enough here, because the assertion is that nothing appears, not that
        // something does.
        Host.settle();
        assertTrue(Host.notifications().isEmpty());
    }

    @Test
    public void aNewTokenResubscribesTheDownloadedEvent() throws Exception {
        EventDownloadTest.openEvent("Cloud Summit");
        // Push is switched on explicitly so the subscription does not depend on how the first
        // open's permission request went.
        NotificationSyncHelper.enablePushNotifications(true);
        assertTrue(Host.settleUntil(() -> subscribed("EV-SUMMIT", "android"), 10_000));
        // Kept to show afterwards that the token really changed.
        String old = token();

        // After the instance id is deleted, the next read through token returns a new value.
        FirebaseInstanceId.getInstance().deleteInstanceId();   // the device is given a new token
        String renewed = token();
        // Equality with a one-element set proves two things: the new token was subscribed and the
        // old one no longer is for this event. The wait is longer because both changes must reach
        // the server.
        assertTrue(Host.settleUntil(() -> tokens("EV-SUMMIT", "android").equals(Set.of(renewed)), 30_000));
        assertNotEquals(old, renewed);
    }

    @Test
    public void aRefreshOfTheTokenAlreadySubscribedKeepsItSubscribed() throws Exception {   // as when a renewal subscribed it first
        EventDownloadTest.openEvent("Cloud Summit");
        NotificationSyncHelper.enablePushNotifications(true);
        String current = token();
        // Waits until the app has stored the current token under the apid setting before the
        // refresh is simulated.
        assertTrue(Host.settleUntil(() -> current.equals(AppSetting.settingValueForName("apid")), 10_000));
        // Log position before the refresh, so only requests made in response to it are examined
        // below.
        int mark = server.log.size();

        // Calls onNewToken directly on a freshly created listener service, passing the token
        // already on record.
        Robolectric.buildService(SnsListenerService.class).create().get().onNewToken(current);
        // List.copyOf takes a snapshot so the stream does not read the log while server threads
        // append to it.
        assertTrue(Host.settleUntil(() -> List.copyOf(server.log).stream().skip(mark).anyMatch(r -> r.startsWith("POST /v3_push_notifications")), 10_000));
        // One more settle lets any DELETE the refresh might send arrive before the check that none
        // did.
        Host.settle();
        assertTrue(List.copyOf(server.log).stream().skip(mark).noneMatch(r -> r.startsWith("DELETE")));
        assertTrue(tokens("EV-SUMMIT", "android").contains(current));
    }

    @Test
    public void aMissedPushRenewsTheRegistration() throws Exception {   // first by name: it needs the event's first sync
        // Queues on the server a notification for Cloud Summit that no push delivers, before the
        // event is downloaded.
        push.publishUnpushed("EV-SUMMIT", "Shuttles leave at six", 45);
        // Push is enabled and settled before the download so a token exists to compare against.
        NotificationSyncHelper.enablePushNotifications(true);
        Host.settle();
        // The token in place before the renewal; the renewal must replace it and subscribe the new
        // one.
        String before = token();

        EventDownloadTest.openEvent("Cloud Summit");   // its first sync finds the notification no push brought
        assertTrue(Host.settleUntil(() -> !token().equals(before) && tokens("EV-SUMMIT", "android").contains(token()), 60_000));   // download, first sync, renewal: slow while another test class runs beside it
    }
}
