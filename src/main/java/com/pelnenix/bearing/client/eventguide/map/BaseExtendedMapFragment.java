/*
 * Hosts a Google MapView inside a map fragment and shows markers for locations found either by a
 * search or from the map's primary location list. onViewCreated checks Play services, starts the
 * MapView and asks for the GoogleMap asynchronously. onMapReady stores the map, and setupGoogleMap
 * then places the camera, creates a fresh MapOverlay and installs the info-window and camera
 * listeners. Marker results arrive through showMarkersAtLocations, and each new marker's location
 * is recorded in the overlay. The camera position and the open popup's location are written to the
 * saved Bundle, and the MapView's lifecycle calls are forwarded from the fragment's own.
 */
package com.pelnenix.bearing.client.eventguide.map;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.global.controller.RotationState;
import com.pelnenix.bearing.client.maps.model.location.LocationWrapperFactory;
import com.pelnenix.bearing.client.maps.view.popup.PopupHelper;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.client.util.permissions.PermissionManager;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

/**
 * Fragment that control a Google Map with an overlay using google maps android v2.
 */
public abstract class BaseExtendedMapFragment extends BaseMapFragment implements GoogleMap.OnMapLoadedCallback,
        ManagedPermissionActivity, OnMapReadyCallback {


    /**
     * To be save in the Bundle.
     */
    protected CameraPosition cameraPosition;

    /**
     * Created in setupGoogleMap; maps each Marker back to its location and builds popups. Marker
     * code returns early while it is null.
     */
    private MapOverlay itemizedOverlay;
    /**
     * Set true by onMapLoaded and reset whenever setupGoogleMap installs the callback again;
     * showCurrentCalloutInfoWindow waits on it.
     */
    private boolean isMapLoaded = false;
    /**
     * Bound to the looper of the thread that builds the fragment, which is where mapLoadedCheck
     * runs.
     */
    private final Handler handler = new Handler();
    /**
     * Assigned once and never cleared, so the waiting branch of showCurrentCalloutInfoWindow is
     * entered at most once.
     */
    private Runnable mapLoadedCheck;
    private GoogleMapInitializer initializer;
    /**
     * Holds the result of the check in onViewCreated; onResume retries while it is false, so
     * markers still load once services become available.
     */
    private boolean playServicesAvailable;
    private GoogleMap extendedMap;
    private MapView mapView;

    /**
     * Created lazily because the first caller, onViewCreated, runs after construction.
     */
    private GoogleMapInitializer getInitializer() {
        if (initializer == null) {
            initializer = new GoogleMapInitializer(true);
        }
        return initializer;
    }

    /*
     * Returns the GoogleMap once it is ready, or null
     */
    @Nullable
    public GoogleMap getExtendedMap() {
        return extendedMap;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the camera that onSaveInstanceState stored under the same key, so
        // setupGoogleMap skips the default coverage camera.
        if (savedInstanceState != null && savedInstanceState.containsKey("CameraPosition")) {
            this.cameraPosition = (CameraPosition) savedInstanceState.getParcelable("CameraPosition");
        }
    }

    @Override
    public void onViewCreated(@NonNull final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mapView = (MapView) view.findViewById(R.id.map);
        // When services are missing, the initializer shows a dialog, and the listener passed here
        // leaves the screen through onBackPressed.
        playServicesAvailable = getInitializer().checkAndShowPlayServicesDialog(getActivity(),
                dialog -> onBackPressed());

        if (playServicesAvailable) {
            if (mapView != null) {
                // Gets to GoogleMap from the MapView and does initialization stuff
                mapView.onCreate(null);
                // MapView needs its lifecycle forwarded before getMapAsync can deliver the map to
                // onMapReady.
                mapView.onResume();
                mapView.getMapAsync(this);
            }

            if (getTheMap() != null) {
                // On a first showing with no search, no given location, no pending popup and an
                // overlap ratio above 0.5, the footer location button is clicked instead of
                // loading markers. Otherwise markers load from the submitted search or, when there
                // is none, from the primary location oids.
                if (rotationState != null && !rotationState.hasRotated() && !isSearchingOrHasSpecifiedLocation() &&
                        TextUtils.isEmpty(popupLocationOid) && isOverlapRatioLargerThenThreshold()) {
                    view.findViewById(R.id.cc_event_map_footer_location).performClick();
                } else {
                    Bundle args = new Bundle();
                    if (!TextUtils.isEmpty(submittedSearchString)) {
                        args.putString("search", submittedSearchString);
                    } else {
                        // The cast requires getPrimaryLocationOids to return an ArrayList; any
                        // other List type would throw ClassCastException.
                        args.putStringArrayList("locationOids", (ArrayList<String>) getPrimaryLocationOids());
                    }
                    reloadMarkers(args);
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        logMetricPageViewed();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
        // Runs only when the first check failed and services are now present. Unlike
        // onViewCreated, it always adds the location oids, next to any search string.
        if (!playServicesAvailable && getInitializer().playServicesAvailable(getActivity())) {
            super.onResume();
            playServicesAvailable = true;

            if (getTheMap() != null) {
                Bundle args = new Bundle();
                if (!TextUtils.isEmpty(submittedSearchString)) {
                    args.putString("search", submittedSearchString);
                }
                args.putStringArrayList("locationOids", (ArrayList<String>) getPrimaryLocationOids());
                reloadMarkers(args);
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
        // The remembered oid lets addMarker reopen the same popup when its marker is added again.
        if (getExtendedMap() != null && itemizedOverlay != null) {
            // Get the location of the info window that is currently showing, if any.
            for (Marker marker : itemizedOverlay.getMarkers()) {
                if (marker.isInfoWindowShown()) {
                    popupLocationOid = itemizedOverlay.getLocationForMarker(marker).getLocationOid();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        if (mapView != null) {
            // The MapView writes its state into the same outState before the fragment's own keys.
            mapView.onSaveInstanceState(outState);
        }
        super.onSaveInstanceState(outState);
        // Without both a map and an overlay, this method adds neither the camera nor the popup
        // key.
        if (getExtendedMap() != null && itemizedOverlay != null) {
            outState.putParcelable("CameraPosition", cameraPosition);

            // Store the location of the info window that is currently showing, if any.
            if (!TextUtils.isEmpty(popupLocationOid)) {
                outState.putString("popup_location", popupLocationOid);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getExtendedMap() != null) {
            // Removes markers and overlays from the map before the MapView itself is destroyed.
            getExtendedMap().clear();
        }
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    private boolean isOverlapRatioLargerThenThreshold() {
        // The setting must be a String, or this cast throws. For example "0.7" gives true, a
        // missing or empty value gives false through "0", and non-numeric text makes parseFloat
        // throw.
        String rawThreshold = (String) getMapSettings().get("map.areaMarkerOverlapRatio");
        // A missing or empty ratio counts as 0.
        if (TextUtils.isEmpty(rawThreshold)) {
            rawThreshold = "0";
        }
        final float threshold = Float.parseFloat(rawThreshold);
        return (threshold > 0.5f);
    }

    @Override
    public void onMapLoaded() {
        // Tells showCurrentCalloutInfoWindow's polling loop that the callout can now be shown.
        isMapLoaded = true;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.extendedMap = googleMap;

        // setupGoogleMap reads extendedMap, so the field has to be assigned first.
        setupGoogleMap();
    }

    @Override
    public void onNoMoreResults(boolean b) {
        // The flag is ignored; the current callout opens once the map has loaded.
        showCurrentCalloutInfoWindow();
    }

    @Override
    public void onNoResultsForSearch() {
        final Activity activity = getActivity();
        if (activity != null) {
            // Posting to the UI thread lets this callback come from any thread.
            activity.runOnUiThread(() -> Toast.makeText(activity, R.string.search_returned_no_results,
                    Toast.LENGTH_LONG).show());
        }
    }

    @Override
    public void removeAllMarkers() {
        clearGoogleMapMarkers();
    }

    @Override
    public void showMarkersAtLocations(LocationWrapperFactory.BaseLocation... baseLocations) {
        addMarkers(baseLocations);
    }

    @Override
    public int getLayoutId() {
        // Without a map object the not-found layout is used, and onViewCreated's mapView and
        // getTheMap checks cover that case.
        if (getTheMap() == null) {
            return R.layout.view_map_notfound;
        }
        return R.layout.view_map_geo;
    }

    /**
     * Removes each marker from the GoogleMap before the overlay drops its marker-to-location
     * entries, so no marker stays on the map without a location.
     */
    protected synchronized void clearGoogleMapMarkers() {
        if (getExtendedMap() == null) {
            return;
        }
        if (itemizedOverlay != null) {
            for (Marker marker : itemizedOverlay.getMarkers()) {
                marker.remove();
            }
            itemizedOverlay.clearAllMarkers();
        }
    }

    protected void setupGoogleMap() {
        GoogleMap googleMap = getExtendedMap();
        if (googleMap == null) {
            return;
        }
        // Reset so that a callout request waits for the new load callback rather than a stale one.
        isMapLoaded = false;
        googleMap.setOnMapLoadedCallback(this);
        getInitializer().init(googleMap);
        // A saved or restored camera wins. Otherwise all three settings must be present as numeric
        // Strings: latitude "40.0", longitude "-3.5" and minZoom "12" put the camera at (40.0,
        // -3.5) with zoom 12.
        if (cameraPosition == null) {
            if (getMapSettings().get("map.coverage.center.latitude") != null
                    && getMapSettings().get("map.coverage.center.longitude") != null
                    && getMapSettings().get("map.minZoom") != null) {
                double latitude = Double.parseDouble((String) getMapSettings().get("map.coverage.center.latitude"));
                double longitude = Double.parseDouble((String) getMapSettings().get("map.coverage.center.longitude"));
                float zoom = Float.parseFloat((String) getMapSettings().get("map.minZoom"));
                cameraPosition = CameraPosition.fromLatLngZoom(new LatLng(latitude, longitude), zoom);
            }
        }
        if (cameraPosition != null) {
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }

        // add new overlay
        itemizedOverlay = new MapOverlay(getMapOid());

        // to handle click to marker
        googleMap.setOnInfoWindowClickListener(marker -> {
            // Opens the detail screen through the overlay's PopupHelper, and does nothing if
            // either the overlay or the helper is missing.
            if (itemizedOverlay == null) {
                return;
            }
            PopupHelper popupHelper = itemizedOverlay.getPopupHelper();
            if (popupHelper == null) {
                return;
            }
            popupHelper.navigateToDetail();
        });

        // info window adapter to show popup
        googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                if (itemizedOverlay == null) {
                    return null;
                }
                View mapFragmentView = getView();
                if (mapFragmentView == null) {
                    return null;
                }
                LocationWrapperFactory.BaseLocation location = itemizedOverlay.getLocationForMarker(marker);
                if (location != null) {
                    AnalyticsEngine.logEventLocationNavigated(Map.getMapTypeStringForMetrics(getTheMap()),
                            location.getLocationOid(), location.getTitle());
                }
                return itemizedOverlay.showMarker(marker, getActivity(), mapFragmentView.findViewById(R.id.map));
            }

            @Override
            public View getInfoContents(Marker marker) {
                // the whole window is supplied by getInfoWindow
                return null;
            }
        });

        // keep the camera position so it can be saved
        googleMap.setOnCameraChangeListener(cameraPosition -> BaseExtendedMapFragment.this.cameraPosition = cameraPosition);

        Map theMap = getTheMap();
        if (theMap != null) {
            // Titles the hosting activity with the map's name.
            getActivity().setTitle(theMap.getName());
        }
    }

    protected void reloadMarkers(@Nullable Bundle args) {
        // When doSearch returns false, the marker manager reloads its own set of markers.
        if (!doSearch(args)) {
            getMapMarkerManager().reload();
        }
    }

    /**
     * Open a marker's info window on map
     */
    private void showCurrentCalloutInfoWindow() {
        // If the map hasn't loaded yet, this polls every 100 ms and stops once the fragment is
        // detached. For example, a load at 250 ms is seen on the check at 300 ms, which then calls
        // this method again.
        if (!isMapLoaded && mapLoadedCheck == null) {
            mapLoadedCheck = () -> {
                if (!isAdded()) {
                    return;
                }
                if (!isMapLoaded) {
                    handler.postDelayed(mapLoadedCheck, 100);
                } else {
                    showCurrentCalloutInfoWindow();
                }
            };
            handler.postDelayed(mapLoadedCheck, 100);
            return;
        }

        GoogleMap googleMap = getExtendedMap();
        if (googleMap == null) {
            return;
        }

        if (itemizedOverlay == null) {
            return;
        }
        if (getMapMarkerManager().getCurrentCalloutLocation() == null) {
            return;
        }
        // Each visible marker whose location equals the current callout location gets the camera
        // moved to it and its info window opened.
        for (Marker overlay : itemizedOverlay.getMarkers()) {
            if (getMapMarkerManager().getCurrentCalloutLocation().equals(itemizedOverlay.getLocationForMarker(overlay)) &&
                    overlay.isVisible()) {
                googleMap.animateCamera(CameraUpdateFactory.newLatLng(overlay.getPosition()));
                overlay.showInfoWindow();
            }
        }

    }

    /**
     * Adds the marker/location to the map for each point. Does nothing for null or empty arrays.
     *
     * @param points points that need to get added
     */
    private void addMarkers(LocationWrapperFactory.BaseLocation... points) {
        if (points == null || points.length == 0) {
            return;
        }

        for (LocationWrapperFactory.BaseLocation point : points) {
            addMarker(point);
        }
    }

    /**
     * The base version sets only the position, and addMarker appends the title afterwards;
     * subclasses can override this to add styling.
     */
    protected MarkerOptions markerOptions(LocationWrapperFactory.BaseLocation point) {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(point.getPoint());
        return markerOptions;
    }

    /**
     * Adds the marker/location to the map
     *
     * @param point point that need to get added
     */
    private void addMarker(LocationWrapperFactory.BaseLocation point) {
        if (point == null || itemizedOverlay == null) {
            return;
        }
        GoogleMap googleMap = getExtendedMap();
        if (googleMap == null) {
            return;
        }
        Context context = getContext();
        if (context == null) {
            return;
        }

        MarkerOptions markerOptions = markerOptions(point);
        // The title is the location title followed by the description_location_marker string.
        markerOptions.title(point.getTitle() + getString(R.string.description_location_marker));

        Marker marker = googleMap.addMarker(markerOptions);
        if (marker != null) {
            // Registering the location lets the info window adapter and onPause map this marker
            // back to its location.
            itemizedOverlay.setLocationForMarker(marker, point);

            // If a popup location oid is set, we will open the callout for that specific point
            if ((!TextUtils.isEmpty(popupLocationOid) && point.getLocationOid().equals(popupLocationOid))) {
                // This must come before showCurrentCalloutInfoWindow, which matches markers
                // against the current callout location.
                getMapMarkerManager().setCurrentCalloutLocation(point);
                showCurrentCalloutInfoWindow();
                // Clear the popupLocationOid after popup is shown,
                // so we don't try to show additional popups when rotating screen, resuming from sleep, etc.
                popupLocationOid = null;
            }

        }
    }

    private void logMetricPageViewed() {
        TrackedParameterMap trackingParams = new TrackedParameterMap();

        if (getTheMap() != null) {
            // Builds the view title as the map type string, a colon and a space, then the map
            // name; without a map, no title is sent.
            String viewTitle = String.format("%s: %s", Map.getMapTypeStringForMetrics(getTheMap()), getTheMap().getName());
            trackingParams.put(TrackedParameterType.VIEW_TITLE, viewTitle);
        }
        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED,
                TrackedParameterType.VIEW_TYPE_DETAIL,
                null,
                getArguments(), trackingParams);
    }

    @Override
    public PermissionManager getPermissionManager() {
        return null;
    }
}
