// Stand-in for the Google Maps Android API (com.google.android.gms:play-services-maps), which is not
// served to this build: only the members the app calls, with plain behaviour and no map rendering.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of a MapView stand-in: it keeps the camera, the markers, the tile overlays and the
 * listeners. Nothing is drawn; a shown info window (from the InfoWindowAdapter) is put on the
 * MapView, and a click on it goes to the OnInfoWindowClickListener.
 */
public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMapClickListener {
        void onMapClick(@NonNull LatLng latLng);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(@NonNull Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(@NonNull Marker marker);
    }

    /** Deprecated in the real API but still used by the app. */
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface InfoWindowAdapter {
        @Nullable
        View getInfoWindow(@NonNull Marker marker);

        @Nullable
        View getInfoContents(@NonNull Marker marker);
    }

    private final MapView mapView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<TileOverlay> tileOverlays = new ArrayList<>();
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2);
    private int mapType = MAP_TYPE_NORMAL;
    private int nextMarkerId;
    private Marker infoWindowMarker;
    private View infoWindowView;

    private OnMapClickListener mapClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnCameraChangeListener cameraChangeListener;
    private InfoWindowAdapter infoWindowAdapter;

    private final Marker.Owner owner = new Marker.Owner() {
        @Override
        public void removeMarker(Marker marker) {
            if (marker.equals(infoWindowMarker)) {
                hideInfoWindow(marker);
            }
            markers.remove(marker);
        }

        @Override
        public void showInfoWindow(Marker marker) {
            GoogleMap.this.showInfoWindow(marker);
        }

        @Override
        public void hideInfoWindow(Marker marker) {
            if (marker.equals(infoWindowMarker)) {
                if (infoWindowView != null && mapView != null) {
                    mapView.removeView(infoWindowView);
                }
                infoWindowView = null;
                infoWindowMarker = null;
            }
        }

        @Override
        public boolean isInfoWindowShown(Marker marker) {
            return marker.equals(infoWindowMarker);
        }
    };

    GoogleMap(@Nullable MapView mapView) {
        this.mapView = mapView;
    }

    private int viewWidth() {
        // With no laid-out size this stub measures as 1080 by 1920, where Google Maps throws
        // IllegalStateException for newLatLngBounds(bounds, padding) before layout.
        return mapView != null && mapView.getWidth() > 0 ? mapView.getWidth() : 1080;
    }

    private int viewHeight() {
        return mapView != null && mapView.getHeight() > 0 ? mapView.getHeight() : 1920;
    }

    public Marker addMarker(@NonNull MarkerOptions options) {
        Marker marker = new Marker("m" + (nextMarkerId++), owner, options);
        markers.add(marker);
        return marker;
    }

    /** The markers now on the map (stand-in helper, for tests). */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public TileOverlay addTileOverlay(@NonNull TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(options);
        tileOverlays.add(overlay);
        return overlay;
    }

    /** The tile overlays now on the map (stand-in helper, for tests). */
    public List<TileOverlay> getTileOverlays() {
        return new ArrayList<>(tileOverlays);
    }

    public void clear() {
        for (Marker marker : new ArrayList<>(markers)) {
            marker.remove();
        }
        tileOverlays.clear();
    }

    /** Moves at once; the camera listener hears of it afterwards on the main thread, as from the real map. */
    public void moveCamera(@NonNull CameraUpdate update) {
        camera = update.apply(camera, viewWidth(), viewHeight());
        final CameraPosition moved = camera;
        handler.post(() -> {
            if (cameraChangeListener != null && moved == camera) {   // only where the camera came to rest
                cameraChangeListener.onCameraChange(moved);
            }
        });
    }

    public void animateCamera(@NonNull CameraUpdate update) {
        // Moves at once; Google Maps animates the camera over time.
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, viewWidth(), viewHeight());
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    /**
     * Ignored here; Google Maps throws SecurityException when this is enabled without a location
     * permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setBuildingsEnabled(boolean enabled) {
    }

    public void setIndoorEnabled(boolean enabled) {
    }

    public void setTrafficEnabled(boolean enabled) {
    }

    public void setOnMapLoadedCallback(@Nullable OnMapLoadedCallback callback) {
        if (callback != null) {
            // nothing to load: the map is "loaded" once the current work is done
            handler.post(callback::onMapLoaded);
        }
    }

    public void setOnMapClickListener(@Nullable OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnInfoWindowClickListener(@Nullable OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnMarkerClickListener(@Nullable OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnCameraChangeListener(@Nullable OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setInfoWindowAdapter(@Nullable InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /** A tap on the map at the given point (stand-in helper; the view has no map to tap). */
    public void performMapClick(@NonNull LatLng latLng) {
        if (mapClickListener != null) {
            mapClickListener.onMapClick(latLng);
        }
    }

    /** A tap on a marker (stand-in helper): the listener, else the marker's info window. */
    public void performMarkerClick(@NonNull Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
            return;
        }
        // Google Maps by default also centres the camera on the marker here; this stub only shows
        // the info window.
        showInfoWindow(marker);
    }

    private void showInfoWindow(Marker marker) {
        if (infoWindowMarker != null) {
            owner.hideInfoWindow(infoWindowMarker);
        }
        infoWindowMarker = marker;
        View view = null;
        if (infoWindowAdapter != null) {
            view = infoWindowAdapter.getInfoWindow(marker);
            if (view == null) {
                view = infoWindowAdapter.getInfoContents(marker);
            }
        }
        // With no view from an adapter, the marker still counts as shown but nothing is added,
        // where Google Maps draws its default window of title and snippet.
        if (view != null && mapView != null) {
            if (view.getParent() instanceof android.view.ViewGroup) {
                ((android.view.ViewGroup) view.getParent()).removeView(view);
            }
            final Marker shown = marker;
            view.setOnClickListener(v -> {
                if (infoWindowClickListener != null) {
                    infoWindowClickListener.onInfoWindowClick(shown);
                }
            });
            // A live view goes on the MapView; Google Maps draws the info window as a static
            // image, so its inner views get no clicks.
            mapView.addView(view);
            infoWindowView = view;
        }
    }
}
