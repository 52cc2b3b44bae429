package com.pelnenix.bearing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import com.google.gson.JsonObject;
import android.app.Activity;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import stubserver.PushRoutes;
import stubserver.StandInServer;

/** Push notifications: registering with the server, a push arriving, tapping it, turning push off. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class PushTest {
    private PushRoutes push;

    @Before
    public void startServer() throws Exception {
        StandInServer.start(0);
        push = PushRoutes.running();
        synchronized (push.subscriptions) {
            push.subscriptions.clear();
        }
    }

    private boolean subscribed(String platform) {
        synchronized (push.subscriptions) {
            for (JsonObject s : push.subscriptions) {
                if ("EV-SUMMIT".equals(s.get("resource_oid").getAsString()) && platform.equals(s.get("platform").getAsString())) {
                    return true;
                }
            }
        }
        return false;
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
}
