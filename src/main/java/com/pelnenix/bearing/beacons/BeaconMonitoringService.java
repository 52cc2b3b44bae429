/*
 * Runs an Android started service that watches Bluetooth beacon regions for the active event and
 * shows a notification once the device comes close enough to a trigger's beacon. onStartCommand
 * connects the BeaconManager, and programRegions starts monitoring a region for each
 * beacon_triggers row that passes its filters. Entering a region either fires
 * onRegionProximityReached at once or hands the region to ProximityMonitor, which ranges in timed
 * scan and wait cycles until the required proximity is seen. A local history table records
 * entered, exited and notified times per region, and a region with a notified time is skipped when
 * regions are programmed or entered. A content observer, a broadcast receiver and a scheduled
 * alarm clear or reprogram the regions when events, triggers, battery state, background timeouts
 * or trigger time windows change.
 */
package com.pelnenix.bearing.beacons;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.GlobalNavigationReceiver;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.helper.NotificationHelper;
import com.pelnenix.bearing.client.model.BeaconTrigger;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.SyncDateHelper;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.AppContentProvider;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.estimote.sdk.Beacon;
import com.estimote.sdk.BeaconManager;
import com.estimote.sdk.Region;
import com.estimote.sdk.Utils;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * The service is only ever started, never bound. Every start command returns START_NOT_STICKY, so
 * the system does not recreate it on its own after it is killed; restarts come from startService
 * calls and from the alarm that programRegions schedules.
 */
@Instrumented
public class BeaconMonitoringService extends Service {
    private static final String TAG = BeaconMonitoringService.class.getSimpleName();

    /**
     * Active event taken from the start intent. checkEvent replaces it with the stored copy or
     * with null, and programRegions, markRegion and the notification builders all read it.
     */
    private Event event;
    private BeaconManager beaconManager;
    /**
     * Regions passed to startMonitoring by programRegions; clearRegions stops each one and empties
     * the list.
     */
    private List<Region> monitoredRegions = new ArrayList<Region>();
    /**
     * Holds the beacon history table that markRegion writes and regionHasTriggered reads.
     */
    private BeaconsDatabase bdb;
    /**
     * Created once on the first permitted start command and registered both with
     * LocalBroadcastManager and with the system; null until then.
     */
    private BroadcastReceiver br;
    private ContentObserver observer;
    /**
     * Set by ACTION_BATTERY_LOW and cleared by ACTION_BATTERY_OKAY; while it is true
     * programRegions arms nothing.
     */
    private boolean isLowBattery;
    /**
     * Ranges regions that were entered before the device was close enough to fire them.
     */
    private ProximityMonitor proximityMonitor;

    public static void startService(Context context, String reason) {
        startService(context, reason, null);
    }

    /**
     * Does nothing unless the beacon_triggers feature flag is on and the device has a Bluetooth
     * adapter. The reason extra is only logged. Without an event extra the started service clears
     * its regions instead of programming them.
     */
    public static void startService(Context context, String reason, Event event) {
        if (!ApplicationSettings.isFeatureEnabled("beacon_triggers")) {
            return;
        }
        // if bluetooth is not supported, skip it.
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            return;
        }

        Intent intent = new Intent(context, BeaconMonitoringService.class);
        intent.putExtra("reason", reason);
        if (event != null) {
            intent.putExtra("com.pelnenix.activeEvent", event);
        }

