// Stand-in for the Estimote Android SDK (com.estimote.sdk, 0.x BeaconManager), which is not served
// by the registry and needs a Bluetooth LE radio. This plain stand-in keeps the monitored and
// ranged regions and reports beacons handed to it through simulateScan(context, beacons) (by tests
// or a debug tool: the radio of the device that context runs on) the way the SDK reports a scan:
// enter/exit events for monitored regions and discovery lists for ranged ones, on the main thread.
package com.estimote.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class BeaconManager {
    public interface ServiceReadyCallback {
        void onServiceReady();
    }

    public interface MonitoringListener {
        void onEnteredRegion(Region region, List<Beacon> beacons);

        void onExitedRegion(Region region);
    }

    public interface RangingListener {
        void onBeaconsDiscovered(Region region, List<Beacon> beacons);
    }

    public interface ErrorListener {
        void onError(Integer errorCode);
    }

    private static final Set<BeaconManager> CONNECTED = Collections.synchronizedSet(new LinkedHashSet<>());

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<Region> monitored = new LinkedHashSet<>();
    private final Set<Region> ranged = new LinkedHashSet<>();
    private final Set<Region> inside = new HashSet<>();
    private MonitoringListener monitoringListener;
    private RangingListener rangingListener;
    private ErrorListener errorListener;
    private boolean connected;
    private final Context application;

    public BeaconManager(Context context) {
        this.application = context.getApplicationContext();
    }

    /**
     * Unlike the SDK, which binds its Bluetooth beacon service before calling back, this only
     * marks the manager connected and posts the callback to the main thread; no scanning starts.
     */
    public void connect(ServiceReadyCallback callback) {
        connected = true;
        CONNECTED.add(this);
        if (callback != null) {
            mainHandler.post(callback::onServiceReady);
        }
    }

    public void disconnect() {
        connected = false;
        CONNECTED.remove(this);
        synchronized (this) {
            monitored.clear();
            ranged.clear();
            inside.clear();
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public void setMonitoringListener(MonitoringListener listener) {
        this.monitoringListener = listener;
    }

    public void setRangingListener(RangingListener listener) {
        this.rangingListener = listener;
    }

    public void setErrorListener(ErrorListener listener) {
        this.errorListener = listener;
    }

    public synchronized void startMonitoring(Region region) throws RemoteException {
        checkConnected();
        monitored.add(region);
    }

    public synchronized void stopMonitoring(Region region) throws RemoteException {
        checkConnected();
        monitored.remove(region);
        inside.remove(region);
    }

    public synchronized void startRanging(Region region) throws RemoteException {
        checkConnected();
        ranged.add(region);
    }

    public synchronized void stopRanging(Region region) throws RemoteException {
        checkConnected();
        ranged.remove(region);
    }

    public synchronized List<Region> getMonitoredRegions() {
        return new ArrayList<>(monitored);
    }

    public synchronized List<Region> getRangedRegions() {
        return new ArrayList<>(ranged);
    }

    private void checkConnected() throws RemoteException {
        if (!connected) {
            if (errorListener != null) {
                ErrorListener listener = errorListener;
                mainHandler.post(() -> listener.onError(-1));
            }
            throw new RemoteException("BeaconManager is not connected");
        }
    }

    /**
     * The managers connected to the beacon service in the application of this context.
     */
    public static List<BeaconManager> connected(Context context) {
        Context app = context.getApplicationContext();
        List<BeaconManager> managers = new ArrayList<>();
        synchronized (CONNECTED) {
            for (BeaconManager manager : CONNECTED) {
                if (manager.application == app) {
                    managers.add(manager);
                }
            }
        }
        return managers;
    }

    /**
     * Reports one scan result (the beacons now in range) to every manager connected in the
     * application of this context.
     */
    public static void simulateScan(Context context, Collection<Beacon> beaconsInRange) {
        for (BeaconManager manager : connected(context)) {
            manager.onScan(new ArrayList<>(beaconsInRange));
        }
    }

    private void onScan(List<Beacon> beacons) {
        List<Runnable> events = new ArrayList<>();
        synchronized (this) {
            for (Region region : monitored) {
                List<Beacon> matching = matching(region, beacons);
                boolean wasInside = inside.contains(region);
                if (!matching.isEmpty() && !wasInside) {
                    inside.add(region);
                    events.add(() -> {
                        if (monitoringListener != null) {
                            monitoringListener.onEnteredRegion(region, matching);
                        }
                    });
                } else if (matching.isEmpty() && wasInside) {
                    inside.remove(region);
                    events.add(() -> {
                        if (monitoringListener != null) {
                            monitoringListener.onExitedRegion(region);
                        }
                    });
                }
            }
            for (Region region : ranged) {
                List<Beacon> matching = matching(region, beacons);
                events.add(() -> {
                    if (rangingListener != null) {
                        rangingListener.onBeaconsDiscovered(region, matching);
                    }
                });
            }
        }
        for (Runnable event : events) {
            mainHandler.post(event);
        }
    }

    private static List<Beacon> matching(Region region, List<Beacon> beacons) {
        List<Beacon> result = new ArrayList<>();
        for (Beacon beacon : beacons) {
            if (region.matches(beacon)) {
                result.add(beacon);
            }
        }
        return result;
    }
}
