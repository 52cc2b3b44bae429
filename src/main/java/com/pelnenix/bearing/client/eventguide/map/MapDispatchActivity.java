package com.pelnenix.bearing.client.eventguide.map;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.Location;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.Hashtable;

/**
 * Routes a map request to the geo or custom (image) map fragment, based on the intent host or the
 * stored Map type.
 */
@Instrumented
public class MapDispatchActivity extends GuideActivity {

    private static final String TAG = MapDispatchActivity.class.getSimpleName();
    static final Map.MapType DEFAULT_MODE = Map.MapType.GEO;

    String oid;
    String[] locationOids;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        parseParameters();

        // The geo-map host skips the database lookup entirely and always opens the geo fragment.
        if (null != getIntent().getData() && getString(R.string.cc_data_host_geo_map).equals(getIntent().getData().getHost())) {
            openGeoMap();
        } else {
            openMap();
        }
    }


    private void openGeoMap() {
        // The background step does nothing. onPostExecute only defers the fragment switch to a
        // later main-thread pass.
        AsyncTaskInstrumentation.executeOnExecutor(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (getIntent().getData().getLastPathSegment() != null && locationOids != null) {
                    // The oid is only taken from locationOids when they were supplied.
                    oid = locationOids[0];
                    Bundle bundle = getIntent().getExtras();
                    // The extras are written back to the intent, so the fragment receives this oid
                    // through getIntent().getExtras().
                    bundle.putString("oid", oid);
                    getIntent().putExtras(bundle);
                }
                navigateWithoutBackstack(getSupportFragmentManager(), getIntent().getExtras(), Map.MapType.GEO);
            }
        }, AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }


    final void openMap() {
        Map map = null;
        try {
            if (null == oid) {
                // If no map oid was specified, get the first one associated with the
                // given location/venue.  oid is used in a lot of places.
                if (null == locationOids) {
                    throw new NoLocationException(null);
                }
                map = getMapForLocation(locationOids[0]);
                // The resolved map oid is stored back, because the fragment reads it from the
                // bundle.
                oid = map.getOid();
            } else {
                // If a map oid was specified, find it.
                map = getMapForOid(oid);
            }
        } catch (NoLocationException e) {
            CCLogger.error(TAG, "onCreate", e.getMessage());
            dismissWithErrorMessage(getString(R.string.no_locations_no_map));
            return;
        } catch (NoMapException e) {
            CCLogger.error(TAG, "onCreate", e.getMessage());
            dismissWithErrorMessage(getString(R.string.map_not_found));
            return;
        }

        Bundle bundle = getIntent().getExtras();
        bundle.putString("oid", oid);
        // Only image and geo maps can be shown.
        Map.MapType type = map.getType();

        if (Map.MapType.IMAGE == type || Map.MapType.GEO == type) {
            navigateWithoutBackstack(getSupportFragmentManager(), bundle, type);
        } else {
            // Other map types only show an error, and the activity closes.
            dismissWithErrorMessage(getString(R.string.map_not_found));
        }

    }


    protected void navigateWithoutBackstack(FragmentManager fragmentManager, Bundle bundle, Map.MapType type) {

        // Clearing the back stack first means Back leaves the map screen instead of revealing an
        // earlier fragment.
        fragmentManager.popBackStack();

        if (type == null) {
            type = DEFAULT_MODE;
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Any non-GEO type, including IMAGE, gets the custom image fragment.
        Fragment fragment = (Map.MapType.GEO == type) ? new GeoMapFragment() : new CustomMapFragment();
        fragment.setArguments(bundle);

        transaction.replace(R.id.container, fragment, "centerFragment");
        transaction.commit();
    }

    static class NoMapException extends Exception {
        NoMapException(String oid) {
            super(String.format("No map with oid = %s found", oid));
        }
    }

    static class NoLocationException extends Exception {
        NoLocationException(String oid) {
            super(String.format("No location with oid = %s found", oid));
        }
    }

    /**
     * Get Map for oid.  The DB includes Custom (image) and Geo maps.
     *
     * @param oid map id.
     * @return custom or geo Map
     * @throws NoMapException
     */
    public static Map getMapForOid(String oid) throws NoMapException {
        Map foundMap = SyncObject.findFirstByOid(Map.class, oid);
        if (foundMap == null) {
            throw new NoMapException(oid);
        }
        return foundMap;
    }

    /**
     * Get Map for Location.  The DB includes Custom (image) and Geo maps.
     *
     * @param locationOid location id.
     * @return custom or geo Map
     * @throws NoLocationException
     * @throws NoMapException
     */
    public static Map getMapForLocation(String locationOid) throws NoLocationException,
                                                                   NoMapException {
        Location location = SyncObject.findFirstByOid(Location.class, locationOid);
        if (location == null) {
            throw new NoLocationException(locationOid);
        }
        return getMapForOid(location.getMapOid());
    }

    protected void parseParameters() {
        Bundle bundle = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();

        // Query parameters are merged only when no oid extra exists, and they may overwrite
        // existing extras with the same key. An intent without extras starts from an empty
        // bundle.
        if (TextUtils.isEmpty(bundle.getString("oid"))) {
            Hashtable<String, String> uriArgs = NavigatorUrl.parseQueryParameters(getIntent().getDataString());
            for (String key : uriArgs.keySet()) {
                bundle.putString(key, uriArgs.get(key));
            }
        }
        if (bundle.containsKey("locationOids")) {
            this.locationOids = bundle.getStringArray("locationOids");
            // locationOids may arrive as a single string, for example from a URI query, so it is
            // wrapped into a one-element array.
            if(this.locationOids == null){
                this.locationOids = new String[]{bundle.getString("locationOids")};
            }
        }
        this.oid = bundle.getString("oid");
    }

    protected void dismissWithErrorMessage(String errorMessage) {
        String fullMessagePrefix = "onCreate " + errorMessage;
        CCLogger.error(TAG, fullMessagePrefix);
        Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
        // The toast sits at the top of the screen, offset 20 px down.
        toast.setGravity(Gravity.TOP, 0, 20);
        toast.show();
        finish();
    }
}