        context.startService(intent);
    }

    /**
     * Checks whether coarse location permission has been granted. Without it, the service does no monitoring.
     */
    @SuppressWarnings("ResourceType")
    private static boolean hasLocationPermissions() {
        return ApplicationDelegate.getContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients use startService.
        throw new UnsupportedOperationException();
    }

    @Override
    public void onCreate() {
        // onCreate only builds the collaborators and listeners; connecting the manager and
        // registering the observer happen in onStartCommand.
        bdb = new BeaconsDatabase(this);

        beaconManager = new BeaconManager(this);
        proximityMonitor = new ProximityMonitor();
        beaconManager.setMonitoringListener(new BeaconManager.MonitoringListener() {
            @Override
            public void onEnteredRegion(Region region, List<Beacon> beacons) {
                // The entered time is written before the triggered check, so history keeps
                // recording entries even after the region has notified.
                markRegion(region, "entered");
                CCLogger.log(TAG, "onEnteredRegion", region.toString());

                if (regionHasTriggered(region)) {
                    return;
                }

                try {
                    // If a beacon already reported with the entry event is close enough, the
                    // notification fires now; otherwise ranging takes over. When the trigger row
                    // is missing or its proximity value is unrecognized, proximityInsideRange
                    // throws and the region is neither fired nor ranged.
                    if (proximityMonitor.proximityInsideRange(region, beacons)) {
                        onRegionProximityReached(region);
                    } else {
                        // start() does nothing when a cycle is already running, so a second
                        // entered region simply joins the running cycle.
                        proximityMonitor.addRegion(region).start();
                    }

                } catch (BeaconMonitorException e) {
                    CCLogger.error(TAG, "onEnteredRegion: ", e.getMessage());
                }
            }

            @Override
            public void onExitedRegion(Region region) {
                if (!hasLocationPermissions()) {
                    return;
                }

                markRegion(region, "exited");

                // Leaving a region stops its ranging, so a region left before reaching proximity
                // can only fire after it is entered again.
                proximityMonitor.removeRegion(region);
            }
        });
        beaconManager.setErrorListener(new BeaconManager.ErrorListener() {
            @Override
            public void onError(Integer errorCode) {
                CCLogger.error(TAG, "beaconManager returned error code " + errorCode);
            }
        });

        // The Handler is bound to the thread that runs onCreate, so onChange is delivered on that
        // thread.
        observer = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                if (!hasLocationPermissions()) {
                    return;
                }

                CCLogger.log(TAG, "onChange " + uri + ", self " + selfChange);
                super.onChange(selfChange);
                // Only the events root URI itself matches here; every other change, including
                // descendant event URIs and the beacon_triggers URI, goes to the else branch.
                if (AppContentProvider.getEventsUri().equals(uri)) {
                    CCLogger.log(TAG, "clearing regions since event deleted at " + uri);
                    // Regions are cleared but not reprogrammed in this branch. checkEvent reloads
                    // the event and may set it to null, after which programRegions returns without
                    // arming anything.
                    clearRegions();
                    clearUnboundHistories();

                    checkEvent();

                } else if (!Event.isSelectedEventEmpty() && "true".equals(EventSetting.settingValueForName("promptedBluetooth"))) {
                    CCLogger.log(TAG, "reprogramming regions since beacon triggers have changed");
                    clearRegions();
                    programRegions();
                }
            }
        };
    }

    @Override
    public void onDestroy() {
        // Teardown order matters: listeners go first so no callback reprograms regions, then
        // regions are cleared while the manager is still connected, then pending ranging runnables
        // are dropped before disconnecting and closing the database.
        getContentResolver().unregisterContentObserver(observer);
        if (this.br != null) {
            unregisterServiceStartedReceiver();
        }
        clearRegions();
        // Removes every pending scan and wait runnable so the ranging cycle cannot restart after
        // the manager is disconnected.
        proximityMonitor.handler.removeCallbacksAndMessages(null);
        beaconManager.disconnect();
        bdb.close();
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Without coarse location permission the service neither announces itself nor observes or
        // monitors anything.
        if (!hasLocationPermissions()) {
            return Service.START_NOT_STICKY;
        }
        // The announcement also reaches this service's own receiver from an earlier start; that
        // receiver ignores it because the app oid matches.
        broadcastServiceStarted();
        registerServiceStartedReceiver();

        // if intent is null, it means being handled due to restart of services with no pending intents
        this.event = (intent != null && intent.hasExtra("com.pelnenix.activeEvent")) ? (Event) intent.getParcelableExtra("com.pelnenix.activeEvent") : null;
        String reason = intent != null ? intent.getStringExtra("reason") : null;
        CCLogger.log(TAG, "onStartCommand event id " + this.event + " because " + reason + ": " + this.event);
        // Unregistering first drops every earlier registration of the observer, so repeated start
        // commands do not stack duplicate callbacks. The events tree is then watched with
        // descendants included.
        getContentResolver().unregisterContentObserver(observer);
        getContentResolver().registerContentObserver(AppContentProvider.getEventsUri(), true, observer);

        // checkEvent both refreshes the event from storage and requires it to be downloaded; on
        // failure the else branch clears all regions.
        if (event != null && checkEvent()) {
            // Service is running with active event, monitoring content provider for the event going away or changing to non-downloaded
            getContentResolver().registerContentObserver(
                    EventContentProvider.buildEntityUri(event, "beacon_triggers").build(), true, observer);
            // connect is asynchronous; regions are only programmed in the ready callback, and
            // clearing first drops the regions armed by any earlier start.
            beaconManager.connect(new BeaconManager.ServiceReadyCallback() {
                @Override
                public void onServiceReady() {
                    clearRegions();
                    // enabledForEvent also checks Bluetooth LE support, the event's beacon feature
                    // and its time window.
                    if (enabledForEvent(BeaconMonitoringService.this, event)) {
                        programRegions();
                    } else {
                        CCLogger.warn(TAG, "could not start beacon monitoring for event.  event=" + event);
                    }
                }
            });
            return START_NOT_STICKY;
        }  else {
            // Service is running without active event, tearing down all regions and listeners
            // with expectation that service will either get stopped or when set to active event, will return to above case
            CCLogger.error(TAG, "no selected event, clearing regions");
            // The observer and receiver stay registered here, so later changes still reach them;
            // with a null event, programRegions returns at once.
            clearRegions();
            return START_NOT_STICKY;
        }
    }

    private void broadcastServiceStarted() {
        // The broadcast carries this app's oid so that copies of this service in other apps, which
        // listen for the same action, stop themselves while this one keeps running.
        Intent intent = new Intent("com.pelnenix.beacon.SERVICE_STARTED");
        intent.putExtra("com.pelnenix.beacon.appOid", getString(R.string.cc_application_oid));
        sendBroadcast(intent);
    }

    /** Drops both registrations of br: the in-app one and the system one. */
    private void unregisterServiceStartedReceiver() {
        // Unregistering only one of the two registrations would leave br receiving through the
        // other.
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(br);
        unregisterReceiver(br);
    }

    /**
     * Stops this service when the beacon service of another app starts, and reacts to
     * background timeouts and battery level changes.
     */
    private void registerServiceStartedReceiver() {
        // The receiver is created once; a later start command drops its earlier registration
        // before registering it again.
        if (br != null) {
            unregisterServiceStartedReceiver();
        } else {
            br = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals("com.pelnenix.beacon.SERVICE_STARTED")) {
                        String appOid = intent.getStringExtra("com.pelnenix.beacon.appOid");
                        // recieving own broadcast.  this is useful since we need to send the broadcast but those that are
                        // competing should stop, we should keep runnning.
                        if (getString(R.string.cc_application_oid).equals(appOid)) {
                            return;
                        }
                        CCLogger.log(TAG, "registerServiceStartedReceiver", intent.toString());
                        // A beacon service from another app has started, so this one stops;
                        // onDestroy then tears everything down.
                        stopSelf();
                    } else if (intent.getAction().equals("com.pelnenix.backgroundTimeoutReached")){
                        // A background timeout clears regions without reprogramming them; they are
                        // armed again only by a later start command, an observer change or a
                        // battery-okay broadcast.
                        clearRegions();
                    } else if (intent.getAction().equals(Intent.ACTION_BATTERY_LOW)) {
                        CCLogger.warn(TAG, "registerServiceStartedReceiver", "Battery Low.  Beacon monitoring will now stop.");
                        isLowBattery = true;
                        clearRegions();
                    } else if (intent.getAction().equals(Intent.ACTION_BATTERY_OKAY)) {
                        // The flag is cleared before programRegions, which would otherwise skip
                        // because of low battery.
                        isLowBattery = false;
                        programRegions();
                    }
                }
            };
        }

        IntentFilter ssIntentFilter = new IntentFilter("com.pelnenix.beacon.SERVICE_STARTED");
        ssIntentFilter.addAction(Intent.ACTION_BATTERY_LOW);
        ssIntentFilter.addAction(Intent.ACTION_BATTERY_OKAY);
        ssIntentFilter.addAction("com.pelnenix.backgroundTimeoutReached");
        // broadcasts sent from within the app
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(br, ssIntentFilter);
        // system broadcasts and broadcasts from other apps
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 on, the exported state is passed explicitly; RECEIVER_EXPORTED lets
            // the SERVICE_STARTED broadcasts of other apps reach this receiver.
            registerReceiver(br, ssIntentFilter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(br, ssIntentFilter);
        }
    }

    @Override
    public boolean stopService(Intent intent) {
        // Regions are cleared only when this call actually stopped a service.
        if (super.stopService(intent)) {
            clearRegions();
            return true;
        }
        return false;
    }

    /**
     * Stops monitoring and ranging for every region but leaves the manager connected, so regions
     * can be programmed again without reconnecting.
     */
    private void clearRegions() {
        try {
            for (Region region : this.monitoredRegions) {
                CCLogger.verbose(TAG, "clearRegions", "stop monitoring " + region);
                beaconManager.stopMonitoring(region);
            }
        } catch (RemoteException e) {
            CCLogger.error(TAG, "error clearing monitored regions: " + e.getMessage());
        }
        // Iterates over a copy because removeRegion removes from activeRegions, and changing the
        // live list while iterating it would throw ConcurrentModificationException.
        for (Region region : new ArrayList<Region>(proximityMonitor.activeRegions)) {
            proximityMonitor.removeRegion(region);
        }
        this.monitoredRegions.clear();
    }

    private boolean checkEvent() {
        if (event == null) {
            return false;
        }
        // The lookup is by oid, so a deleted event leaves the field null and later programming
        // does nothing.
        event = SyncObject.findFirstByOid(Event.class, event.getOid());
        return (event != null && event.isDownloaded());
    }

    /**
     * A region counts as triggered when any history row for its identifier, the trigger oid, has a
     * notified time; markRegion writes that time after a notification.
     */
    private boolean regionHasTriggered(Region region) {
        Cursor all = null;
        try {
            SQLiteDatabase db = bdb.getReadableDatabase();
            String[] selectionArgs = { region.getIdentifier() };
            all = SQLiteInstrumentation.query(db, "history", null, "region=? AND notified IS NOT NULL",
                    selectionArgs, null, null, null, null);
            return all.getCount() > 0;
        } finally {
            if (all != null) {
                all.close();
            }
        }
    }


    /**
     *  Remove entries in beacon history db for events which are no longer downloaded.
     */
    void clearUnboundHistories() {
        // With no downloaded events the where clause "1" matches every row, so all history is
        // deleted; otherwise rows are deleted whose event_oid is not among the downloaded oids,
        // one placeholder per oid.
        String[] oids = getDownloadedEventOids();

        SQLiteDatabase db = bdb.getWritableDatabase();
        if (oids.length == 0) {
            SQLiteInstrumentation.delete(db, "history", "1", null);
        } else {
            String where = getDeleteWhereClause(oids.length);
            SQLiteInstrumentation.delete(db, "history", where, oids);
        }
    }

    @NonNull
    String getDeleteWhereClause(int records) {
        StringBuilder where = new StringBuilder();
        if (records > 0) {
            where.append("event_oid").append(" not in (");
        }
        for (int i = 0; i < records; i++) {
            where.append("?,");
        }
        if (records > 0) {
            where.append(")");
        }

        // drop the trailing comma before the closing parenthesis
        return where.toString().replace(",)", ")");
    }

    @NonNull
    String[] getDownloadedEventOids() {
        DatabaseQueryHelper db = new DatabaseQueryHelper();

        Cursor events = null;
        try {
            // The downloaded flag is stored either as "t" or as "1", and both count as downloaded.
            events = db.query(DBContext.DBContextType.APP, "events",
                    new String[] {"oid"}, "is_downloaded in (?, ?)", new String[] {"t", "1"}, null, null, null);

            List<String> oids = new ArrayList<String>();
            // An empty or null cursor yields an empty array rather than null, which
            // clearUnboundHistories relies on for its length check.
            if (events != null && events.moveToFirst()) {
                do {
                    oids.add(events.getString(events.getColumnIndex("oid")));
                } while (events.moveToNext());
            }
            return oids.toArray(new String[oids.size()]);
        } finally {
            if (events != null) {
                events.close();
            }
        }
    }

    /**
     * Arms one monitored region per trigger that passes the background, time window and
     * already-triggered checks, then schedules an alarm for the next moment the set of triggers in
     * their windows changes.
     */
    private void programRegions() {
        if (this.event == null) {
            return;
        }
        if (this.isLowBattery) {
            CCLogger.warn(TAG, "programRegions", "skipping due to low battery conditions.");
            return;
        }

        // Without the app database nothing is armed and no alarm is scheduled.
        SQLiteDatabaseHolder appDb = StorageManager.getInstance().getWritableDatabase();
        if (appDb == null) {
            return;
        }

        // "rowid _id" exposes the rowid as an _id column next to all other columns.
        String[] projection = {"rowid _id", "*"};
        Cursor triggers = appDb.query("beacon_triggers",
                projection, null, null, null, null, null);
        if (triggers == null) {
            return;
        }

        // Every trigger is judged against this single instant.
        long now = System.currentTimeMillis();
        boolean isAppBackgrounded = !ApplicationDelegate.isForegrounded();
        long nextProgrammingInterval = Long.MAX_VALUE;
        while (triggers.moveToNext()) {
            String name = triggers.getString(triggers.getColumnIndex("name"));

            String notifyWhen = triggers.getString(triggers.getColumnIndex("notify_when"));
            // While the app is in the background only triggers with notify_when "always" are
            // armed; the skipped ones add nothing to the alarm time and wait for a later start.
            if (isAppBackgrounded && !"always".equals(notifyWhen)) {
                CCLogger.log(TAG, "skipping " + name + " while backgrounded");
                continue;
            }

            String startAt = triggers.getString(triggers.getColumnIndex("start_at"));
            String endAt = triggers.getString(triggers.getColumnIndex("end_at"));
            // Windows are read in the event's time zone. A trigger outside its window that starts
            // later pulls the alarm earlier; one that has already ended, or whose start cannot be
            // parsed and counts as 0, adds nothing.
            if (!SyncDateHelper.isTimeWithinWindow(now, startAt, endAt, TimeZone.getTimeZone(this.event.getTimeZone()))) {
                CCLogger.log(TAG, "skipping " + name + ", starts " + startAt + ", ends " + endAt);
                Date startDate = SyncDateHelper.getDate(startAt, TimeZone.getTimeZone(this.event.getTimeZone()));
                long startMillis = startDate != null ? startDate.getTime() : 0;
                if (startMillis > now) {
                    nextProgrammingInterval = Math.min(nextProgrammingInterval, startMillis);
                }
                continue;
            }
            // An armed trigger's end time is also a candidate. Example: at 10:00, trigger A runs
            // 9:00 to 12:00 and trigger B starts at 11:00, so the alarm is set for 11:00, when a
            // fresh start re-arms A and B together.
            nextProgrammingInterval = Math.min(nextProgrammingInterval, SyncDateHelper.getDate(endAt, TimeZone.getTimeZone(this.event.getTimeZone())).getTime());

            String id = triggers.getString(triggers.getColumnIndex("oid"));
            String uuid = triggers.getString(triggers.getColumnIndex("beacon_id_uuid"));
            Integer major = triggers.getInt(triggers.getColumnIndex("beacon_id_major"));
            Integer minor = triggers.getInt(triggers.getColumnIndex("beacon_id_minor"));
            // The region identifier is the trigger oid, which onRegionProximityReached and
            // getProximityForRegion use to find the row again.
            Region region = new Region(id, uuid, major, minor);

            // Already-notified regions are not monitored, although their window end has already
            // counted toward the alarm time.
            if (regionHasTriggered(region)) {
                CCLogger.log(TAG, "skipping " + name + " because it has been triggered. ");
                continue;
            }

            CCLogger.log(TAG, "start monitoring " + name + " from " + startAt + " to " + endAt + ": " + region);
            try {
                // A region joins monitoredRegions only when startMonitoring did not throw.
                this.beaconManager.startMonitoring(region);
                this.monitoredRegions.add(region);
            } catch (RemoteException e) {
                CCLogger.error(TAG, "error programming " + name + ": " + region + ": " + e.getMessage());
            }
        }
        triggers.close();

        // Long.MAX_VALUE means no trigger produced a future time, so no alarm is set.
        if (nextProgrammingInterval < Long.MAX_VALUE) {
            CCLogger.log(TAG, "scheduling reprogramming for " + DateFormat.getDateTimeInstance().format(nextProgrammingInterval));
            AlarmManager alarmMgr = (AlarmManager)getSystemService(ALARM_SERVICE);
            Intent intent = new Intent(this, BeaconMonitoringService.class);
            intent.putExtra("reason", "scheduled");
            intent.putExtra("com.pelnenix.activeEvent", this.event);
            // The PendingIntent has a fixed request code and FLAG_UPDATE_CURRENT, and
            // AlarmManager.set replaces an earlier alarm for an equal PendingIntent, so only the
            // latest scheduled time stays pending. It delivers a start command with reason
            // "scheduled" and the current event.
            alarmMgr.set(AlarmManager.RTC_WAKEUP, nextProgrammingInterval, PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
    }

    /**
     * Returns true once the trigger row has been handled, even when its url scheme matches no
     * notification; returns false when the database is missing, the row is absent or a
     * DatabaseException is thrown. ProximityMonitor stops ranging the region only on true.
     */
    boolean onRegionProximityReached(@NonNull Region region) {
        CCLogger.log(TAG, "onRegionProximityReached", region.toString());
        Cursor trigger = null;
        try {
            SQLiteDatabaseHolder appDb = StorageManager.getInstance().getWritableDatabase();
            if (appDb == null) {
                return false;
            }

            String[] projection = {"rowid _id","*"};
            String selection = "oid" + "=?";
            String[] selectionArgs = {region.getIdentifier()};
            trigger = appDb.query("beacon_triggers", projection, selection,
                    selectionArgs, null, null, null);
            if (trigger == null) {
                return false;
            } else if (trigger.getCount() == 0) {
                CCLogger.error(TAG, "onRegionProximityReached", "no region " + region.getIdentifier() + " in beacon_triggers");
                return false;
            }
            trigger.moveToNext();

            // The trigger's pk becomes the notification id under a fixed tag, so a later
            // notification for the same trigger replaces the earlier one.
            int pk = trigger.getInt(trigger.getColumnIndex("pk"));
            String urlStr = trigger.getString(trigger.getColumnIndex("url"));

            Uri uri = Uri.parse(urlStr);
            // The analytics action is logged before dispatch, whatever the url scheme.
            logBeaconEvent(trigger, uri);
            // getScheme() is null for a relative or empty url, which matches no branch. Any
            // other unmatched scheme shows no notification but is still marked notified below.
            if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
                notifyWeb(uri, pk);
            } else if ("nx".equals(uri.getScheme()) && "detail".equals(uri.getAuthority())) {
                notifyDetail(uri, pk);
            } else if ("nx".equals(uri.getScheme()) && "beaconNotification".equals(uri.getAuthority())) {
                notifyMessage(uri, pk);
            }
            // The notified time makes regionHasTriggered true, which blocks this region on later
            // entries and later programming.
            markRegion(region, "notified");
            try {
                // Monitoring stops here, but the region stays in monitoredRegions until
                // clearRegions runs.
                beaconManager.stopMonitoring(region);
            } catch (RemoteException e) {
                CCLogger.error(TAG, "failed to stop monitoring region=" + region);
            }
            return true;
        } catch (DatabaseException e) {
            CCLogger.error(TAG, "error handling " + region + ": " + e.getMessage());
            return false;
        } finally {
            if (trigger != null) {
                trigger.close();
            }
        }
    }

    /**
     * Writes the current time into the column named by field, one of "entered", "exited" or
     * "notified". When the insert is ignored on a conflict, insertWithOnConflict returns -1 and
     * the rows for this region are updated with the same values instead, so times already stored
     * in other columns are kept.
     */
    void markRegion(@NonNull Region region, @NonNull String field) {
        ContentValues values = new ContentValues();
        values.put("region", region.getIdentifier());
        values.put("event_oid", event.getOid());
        values.put(field, System.currentTimeMillis());

        SQLiteDatabase db = bdb.getWritableDatabase();
        long rowid = SQLiteInstrumentation.insertWithOnConflict(db, "history",
                null, values, SQLiteDatabase.CONFLICT_IGNORE);
        if (rowid == -1) {
            db = bdb.getWritableDatabase();
            String where = "region" + "=?";
            String[] whereArgs = { region.getIdentifier() };
            SQLiteInstrumentation.update(db, "history", values, where, whereArgs);
        }

        // Tells observers of the history table that it changed.
        BeaconHistoryTable.notifyChanged(this);
    }

    void logBeaconEvent(@NonNull Cursor trigger, @NonNull Uri uri) {
        // Without an active event nothing is logged.
        if (this.event == null) {
            return;
        }
        // The analytics type is derived from the url by BeaconTrigger.Type.typeForUri.
        logBeaconEvent(trigger.getString(trigger.getColumnIndex("oid")),
                BeaconTrigger.Type.typeForUri(uri).getValue(), this.event);
    }
    /**
     * Records the trigger oid and url type under EVENT_BEACON_TRIGGERED, attached to the given
     * event.
     */
    void logBeaconEvent(@NonNull String beaconOid, @NonNull String uriType, @NonNull Event event) {
        TrackedParameterMap paramMap = new TrackedParameterMap();
        paramMap.put(TrackedParameterType.TYPE, uriType);
        paramMap.put(TrackedParameterType.ENTITY_RECORD_OID, beaconOid);
        AnalyticsEngine.logAction(TrackedActionType.EVENT_BEACON_TRIGGERED, paramMap, event);
    }

    /**
     * Shows the full url in bold; tapping opens it with an ACTION_VIEW intent, and auto-cancel
     * dismisses the notification.
     */
    void notifyWeb(@NonNull Uri uri, int notificationId) {
        NotificationCompat.Builder mBuilder = NotificationHelper.buildNotification(event, this);

        SpannableString ss1=  new SpannableString(uri.toString());

        mBuilder.setSmallIcon(R.drawable.beacon_notification);
        // The bold span covers the whole url text.
        ss1.setSpan(new StyleSpan(Typeface.BOLD), 0, uri.toString().length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        mBuilder.setContentText(ss1);
        mBuilder.setTicker("Tap for more info.");
        mBuilder.setSubText("Tap for more info.");
        mBuilder.setAutoCancel(true);
        mBuilder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(Intent.ACTION_VIEW).setData(uri), PendingIntent.FLAG_IMMUTABLE));

        int mNotificationId = notificationId;
        // Gets an instance of the NotificationManager service
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                .notify("com.pelnenix.beacon.notification", mNotificationId, mBuilder.build());
    }

    /**
     * The tableName query parameter selects the model class and oid selects the object; when no
     * object is found the error is logged and nothing is shown.
     */
    void notifyDetail(@NonNull Uri uri, int notificationId) {
        String tableName = uri.getQueryParameter("tableName");
        String oid = uri.getQueryParameter("oid");

        SyncObject obj = SyncObject.findFirstByOid(EntityMetadata.modelClassForTableName(tableName), oid);
        if (obj == null) {
            CCLogger.error(TAG, "cannot find " + tableName + ":" + oid);
            return;
        }

        // Organizations keep their display name in organization_name, all other tables in name.
        String name = obj.getAsString("organizations".equals(tableName) ? "organization_name" : "name");

        Uri i;
        // Without an event the navigation uri is null, so the broadcast intent carries no data.
        if (null == event) {
            i = null;
        } else {
            i = GlobalNavigationReceiver.generateGlobalNavigationUri(uri, event.getOid());
        }


        String notifyText;
        // Organizations, activities and every other table each get their own prompt text.
        if ("organizations".equals(tableName)) {
            notifyText = "Check us out!";
        } else if ("activities".equals(tableName)) {
            notifyText = getString(R.string.beacon_here_visit_page);
        } else {
            notifyText = getString(R.string.beacon_tap_to_view_page);
        }
        NotificationCompat.Builder mBuilder = NotificationHelper.buildNotification(event, this);
        mBuilder.setSmallIcon(R.drawable.beacon_notification);
        mBuilder.setTicker(notifyText);
        mBuilder.setSubText(notifyText);
        // A null name gives empty text with a zero-length span.
        SpannableString ss1=  new SpannableString(name == null ? "" : name);
        ss1.setSpan(new StyleSpan(Typeface.BOLD), 0, name == null ? 0 : name.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        mBuilder.setContentText(ss1);
        mBuilder.setAutoCancel(true);
        // Tapping sends a broadcast to GlobalNavigationReceiver carrying the navigation uri.
        mBuilder.setContentIntent(PendingIntent.getBroadcast(this, 0,
                new Intent(Intent.ACTION_VIEW).setData(i).setClass(this, GlobalNavigationReceiver.class), PendingIntent.FLAG_IMMUTABLE));

        int mNotificationId = notificationId;
        // Gets an instance of the NotificationManager service
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                .notify("com.pelnenix.beacon.notification", mNotificationId, mBuilder.build());
    }

    /**
     * The message query parameter is used as ticker, content text and expanded text.
     */
    void notifyMessage(@NonNull Uri uri, int notificationId) {
        NotificationCompat.Builder builder = NotificationHelper.buildNotification(event, this);

        builder.setSmallIcon(R.drawable.beacon_notification);
        builder.setTicker(uri.getQueryParameter("message"));
        builder.setContentText(uri.getQueryParameter("message"));

        NotificationHelper.buildBigNotification(event, builder, uri.getQueryParameter("message"), null);
        builder.setAutoCancel(true);

        // The content intent has no action, data or target class.
        Intent noAction = new Intent();
        PendingIntent pendingNoIntent = PendingIntent.getActivity(getApplicationContext(), 0, noAction, PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingNoIntent);

        // Gets an instance of the NotificationManager service
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                .notify("com.pelnenix.beacon.notification", notificationId, builder.build());
    }

    /**
     * Signals that a region's expected proximity could not be read or mapped; inner so it can be
     * thrown from ProximityMonitor.
     */
    class BeaconMonitorException extends Exception {
        public BeaconMonitorException(String detailMessage) {
            super(detailMessage);
        }

        public BeaconMonitorException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }
    }


    /**
     * Ranges entered regions in a repeating cycle on one Handler: rangeForDuration starts ranging
     * every active region and schedules pauseRanging, which stops ranging and schedules
     * rangeForDuration again. The cycle ends once activeRegions is empty at the start of a scan
     * phase, and start() begins a new one.
     */
    @Instrumented
    class ProximityMonitor {
        /**
         * In the foreground a cycle is 9 seconds of scanning then 9 seconds of waiting; in the
         * background it is 4 seconds of scanning then 26, so ranging runs about 4 of every 30
         * seconds.
         */
        private final long SCAN_DURATION = TimeUnit.SECONDS.toMillis(9);
        private final long WAIT_PERIOD = TimeUnit.SECONDS.toMillis(9);

        private final long SCAN_DURATION_BACKGROUND = TimeUnit.SECONDS.toMillis(4);
        private final long WAIT_PERIOD_BACKGROUND = TimeUnit.SECONDS.toMillis(26);

        private final List<Region> activeRegions = new ArrayList<>();
        /**
         * Required proximity per region identifier, filled by addRegion and read by the ranging
         * listener.
         */
        private final Map<String, Utils.Proximity> proximityFilters = new HashMap<>();

        /**
         * Created with the service in onCreate, so the cycle runs on that thread; onDestroy clears
         * its pending callbacks.
         */
        private Handler handler = new Handler();

        private BeaconManager.RangingListener listener;
        /**
         * True while no cycle is scheduled; start sets it false and rangeForDuration sets it true
         * when there is nothing left to range.
         */
        boolean isPaused = true;


        @NonNull
        protected BeaconManager.RangingListener getListener() {
            // A single listener is created lazily and shared by all regions; startRanging installs
            // it before each ranging call.
            if (listener == null) {
                listener = new BeaconManager.RangingListener() {
                    @Override
                    public void onBeaconsDiscovered(@Nullable Region region, @Nullable List<Beacon> beacons) {
                        if (beacons == null || region == null) {
                            return;
                        }
                        CCLogger.log(TAG, String.format("onBeaconsDiscovered: encountered %s beacons while ranging for %s beacons.", beacons.size(), activeRegions.size()));

                        Utils.Proximity expectedProximity = proximityFilters.get(region.getIdentifier());

                        if (expectedProximity == null) {
                            // no proximity filter is known for this region, so stop ranging it
                            removeRegion(region);
                            return;
                        }

                        for (Beacon beacon : beacons) {
                            Utils.Proximity beaconProximity = Utils.computeProximity(beacon);
                            CCLogger.verbose(TAG, "onBeaconsDiscovered: ", "beacon=" + beacon + " proximity=" + beaconProximity);


                            // An UNKNOWN proximity ends the loop, so beacons after it in the list
                            // are not checked in this round.
                            if (Utils.Proximity.UNKNOWN == beaconProximity) {
                                break;
                            }
                            if (proximityInsideRange(expectedProximity, beaconProximity)) {
                                // Only when handling succeeded is the region dropped; on false it
                                // keeps ranging and can fire on a later discovery.
                                if (onRegionProximityReached(region)) {
                                    // no reason to continue ranging if we've already triggered
                                    removeRegion(region);
                                }
                                break;
                            }
                        }
                    }
                };
            }

            return listener;
        }

        /**
         * True as soon as one beacon is close enough, and false for an empty list. An unrecognized
         * stored proximity maps to UNKNOWN and raises an exception instead of a result.
         */
        public boolean proximityInsideRange(Region region, List<Beacon> beacons) throws BeaconMonitorException {
            Utils.Proximity expectedProximity = getProximityForRegion(region);

            if (expectedProximity == Utils.Proximity.UNKNOWN) {
                throw new BeaconMonitorException("region format undefined. region=" + region);
            }

            for (Beacon beacon : beacons) {
                Utils.Proximity beaconProximity = Utils.computeProximity(beacon);
                if (proximityInsideRange(expectedProximity, beaconProximity)) {
                    return true;
                }
            }
            return false;
        }

        Utils.Proximity getProximityForRegion(Region region) throws BeaconMonitorException {
            SQLiteDatabaseHolder appDb = StorageManager.getInstance().getWritableDatabase();
            // A missing or closed database is reported as an exception rather than a proximity.
            if (appDb == null || !appDb.isOpen()) {
                throw new BeaconMonitorException("db null generating proximity for region");
            }

            Cursor trigger = null;
            try {
                String[] projection = {"proximity"};
                String selection = "oid" + " = ?";
                String[] selectionArgs = {region.getIdentifier()};
                trigger = appDb.query("beacon_triggers", projection, selection, selectionArgs, null, null, null, null);
                if (trigger == null || trigger.getCount() == 0) {
                    throw new BeaconMonitorException("trigger unknown for region=" + region);
                }
                trigger.moveToFirst();
                String proximity = trigger.getString(trigger.getColumnIndex("proximity"));
                return rawProximityToBeaconProximity(proximity);
            } catch (IllegalArgumentException e) {
                CCLogger.error(TAG, "getProximityForRegion", "failed to turn db entry into Proximity.", e);
                throw new BeaconMonitorException("failed to bind trigger to proximity", e);
            } finally {
                if (trigger != null) {
                    trigger.close();
                }
            }
        }

        /**
         * A detected proximity is inside range when it is at least as close as the expected one.
         */
        boolean proximityInsideRange(@NonNull Utils.Proximity expected, @NonNull Utils.Proximity detected) {
            // Example: expected NEAR is 2; a detected IMMEDIATE is 3, so 2 <= 3 and it is in
            // range, while a detected FAR is 1 and is out of range. An expected UNKNOWN (0) would
            // accept any proximity.
            return valueForProximity(expected) <= valueForProximity(detected);
        }

        private int valueForProximity(@NonNull Utils.Proximity p) {
            switch(p) {
                case IMMEDIATE:
                    return 3;
                case NEAR:
                    return 2;
                case FAR:
                    return 1;
                default:
                    return 0;
            }
        }

        /**
         * The stored words are one step closer than the constant names: "near" maps to IMMEDIATE,
         * "moderate" to NEAR and "far" to FAR; null or any other value maps to UNKNOWN.
         */
        Utils.Proximity rawProximityToBeaconProximity(String proximity) {
            if (proximity != null) {
                if ("near".equals(proximity)) {
                    return Utils.Proximity.IMMEDIATE;
                } else if ("moderate".equals(proximity)) {
                    return Utils.Proximity.NEAR;
                } else if ("far".equals(proximity)) {
                    return Utils.Proximity.FAR;
                }
            }
            return Utils.Proximity.UNKNOWN;
        }

        private void startRanging(Region region) {
            beaconManager.setRangingListener(getListener());
            try {
                beaconManager.startRanging(region);
            } catch (RemoteException e) {
                CCLogger.error(TAG, "startRanging", "encountered exception while attempting to range", e);
            }
        }

        /**
         * A null region is ignored.
         */
        private void stopRanging(@Nullable Region region) {
            if (region != null) {
                try {
                    beaconManager.stopRanging(region);
                } catch (RemoteException e) {
                    CCLogger.error(TAG, "stopRanging", "encountered exception while attempting to range", e);
                }
            }
        }

        /**
         * The region is added even when its proximity lookup fails, in which case it has no
         * filter. Returns this so the caller can chain start().
         */
        public ProximityMonitor addRegion(Region region) {
            activeRegions.add(region);
            try {
                Utils.Proximity proximity = getProximityForRegion(region);
                proximityFilters.put(region.getIdentifier(), proximity);
            } catch (BeaconMonitorException e) {
                CCLogger.error(TAG, "addRegion", "failed to convert proximity to region. region=" + region);
            }
            return this;
        }

        /**
         * Removes the first matching entry and the filter, and stops ranging even when the region
         * was not in the list.
         */
        public void removeRegion(Region region) {
            activeRegions.remove(region);
            proximityFilters.remove(region.getIdentifier());

            stopRanging(region);
        }

        private void start() {
            // Starting while a cycle is already running would schedule a second, parallel chain of
            // scan and wait runnables.
            if (activeRegions.isEmpty() || !isPaused) {
                return;
            }

            isPaused = false;
            rangeForDuration();
        }

        /**
         * Read at the start of each phase, so a change between foreground and background takes
         * effect at the next phase.
         */
        private long getScanDuration() {
            return ApplicationDelegate.isForegrounded() ? SCAN_DURATION : SCAN_DURATION_BACKGROUND;
        }

        private long getWaitPeriod() {
            return ApplicationDelegate.isForegrounded() ? WAIT_PERIOD : WAIT_PERIOD_BACKGROUND;
        }

        /**
         * The emptiness check is the only place that ends the cycle; pauseRanging always schedules
         * another call here.
         */
        private void rangeForDuration() {
            if (isPaused) {
                return;
            }

            if (activeRegions.isEmpty()) {
                isPaused = true;
                CCLogger.verbose(TAG, "rangeForDuration", "Ranging Paused.  No more regions to range.");
                return;
            }


            long scanDuration = getScanDuration();
            CCLogger.log(TAG, String.format("Ranging Started.  scheduling stop after %s millis.  activeRegions=%s", scanDuration, activeRegions.size()));
            for (Region r : activeRegions) {
                startRanging(r);
            }

            long triggerAt = scanDuration;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pauseRanging();
                }
            }, triggerAt);
        }

        /**
         * Stops ranging every active region but never checks isPaused, so the next scan phase is
         * always scheduled.
         */
        private void pauseRanging() {
            long waitPeriod = getWaitPeriod();
            CCLogger.log(TAG, String.format("Ranging Finished.  scheduling restart after %s millis.  activeRegions=%s", waitPeriod, activeRegions.size()));
            for (Region r : activeRegions) {
                stopRanging(r);
            }

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    rangeForDuration();
                }
            }, waitPeriod);
        }
    }


    /**
     * The first block only logs event dates when the event lies outside its window; it does not
     * affect the result.
     */
    public static boolean enabledForEvent(Context service, Event event) {
        if (hasLocationPermissions() && event != null && !event.isTimeWithinEventWindow(System.currentTimeMillis(), TimeUnit.DAYS.toMillis(1))) {
            CCLogger.verbose(TAG, "enabledForEvent: ", String.format("event start_date=%s long=%s end_date=%s long=%s currentTime=%s",
                    event.getStartDateUtc(), event.getStartDateUtc().getTime(),
                    event.getEndDateUtc(), event.getEndDateUtc().getTime(),
                    System.currentTimeMillis()

            ));
        }
        // True only when the device supports Bluetooth LE, the event is present, its
        // BEACON_TRIGGERS feature is enabled and isTimeWithinEventWindow passes for the current
        // time with one day in milliseconds as the second argument.
        return !(!service.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                || event == null
                || !event.featureEnabled(Event.Feature.BEACON_TRIGGERS)
                || !event.isTimeWithinEventWindow(System.currentTimeMillis(), TimeUnit.DAYS.toMillis(1)));
    }
}
