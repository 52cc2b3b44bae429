// Stand-in for the Google Maps Android API (com.google.android.gms:play-services-maps), which is not
// served to this build: only the members the app calls, with plain behaviour and no map rendering.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A plain FrameLayout that owns one GoogleMap stand-in and hands it to getMapAsync callers on
 * the main thread. The lifecycle calls only keep state.
 */
public class MapView extends FrameLayout {

    private GoogleMap map;
    private boolean created;
    private boolean resumed;

    public MapView(@NonNull Context context) {
        super(context);
    }

    public MapView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void getMapAsync(@NonNull OnMapReadyCallback callback) {
        if (map == null) {
            map = new GoogleMap(this);
        }
        final GoogleMap ready = map;
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(ready));
    }

    public void onCreate(@Nullable Bundle savedInstanceState) {
        created = true;
    }

    public void onStart() {
    }

    public void onResume() {
        resumed = true;
    }

    public void onPause() {
        resumed = false;
    }

    public void onStop() {
    }

    public void onDestroy() {
        created = false;
        resumed = false;
        if (map != null) {
            map.clear();
        }
    }

    public void onLowMemory() {
    }

    /**
     * Writes nothing to outState in this stub, whereas the real MapView saves the map's state
     * there for onCreate to restore.
     */
    public void onSaveInstanceState(@NonNull Bundle outState) {
    }

    public boolean isResumed() {
        return created && resumed;
    }
}
