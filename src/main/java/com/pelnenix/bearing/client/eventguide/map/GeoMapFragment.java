/*
 * Shows a geographic map that hands onNoMoreResults to the base class only on the first marker
 * load or after a cancelled request. The first-load flag is saved in the instance state bundle, so
 * it survives recreation.
 */
package com.pelnenix.bearing.client.eventguide.map;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.maps.GoogleMap;

public class GeoMapFragment extends BaseExtendedMapFragment implements GoogleMap.OnMapLoadedCallback {
    private boolean isFirstMarkerLoad = true;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if  (savedInstanceState == null){
            isFirstMarkerLoad = true;
        } else {
            // When the fragment is restored, the flag keeps its saved value, so a load that
            // already finished does not count as first again.
            isFirstMarkerLoad = savedInstanceState.getBoolean("is_first_marker_load");
        }
    }

    @Override
    public void onNoMoreResults(boolean requestCanceled) {
        if (isFirstMarkerLoad || requestCanceled) {
            super.onNoMoreResults(requestCanceled);
        }
        // Cleared after the first call, so later calls that are not cancelled are ignored.
        isFirstMarkerLoad = false;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
       outState.putBoolean("is_first_marker_load", isFirstMarkerLoad);
    }
}
