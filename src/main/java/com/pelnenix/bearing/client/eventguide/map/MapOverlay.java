/*
 * Keeps the marker-to-location table of one map screen and builds the popup for a tapped marker
 * from it. The table is guarded by this object's lock. showMarker looks up the marker's location,
 * shows a SummaryPopup for it and hands the popup to the PopupHelper, which clearAllMarkers also
 * resets.
 */
package com.pelnenix.bearing.client.eventguide.map;

import android.app.Activity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.Marker;
import com.pelnenix.bearing.client.maps.model.location.LocationWrapperFactory;
import com.pelnenix.bearing.client.maps.view.popup.PopupHelper;
import com.pelnenix.bearing.client.maps.view.popup.SummaryPopup;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The markers of one map screen and the location each stands for, and the popup (info window)
 * of the marker shown last.
 */
public class MapOverlay {

    private final String mapOid;
    /**
     * Keeps insertion order, so getMarkers returns markers in the order they were added.
     */
    private final LinkedHashMap<Marker, LocationWrapperFactory.BaseLocation> locations = new LinkedHashMap<>();
    private final PopupHelper popupHelper = new PopupHelper();

    public MapOverlay(String mapOid) {
        this.mapOid = mapOid;
    }

    @NonNull
    public synchronized Iterable<Marker> getMarkers() {
        // Returns a copy, so callers can iterate while markers are added or cleared on another
        // thread.
        return new ArrayList<>(locations.keySet());
    }

    @Nullable
    public synchronized LocationWrapperFactory.BaseLocation getLocationForMarker(Marker marker) {
        return locations.get(marker);
    }

    public synchronized void setLocationForMarker(@NonNull Marker marker, @NonNull LocationWrapperFactory.BaseLocation location) {
        locations.put(marker, location);
    }

    public synchronized void clearAllMarkers() {
        locations.clear();
        // Resets the popup along with the markers, because it belongs to a marker that no longer
        // has a location.
        popupHelper.setPopup(null, null, null);
    }

    @NonNull
    public PopupHelper getPopupHelper() {
        return popupHelper;
    }

    /**
     * Builds the info window of a marker (a SummaryPopup of its location) inside the map view.
     */
    @Nullable
    public View showMarker(Marker marker, Activity activity, View mapView) {
        LocationWrapperFactory.BaseLocation location = getLocationForMarker(marker);
        // A marker with no stored location, for example after clearAllMarkers, gets no popup; null
        // tells the caller nothing was shown.
        if (location == null || activity == null || mapView == null) {
            return null;
        }
        SummaryPopup popup = new SummaryPopup(activity, mapOid);
        popup.setItem(location);
        View view = popup.show(mapView);
        popupHelper.setPopup(activity, popup, view);
        return view;
    }
}
