// Stand-in for the Google Maps Android API (com.google.android.gms:play-services-maps), which is not
// served to this build: only the members the app calls, with plain behaviour and no map rendering.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** A camera change, worked out against the camera it is applied to. */
public final class CameraUpdate {

    interface Change {
        CameraPosition apply(CameraPosition current, int viewWidth, int viewHeight);
    }

    private final Change change;

    CameraUpdate(Change change) {
        this.change = change;
    }

    CameraPosition apply(CameraPosition current, int viewWidth, int viewHeight) {
        return change.apply(current, viewWidth, viewHeight);
    }

    static CameraUpdate toPosition(CameraPosition position) {
        return new CameraUpdate((current, w, h) -> position);
    }

    static CameraUpdate toTarget(LatLng target, Float zoom) {
        return new CameraUpdate((current, w, h) ->
                new CameraPosition(target, zoom != null ? zoom : current.zoom, current.tilt, current.bearing));
    }

    static CameraUpdate toBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate((current, w, h) -> {
            int viewWidth = width > 0 ? width : w;
            int viewHeight = height > 0 ? height : h;
            float zoom = Projection.zoomToFit(bounds, Math.max(1, viewWidth - 2 * padding), Math.max(1, viewHeight - 2 * padding));
            // Keeps the current tilt and bearing, where the bounds update of Google Maps sets both
            // to 0.
            return new CameraPosition(bounds.getCenter(), zoom, current.tilt, current.bearing);
        });
    }
}
