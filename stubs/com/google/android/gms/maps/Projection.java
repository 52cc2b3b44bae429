// Stand-in for the Google Maps Android API (com.google.android.gms:play-services-maps), which is not
// served to this build: only the members the app calls, with plain behaviour and no map rendering.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Web-Mercator projection of a camera onto a view of the given size (256 px world at zoom 0),
 * as the real map uses; nothing is drawn.
 */
public final class Projection {
    private static final double TILE = 256.0;

    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
    }

    private static double worldSize(float zoom) {
        return TILE * Math.pow(2, zoom);
    }

    private static double[] toWorld(LatLng point, float zoom) {
        double size = worldSize(zoom);
        double x = (point.longitude + 180.0) / 360.0 * size;
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, point.latitude))));
        double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
        return new double[]{x, y};
    }

    private static LatLng fromWorld(double x, double y, float zoom) {
        double size = worldSize(zoom);
        double lng = x / size * 360.0 - 180.0;
        double n = Math.PI - 2 * Math.PI * y / size;
        double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new LatLng(lat, lng);
    }

    /** The world repeats east and west (longitudes wrap at 180): a point is placed on the copy nearest the camera. */
    public Point toScreenLocation(LatLng location) {
        // The camera's tilt and bearing are ignored here, unlike the real Projection, so results
        // match the real map only when both are zero.
        double[] center = toWorld(camera.target, camera.zoom);
        double[] point = toWorld(location, camera.zoom);
        double size = worldSize(camera.zoom);
        double dx = point[0] - center[0];
        dx -= Math.round(dx / size) * size;
        return new Point((int) Math.round(dx + width / 2.0),
                (int) Math.round(point[1] - center[1] + height / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        double[] center = toWorld(camera.target, camera.zoom);
        return fromWorld(center[0] + point.x - width / 2.0, center[1] + point.y - height / 2.0, camera.zoom);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng farLeft = fromScreenLocation(new Point(0, 0));
        LatLng farRight = fromScreenLocation(new Point(width, 0));
        LatLng nearLeft = fromScreenLocation(new Point(0, height));
        LatLng nearRight = fromScreenLocation(new Point(width, height));
        LatLngBounds bounds = new LatLngBounds(nearLeft, farRight);
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }

    /** The largest zoom at which the bounds fit in a view of the given size. */
    static float zoomToFit(LatLngBounds bounds, int width, int height) {
        double[] sw = toWorld(bounds.southwest, 0);
        double[] ne = toWorld(bounds.northeast, 0);
        double dx = Math.max(1e-9, Math.abs(ne[0] - sw[0]));
        double dy = Math.max(1e-9, Math.abs(sw[1] - ne[1]));
        double zoomX = Math.log(width / dx) / Math.log(2);
        double zoomY = Math.log(height / dy) / Math.log(2);
        return (float) Math.max(0, Math.min(21, Math.min(zoomX, zoomY)));
    }
}
