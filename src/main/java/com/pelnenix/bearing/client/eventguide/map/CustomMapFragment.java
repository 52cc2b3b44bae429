/*
 * Displays a map made of locally stored image tiles on a Google map whose own base map is turned
 * off, and keeps the camera within that image. If the active event's tiles are not on the device,
 * it either shows an offline alert or starts a download through MapInflateManager. While the
 * download runs, a local broadcast receiver updates a progress dialog. When the receiver learns
 * the download is ready, it rebuilds the whole map setup. Every dialog is shown and looked up
 * under the single tag "map_dialog", so the setup code, the receiver and the dialog factory all
 * share that one slot. The receiver is registered only when a download is needed, and it is
 * removed on failure, on ready, or when the fragment stops.
 */
package com.pelnenix.bearing.client.eventguide.map;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.dialog.ThemedProgressDialogFragment;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.maps.model.location.LocationWrapperFactory;
import com.pelnenix.bearing.client.maps.model.tileprovider.FilesystemTileSource;
import com.pelnenix.bearing.client.model.ISuccessFailure;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.CCLogger;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.VisibleRegion;

public class CustomMapFragment extends BaseExtendedMapFragment implements ISuccessFailure,
        ManagedPermissionActivity {
    private static final String TAG = CustomMapFragment.class.getSimpleName();
    /**
     * Created once on the first setup and reused when setup runs again; onDestroyView shuts it
     * down but does not clear the field.
     */
    private CustomTileProvider tileProvider;
    private FilesystemTileSource tileSource;
    /**
     * Built from the first Map seen, then reused by every later setup call, the camera listener
     * and resetToCenter.
     */
    private ImageMapHelper mapHelper;
    /**
     * Non-null only while a receiver is registered with LocalBroadcastManager; unregisterReceiver
     * resets it to null.
     */
    private BroadcastReceiver mapReadyReceiver;

    @Override
    protected void setupGoogleMap() {
        // The base class runs first; if it yields no GoogleMap or no Map, nothing below is set up.
        super.setupGoogleMap();
        final GoogleMap gMap = getExtendedMap();
        if (gMap == null) return;

        Map theMap = getTheMap();
        if (theMap == null) return;

        if (mapHelper == null) {
            mapHelper = new ImageMapHelper(theMap);
        }

        SyncObject activeEvent = ActiveEventHelper.getActiveEvent(getActivity());
        // The download path runs only when an active event exists and its tiles are missing. With
        // no active event, no download starts and the tile source gets no base path.
        if (activeEvent != null && !mapHelper.tilesExistLocally(activeEvent.getOid())) {
            if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
                // When offline, the alert is shown and setup returns before the overlay and camera
                // listener are added, so the map stays blank.
                showDialog(2);
                return;
            }
            else {
                // The receiver is registered before any download starts, so broadcasts for this
                // map reach the fragment even if loading finishes quickly.
                registerMapInflaterReceiver();
                if (MapInflateManager.getInstance().isWorking() &&
                        MapInflateManager.getInstance().isUpdating(getTheMap())) {
                    // A download of this map is already running, so only the progress dialog is
                    // shown; onCreateDialog returns null when one already exists.
                    showDialog(1);
                }
                else {
                    MapInflateManager manager = MapInflateManager.getInstance();
                    manager.setContext(getActivity());
                    manager.loadSingleMap(getTheMap(), null);
                    // Any dialog under the shared tag is dismissed so that a fresh progress dialog
                    // takes its place.
                    DialogFragment dialogBox = getDialogFragment();
                    if (dialogBox != null) {
                        dialogBox.dismiss();
                    }
                    showDialog(1);
                }
            }
        }

        // The tile source uses 256 px PNG tiles. There is no return after a download starts, so
        // the overlay is still installed, and missing files get transparent tiles or none until
        // MAP_READY re-runs this method.
        if (tileSource == null) {
            tileSource = new FilesystemTileSource(
                    256,
                    ".png");
            if (activeEvent != null) {
                tileSource.setBasePath(FilesystemUtil.getFullLocalPathFor(
                        theMap.getFullTileBaseDir(activeEvent.getOid())
                ));
            }
        }

        if (tileProvider == null) {
            tileProvider = new CustomTileProvider(tileSource);
        }

        // The camera move is posted 100 ms later instead of being made now. It restores the last
        // recorded cameraPosition, or fits the map bounds when none has been recorded.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (cameraPosition == null) {
                    resetToCenter(gMap);
                }
                else {
                    gMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }
            }
        }, 100);

        // MAP_TYPE_NONE hides Google's own tiles, so only the custom overlay is drawn.
        gMap.setMapType(GoogleMap.MAP_TYPE_NONE);

        TileOverlayOptions opts = new TileOverlayOptions();
        opts.tileProvider(tileProvider);
        gMap.addTileOverlay(opts);
        gMap.getUiSettings().setRotateGesturesEnabled(false);
        gMap.getUiSettings().setTiltGesturesEnabled(false);

        // Keep zoom at or above the tile provider's minimum. See ImageMapHelper which handles
        // over-scroll distance.
        gMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition newposition) {
                // Below the minimum zoom, the camera snaps back to the helper's center at the
                // minimum zoom, and that position is recorded for later restores.
                if (newposition.zoom < tileProvider.getMinZoom()) {
                    CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(
                            mapHelper.getCenter(),
                            tileProvider.getMinZoom());
                    cameraPosition = CameraPosition.fromLatLngZoom(mapHelper.getCenter(),
                            tileProvider.getMinZoom());
                    gMap.animateCamera(cu);
                }
                else {
                    // At allowed zooms, the overscroll listener is given the current visible
                    // region to decide whether the view has left the image bounds.
                    VisibleRegion region = gMap.getProjection().getVisibleRegion();
                    ImageMapHelper.MapOverScrollListener overListener = mapHelper.getOverscrollListener();
                    overListener.initWithGoogleMap(region, gMap);
                    if (!overListener.locationInsideMapBounds()) {
                        LatLng scrollTo = overListener.getScrollToMapPosition(gMap);
                        if (scrollTo != null) {
                            // The view is out of bounds, so the camera animates to the scroll
                            // target. The stored position uses the minimum zoom, not the current
                            // one, and the return skips recording newposition.
                            cameraPosition = CameraPosition.fromLatLngZoom(scrollTo,
                                    tileProvider.getMinZoom());
                            gMap.animateCamera(CameraUpdateFactory.newLatLng(scrollTo));
                            return;
                        }
                    }
                    // The view is inside the bounds, so this position becomes the one restored by
                    // the delayed camera move.
                    cameraPosition = newposition;
                }
            }
        });

        // The primary location oids must be set before markers are built, because markerOptions
        // uses them to choose an icon.
        getMapMarkerManager().getDataSource().setPrimaryLocations(getPrimaryLocationOids());
        Map theMap1 = getTheMap();
        getActivity().setTitle(theMap1.getName());
    }

    private void resetToCenter(GoogleMap gMap) {
        // Fits the overscroll bounds into a box the size of the map image, with 10 px of padding.
        gMap.moveCamera(CameraUpdateFactory.newLatLngBounds(
                mapHelper.getOverscrollListener().getBounds(),
                getTheMap().getWidth(), getTheMap().getHeight(),
                10));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (tileProvider != null) {
            // Only empties the bitmap cache; the provider object is kept.
            tileProvider.shutdown();
        }
    }

    @Override
    protected MarkerOptions markerOptions(LocationWrapperFactory.BaseLocation location) {
        MarkerOptions options = super.markerOptions(location);
        // Primary locations get marker_b and all others get marker. Both are anchored at their
        // center, so the icon sits centered on the point.
        boolean primary = getMapMarkerManager().getDataSource().isPrimaryLocation(location);
        if (primary) {
            options.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_b));
        }
        else {
            options.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker));
        }
        options.anchor(0.5f, 0.5f);

        return options;
    }

    private void registerMapInflaterReceiver() {
        // A new receiver replaces the field on each call, so only the most recent one can be
        // unregistered through it.
        mapReadyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The dialog is read once, before any branch, so the progress branch updates the
                // dialog that was present when the broadcast arrived.
                DialogFragment dialog = getDialogFragment();

                // Only broadcasts whose "oid" extra equals this map's oid are handled. Any other
                // broadcast, while a progress dialog is up, just changes its title to the waiting
                // text.
                if (this.mapMatchesIntent(intent)) {
                    // On failure, the progress dialog is replaced by alert 3 and the receiver is
                    // removed, so later broadcasts are ignored.
                    if ("com.pelnenix.MAP_FAILED".equals(intent.getAction())) {
                        if (getDialogFragment() != null) {
                            getDialogFragment().dismiss();
                        }
                        showDialog(3);
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        unregisterReceiver();
                    } else if ("com.pelnenix.MAP_PROGRESS".equals(intent.getAction())) {
                        if (dialog instanceof ThemedProgressDialogFragment) {
                            // A missing progress extra counts as 0.
                            int progress = intent.getIntExtra("progress", 0);
                            String title = intent.getStringExtra("title");
                            ((ThemedProgressDialogFragment) dialog).setProgress(progress);
                            ((ThemedProgressDialogFragment) dialog).setTitle(title);
                        }
                    } else if ("com.pelnenix.MAP_READY".equals(intent.getAction())) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        // On ready, the receiver is removed first. Setup then runs again, and
                        // because the tiles now exist locally, the download branch is skipped;
                        // markers are cleared and reloaded around it.
                        unregisterReceiver();
                        clearGoogleMapMarkers();
                        setupGoogleMap();
                        reloadMarkers(null);
                    }
                }
                else if (dialog instanceof ThemedProgressDialogFragment) {
                    ((ThemedProgressDialogFragment) dialog).
                            setTitle(getString(R.string.waiting_for_download_to_start));
                }
            }

            private boolean mapMatchesIntent(Intent intent) {
                // A broadcast without an "oid" extra never matches, so getMapOid is not compared
                // against null.
                return intent.hasExtra("oid") &&
                        getMapOid().equals(intent.getStringExtra("oid"));
            }
        };
        IntentFilter filter = new IntentFilter("com.pelnenix.MAP_READY");
        filter.addAction("com.pelnenix.MAP_PROGRESS");
        filter.addAction("com.pelnenix.MAP_FAILED");
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).
                registerReceiver(mapReadyReceiver, filter);
    }

    private void unregisterReceiver() {
        // Safe to call repeatedly; after the first call the field is null and the call does
        // nothing.
        if (mapReadyReceiver != null) {
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).
                    unregisterReceiver(mapReadyReceiver);
            mapReadyReceiver = null;
        }
    }

    @Nullable
    protected DialogFragment getDialogFragment() {
        // Returns null when the fragment has no FragmentManager. Any fragment under the tag is
        // cast to DialogFragment.
        FragmentManager fm = getFragmentManager();
        Fragment frag = fm != null ? fm.findFragmentByTag("map_dialog") : null;
        return frag != null ? (DialogFragment) frag : null;
    }

    /**
     * Methods to handle the display of various dialog boxes.
     */
    private void showDialog(int id) {
        FragmentManager fm = getFragmentManager();
        // An existing dialog only triggers a warning; a new one is still shown unless
        // onCreateDialog returns null.
        if (fm.findFragmentByTag("map_dialog") != null) {
            CCLogger.warn(TAG, "showDialog dialog already visible");
        }

        final DialogFragment dialog = onCreateDialog(id);
        if (dialog != null) {
            dialog.show(getFragmentManager(), "map_dialog");
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        // Removing the receiver here stops broadcasts from reaching a stopped fragment.
        unregisterReceiver();
    }

    @Nullable
    protected DialogFragment onCreateDialog(int id) {
        // Id 1 builds a determinate progress dialog starting at 0, id 2 builds the offline alert,
        // and id 3 builds the download-failed alert; any other id gives null. Both alert buttons
        // send the activity back.
        DialogFragment dialog = null;
        final AlertDialogFragment.DialogOnClickListener cancelClicklistener =
                new AlertDialogFragment.DialogOnClickListener() {
            public void doPositiveClick(AlertDialogFragment dialog) {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }

            public void doNegativeClick(AlertDialogFragment dialog) {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        };

        if (id == 1) {
            if (getDialogFragment() == null
                    || !(getDialogFragment() instanceof ThemedProgressDialogFragment)) {

                ThemedProgressDialogFragment progressFragment = new ThemedProgressDialogFragment();
                progressFragment.setType(ThemedProgressDialogFragment.Type.DETERMINATE);
                progressFragment.setTitle(getString(R.string.map_downloading_to_device));
                progressFragment.setProgress(0);
                dialog = progressFragment;
            }
            else {
                dialog = null;  // don't overwrite an existing progress fragment.
            }
        }
        else if (id == 2) {
            dialog = AlertDialogFragment.buildDialog(R.string.map_not_ready,
                    R.string.map_not_available_without_connection,
                    R.string.universal_ok,
                    -1,
                    cancelClicklistener);
        }
        else if(id == 3) {
            dialog = AlertDialogFragment.buildDialog(R.string.map_not_ready,
                    R.string.map_download_failed,
                    R.string.universal_ok,
                    -1,
                    cancelClicklistener);
        }
        return dialog;
    }

}
