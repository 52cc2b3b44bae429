package com.pelnenix.bearing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import android.app.Activity;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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

    /** Before the app is made, so the URLs it builds as it starts (core analytics) point at the stand-in server. */
    @BeforeClass
    public static void startServerBeforeTheApp() throws Exception {
        StandInServer.start(0);
    }

    @Before
    public void startServer() throws Exception {
        StandInServer.start(0);
        push = PushRoutes.running();
        synchronized (push.subscriptions) {
            push.subscriptions.clear();
        }
        AppSetting.deleteSettingForName("enablePushNotifs");   // the app's database outlives a test in this JVM
    }

    private boolean subscribed(String platform) {
        return !tokens(platform).isEmpty();
    }

    /** The device tokens the server holds for Cloud Summit on the platform. */
    private Set<String> tokens(String platform) {
        Set<String> tokens = new HashSet<>();
        synchronized (push.subscriptions) {
            for (JsonObject s : push.subscriptions) {
                if ("EV-SUMMIT".equals(s.get("resource_oid").getAsString()) && platform.equals(s.get("platform").getAsString())) {
                    tokens.add(s.get("device_token").getAsString());
                }
            }
        }
        return tokens;
    }

    private static String token() {
        return FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
    }

    private static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void aPushForTheDownloadedEventShowsAndOpensItsScreen() throws Exception {
        EventDownloadTest.openEvent("Cloud Summit");

        NotificationSyncHelper.enablePushNotifications(true);
        assertTrue(Host.settleUntil(() -> subscribed("android"), 10_000));

        assertEquals(1, push.send("EV-SUMMIT", "The keynote moves to Hall A", "nx://activities"));
        assertEquals(0, push.send("EV-DEVDAYS", "Not downloaded here", null));
        assertTrue(Host.settleUntil(() -> notifications().size() == 1, 10_000));
        Notification shown = notifications().get(0);
        assertEquals("The keynote moves to Hall A", shadowOf(shown).getContentText().toString());

        Host.back();
        Activity before = Host.top();
        shown.contentIntent.send();
        assertTrue(Host.settleUntil(() -> Host.top() != before, 10_000));
        assertEquals("EV-SUMMIT", Event.getSelectedEventOid());
    }

    @Test
    public void turningPushOffStopsShowingPushes() throws Exception {
        EventDownloadTest.openEvent("Cloud Summit");
        NotificationSyncHelper.enablePushNotifications(true);
        assertTrue(Host.settleUntil(() -> subscribed("android"), 10_000));

        NotificationSyncHelper.enablePushNotifications(false);
        push.send("EV-SUMMIT", "Nobody sees this", null);
        Host.settle();
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void aNewTokenResubscribesTheDownloadedEvent() throws Exception {
        EventDownloadTest.openEvent("Cloud Summit");
        NotificationSyncHelper.enablePushNotifications(true);
        assertTrue(Host.settleUntil(() -> subscribed("android"), 10_000));
        String old = token();

        FirebaseInstanceId.getInstance().deleteInstanceId();   // the device is given a new token
        String renewed = token();
        assertTrue(Host.settleUntil(() -> tokens("android").equals(Set.of(renewed)), 30_000));
        assertNotEquals(old, renewed);
    }

    @Test
    public void aMissedPushRenewsTheRegistration() throws Exception {   // first by name: it needs the event's first sync
        push.publishUnpushed("EV-SUMMIT", "Shuttles leave at six", 45);
        NotificationSyncHelper.enablePushNotifications(true);
        Host.settle();
        String before = token();

        EventDownloadTest.openEvent("Cloud Summit");   // its first sync finds the notification no push brought
        assertTrue(Host.settleUntil(() -> !token().equals(before) && tokens("android").contains(token()), 30_000));
    }
}
