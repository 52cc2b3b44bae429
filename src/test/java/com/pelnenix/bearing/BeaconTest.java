/*
 * Tests for the beacon side of an opened event, which feed simulated scans into the BeaconManager
 * that the app uses and watch what results. The results checked are which regions are monitored,
 * which notifications are posted, where a notification's link leads, and what the debug screens
 * list. Location permission and Bluetooth support are set per test before the event is opened,
 * because the monitoring service checks them when the event starts. The test then waits for the
 * service to report the seeded regions before scanning.
 */
package com.pelnenix.bearing;

import static com.pelnenix.bearing.EventDownloadTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import com.estimote.sdk.Beacon;
import com.estimote.sdk.BeaconManager;
import com.estimote.sdk.Region;
import com.pelnenix.bearing.beacons.BeaconHistoryActivity;
import com.pelnenix.bearing.beacons.BeaconRegionsActivity;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.detail.DetailActivity;
import com.pelnenix.bearing.client.navigation.access.NavigationHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLog;
import stubserver.StandInServer;

/** Beacon triggers of an opened event: notifications on entering a region, their cc:// links, the debug lists. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class BeaconTest {
    /** The seeded triggers (event_db.sql): minor 1 = BT-WELCOME (near, a message), minor 2 = BT-ROOMA (moderate, a session). */
    private static final String UUID = "5A4BCFCE-174E-4BAC-A814-092E77F6B7E5";
    /**
     * The application under test, fetched again in setUp. Grants, system features and the
     * notification list all go through it.
     */
    private Application app;

    /** Before the app is made, so the URLs it builds as it starts (core analytics) point at the stand-in server. */
    @BeforeClass
    public static void startServerBeforeTheApp() throws Exception {
        StandInServer.start(0);
    }

    @Before
    public void setUp() throws Exception {
        // Setting app.log sends log output to standard out. The stream is cleared otherwise, so
        // output from an earlier class does not carry over.
        ShadowLog.stream = Boolean.getBoolean("app.log") ? System.out : null;
        StandInServer.start(0);
        app = RuntimeEnvironment.getApplication();
        // Bluetooth LE support is enabled before every test because one test turns Bluetooth
        // support off and the shadow does not reset it.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);   // a static of the shadow, not reset between tests
    }

    private void allowLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** A beacon of the seeded UUID and major 100; rssi -50 is under half a metre away, -60 a metre or two, -90 far. */
    private static Beacon beacon(int minor, int rssi) {
        // The last character of the address is the minor, so minors 1 and 2 give two different
        // devices.
        return new Beacon(UUID, "beacon-" + minor, "D0:00:00:00:00:0" + minor, 100, minor, -59, rssi);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The device's radio sees these beacons now (the Estimote stand-in's own call). */
    private void scan(List<Beacon> beacons) {
        BeaconManager.simulateScan(app, beacons);
    }

    /** The regions the app has the beacon service monitor. */
    private List<String> monitored() {
        // The regions monitored by every connected BeaconManager are flattened into a single list
        // of region identifiers.
        return BeaconManager.connected(app).stream().flatMap(m -> m.getMonitoredRegions().stream())
                .map(Region::getIdentifier).collect(Collectors.toList());
    }

    /** Opens the event with the location permission; the service then monitors its triggers. */
    private void openMonitoredEvent() throws InterruptedException {
        allowLocation();
        EventDownloadTest.openEvent("Cloud Summit");
        // Scans before this point would be missed, so the method waits until both seeded regions
        // are monitored.
        assertTrue(monitored().toString(), Host.settleUntil(() -> monitored().containsAll(List.of("BT-WELCOME", "BT-ROOMA")), 10_000));
    }

    @Test
    public void enteringARegionPostsTheTriggersNotificationOnceCloseEnough() throws Exception {
        openMonitoredEvent();
        // Being inside the region is not enough, because the trigger requires "near". A reading of
        // -90 is far, so no notification may appear yet.
        scan(List.of(beacon(1, -90)));   // in the region, but farther than "near"
        Host.settle();
        assertTrue(notifications().isEmpty());

        scan(List.of(beacon(1, -50)));   // ranging finds it close
        assertTrue(Host.settleUntil(() -> notifications().size() == 1, 10_000));
        assertEquals("Welcome to the event", shadowOf(notifications().get(0)).getContentText().toString());

        // a trigger fires once: leaving and coming back posts nothing more
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        scan(List.of());
        Host.settle();
        scan(List.of(beacon(1, -50)));
        Host.settle();
        assertTrue(notifications().isEmpty());

        // a trigger without a link posts nothing, yet counts as fired
        StorageManager.getInstance().getWritableDatabase().get().execSQL("UPDATE beacon_triggers SET url = ? WHERE oid = ?", new Object[] {"", "BT-ROOMA"});
        scan(List.of(beacon(2, -50)));
        assertTrue(monitored().toString(), Host.settleUntil(() -> !monitored().contains("BT-ROOMA"), 10_000));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void tappingASessionTriggersNotificationOpensTheSessionInTheGuide() throws Exception {
        openMonitoredEvent();
        // At -60 the beacon is at the moderate distance that BT-ROOMA requires, so one scan is
        // enough to post its session notification.
        scan(List.of(beacon(2, -60)));
        assertTrue(Host.settleUntil(() -> notifications().size() == 1, 10_000));
        Notification shown = notifications().get(0);
        assertEquals("Cloud Platform Roadmap", shadowOf(shown).getContentText().toString());

        // Sending the notification's PendingIntent stands in for the tap. It must open the
        // session's detail page in the guide.
        shown.contentIntent.send();
        assertTrue(Host.settleUntil(() -> Host.top() instanceof DetailActivity, 10_000));
        assertTrue(Host.settleUntil(() -> screen().contains("Cloud Platform Roadmap"), 10_000));

        // links for another app, or for an event that is not downloaded, open nothing
        Activity before = Host.top();
        // Neither broadcast may change the top activity. The first link targets another app's
        // path, and the second is built for an event that is not downloaded.
        app.sendBroadcast(new Intent(Intent.ACTION_VIEW, Uri.parse("cc://eventguide/other-app/EV-SUMMIT/activities"))
                .setClass(app, GlobalNavigationReceiver.class));
        app.sendBroadcast(new Intent(Intent.ACTION_VIEW,
                GlobalNavigationReceiver.generateGlobalNavigationUri(Uri.parse("nx://activities"), "EV-DEVDAYS"))
                .setClass(app, GlobalNavigationReceiver.class));
        Host.settle();
        assertSame(before, Host.top());
    }

    @Test
    public void theDebugScreensListTheHistoryAndTheTriggers() throws Exception {
        openMonitoredEvent();
        scan(List.of(beacon(1, -50)));
        assertTrue(Host.settleUntil(() -> notifications().size() == 1, 10_000));

        NavigationHelper.navigateToUrl(Host.top(), "nx://beaconHistory");
        assertTrue(Host.settleUntil(() -> Host.top() instanceof BeaconHistoryActivity, 10_000));
        List<String> history = screen();
        // One region entry gives exactly one history line, which records both the entry and the
        // notification.
        assertEquals(history.toString(), 1, history.size());
        assertTrue(history.get(0), history.get(0).startsWith("Region BT-WELCOME entered ") && history.get(0).contains(" notified "));

        Host.back();
        NavigationHelper.navigateToUrl(Host.top(), "nx://beaconTriggers");
        assertTrue(Host.settleUntil(() -> Host.top() instanceof BeaconRegionsActivity, 10_000));
        List<String> triggers = screen();
        assertEquals(triggers.toString(), 2, triggers.size());
        // Each trigger line gives the name, region, beacon id as UUID:major:minor, and proximity.
        assertTrue(triggers.toString(), triggers.stream().anyMatch(t -> t.startsWith("Registration desk\n    Region: BT-WELCOME")
                && t.contains("Beacon ID: " + UUID + ":100:1") && t.contains("Proximity: near")));
        assertTrue(triggers.toString(), triggers.stream().anyMatch(t -> t.startsWith("Room A entrance\n    Region: BT-ROOMA")));
    }

    @Test
    public void withoutLocationPermissionOrBluetoothNothingIsMonitored() throws Exception {
        EventDownloadTest.openEvent("Cloud Summit");
        Host.settle();
        // Without the location permission, opening the event connects no BeaconManager at all, so
        // scans reach nothing.
        assertTrue(BeaconManager.connected(app).isEmpty());
        scan(List.of(beacon(1, -50)));
        Host.settle();
        assertTrue(notifications().isEmpty());

        // with the permission but no Bluetooth on the device, opening the event again starts nothing either
        allowLocation();
        // The permission is now granted, but Bluetooth is reported as unsupported. The event is
        // reopened because the checks run when the guide starts.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Host.back();
        assertTrue(Host.top() instanceof EventDirectoryController);
        EventDownloadTest.tapText("Cloud Summit");
        assertTrue(Host.settleUntil(() -> Host.top() instanceof EventGuideController, 20_000));
        assertTrue(BeaconManager.connected(app).isEmpty());
        scan(List.of(beacon(1, -50)));
        Host.settle();
        assertTrue(notifications().isEmpty());
    }

    /** The alarm set for the triggers' next window change restarts the service, which keeps the event's regions monitored. */
    @Test
    public void theScheduledReprogrammingKeepsTheRegionsMonitored() throws Exception {
        openMonitoredEvent();
        // The next scheduled alarm's PendingIntent is fired directly, which restarts the service;
        // the regions must still be monitored afterwards.
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
        Host.settle();
        assertTrue(monitored().toString(), monitored().containsAll(List.of("BT-WELCOME", "BT-ROOMA")));
    }

    @Test
    public void anEventOutsideItsWindowMonitorsNoRegions() throws Exception {
        allowLocation();
        EventDownloadTest.openEvent("Developer Days");   // starts in ten days
        // The service connects for this event, but because the event has not started yet it
        // monitors nothing, and a near beacon posts nothing.
        assertTrue(Host.settleUntil(() -> !BeaconManager.connected(app).isEmpty(), 10_000));   // the service runs
        assertTrue(monitored().isEmpty());
        scan(List.of(beacon(1, -50)));
        Host.settle(3000);
        assertTrue(notifications().isEmpty());
    }
}
