// Stand-in for the Google Maps Android API (com.google.android.gms:play-services-maps), which is not
// served to this build: only the members the app calls, with plain behaviour and no map rendering.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return CameraUpdate.toPosition(position);
    }

    public static CameraUpdate newLatLng(LatLng target) {
        return CameraUpdate.toTarget(target, null);
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return CameraUpdate.toTarget(target, zoom);
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return CameraUpdate.toBounds(bounds, 0, 0, padding);
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return CameraUpdate.toBounds(bounds, width, height, padding);
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate((current, w, h) -> new CameraPosition(current.target, zoom, current.tilt, current.bearing));
    }
}
