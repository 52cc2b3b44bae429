/*
 * Checks whether Google Maps can be used for an activity, then applies one fixed set of UI
 * settings to a GoogleMap, with some of them depending on the interactive flag given at
 * construction. Callers check availability first, with checkAndShowPlayServicesDialog or
 * playServicesAvailable, and only then call init on the map they get.
 */
package com.pelnenix.bearing.client.eventguide.map;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;

/**
 * Common set-up of a Google map: the Maps API is initialized and the map's controls are set
 * (full controls on a map screen, a still preview otherwise).
 */
public class GoogleMapInitializer {

    /**
     * Chosen once per instance. init reads it to switch indoor maps, zoom buttons and the compass,
     * and, when it is false, to turn off rotation and tilt.
     */
    private final boolean interactive;

    /**
     * @param interactive true for a full map screen, false for a small preview (e.g. a location's
     *                    detail page)
     */
    public GoogleMapInitializer(boolean interactive) {
        this.interactive = interactive;
    }

    /**
     * True when the map can be shown. Otherwise the cancel listener is told (the caller leaves the
     * screen).
     */
    public boolean checkAndShowPlayServicesDialog(@Nullable Activity activity, @Nullable DialogInterface.OnCancelListener onCancel) {
        boolean available = playServicesAvailable(activity);
        // The listener gets null as its dialog argument. With no listener, only the false return
        // value tells the caller to act.
        if (!available && onCancel != null) {
            onCancel.onCancel(null);
        }
        return available;
    }

    public boolean playServicesAvailable(@Nullable Activity activity) {
        // A null activity counts as unavailable without calling the Maps API; otherwise only a
        // zero result from initialize counts as available.
        return activity != null && MapsInitializer.initialize(activity) == 0;
    }

    public void init(@NonNull GoogleMap googleMap) {
        // The my-location dot, its button and the map toolbar are off in both modes; only the
        // settings after these follow interactive.
        googleMap.setMyLocationEnabled(false);
        googleMap.setIndoorEnabled(interactive);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.getUiSettings().setZoomControlsEnabled(interactive);
        googleMap.getUiSettings().setCompassEnabled(interactive);
        // In interactive mode, rotate and tilt gestures are left as the map has them; a preview
        // turns them off so it cannot be turned or tilted.
        if (!interactive) {
            googleMap.getUiSettings().setRotateGesturesEnabled(false);
            googleMap.getUiSettings().setTiltGesturesEnabled(false);
        }
    }
}
