/*
 * Abstract base for map screens. It turns its arguments and saved state into inputs and loads
 * everything else lazily on first use. onCreate takes the popup location and the search text from
 * saved state when there is any, else from the arguments. getTheMap, getMapSettings,
 * getPrimaryLocationOids and getMapMarkerManager each compute once and cache the result. The
 * marker manager gets this fragment as its delegate: doSearch forwards a text search or a list of
 * locations to it, and a footer filter choice comes back through clearSearch, which forgets the
 * search text.
 */
package com.pelnenix.bearing.client.eventguide.map;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pelnenix.bearing.client.global.controller.RotationState;
import com.pelnenix.bearing.client.maps.model.MapMarkerManager;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.model.MapSetting;
import com.pelnenix.bearing.client.model.SyncObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Base of the map screens: reads the map (argument "oid"), its settings (map_settings), the
 * locations asked for ("locationOids") and the search text ("search"), and owns the
 * MapMarkerManager that loads the markers and runs the footer filter buttons.
 */
public abstract class BaseMapFragment extends Fragment implements MapMarkerManager.MapMarkerManagerDelegate {

    /**
     * Rebuilt from the saved state on every creation.
     */
    protected RotationState rotationState;
    protected String popupLocationOid;
    protected String submittedSearchString;

    private Map theMap;
    private boolean mapLoaded;
    private java.util.Map<String, Object> mapSettings;
    private MapMarkerManager mapMarkerManager;
    private ArrayList<String> primaryLocationOids;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rotationState = new RotationState(savedInstanceState);
        Bundle args = getArguments();
        // Saved state wins over the arguments even when it lacks a key, so a restored screen reads
        // null for that key rather than the argument value.
        if (savedInstanceState != null) {
            popupLocationOid = savedInstanceState.getString("popup_location");
            submittedSearchString = savedInstanceState.getString("search");
        } else if (args != null) {
            submittedSearchString = args.getString("search");
            popupLocationOid = args.getString("popup_location");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The footer is wired only when the map exists and the layout has the footer; this call
        // creates the marker manager if it does not exist yet.
        if (getTheMap() != null && view.findViewById(com.pelnenix.bearing.R.id.cc_event_map_footer_location) != null) {
            getMapMarkerManager().initViews(view);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a non-empty search is saved; on restore a missing key reads back as null.
        if (!TextUtils.isEmpty(submittedSearchString)) {
            outState.putString("search", submittedSearchString);
        }
    }

    /**
     * The layout of the screen (with R.id.map and the footer buttons when the map exists).
     */
    public abstract int getLayoutId();

    @Nullable
    public String getMapOid() {
        Bundle args = getArguments();
        return args == null ? null : args.getString("oid");
    }

    @Nullable
    public Map getTheMap() {
        // mapLoaded also caches a missing map, so the lookup runs only once even when it finds
        // nothing.
        if (!mapLoaded) {
            String oid = getMapOid();
            // An empty or absent oid skips the lookup and leaves the map null.
            theMap = TextUtils.isEmpty(oid) ? null : SyncObject.findFirstByOid(Map.class, oid);
            mapLoaded = true;
        }
        return theMap;
    }

    /**
     * The map's settings by name (values are the stored strings, e.g. "map.minZoom" -> "15").
     */
    @NonNull
    public java.util.Map<String, Object> getMapSettings() {
        // Built once from the MapSetting rows with this map's oid. A setting without a name is
        // skipped, and when a name repeats, the last row read wins.
        if (mapSettings == null) {
            mapSettings = new HashMap<>();
            String oid = getMapOid();
            if (!TextUtils.isEmpty(oid)) {
                List<MapSetting> settings = SyncObject.findByCriteria(MapSetting.class, "map_oid = ?", oid);
                if (settings != null) {
                    for (MapSetting setting : settings) {
                        String name = setting.getAsString("name");
                        if (name != null) {
                            mapSettings.put(name, setting.getAsString("value"));
                        }
                    }
                }
            }
        }
        return mapSettings;
    }

    /**
     * The locations this screen was opened for ("locationOids": an array, a list or one oid or a
     * comma separated list); empty when none.
     */
    @NonNull
    public List<String> getPrimaryLocationOids() {
        if (primaryLocationOids == null) {
            primaryLocationOids = new ArrayList<>();
            Bundle args = getArguments();
            Object value = args == null ? null : args.get("locationOids");
            // A String[] is taken as is, a List adds each non-null element's toString, and a
            // String is split on commas. For example "a, b," gives ["a", " b"]: spaces are kept
            // and trailing empty parts are dropped.
            if (value instanceof String[]) {
                primaryLocationOids.addAll(Arrays.asList((String[]) value));
            } else if (value instanceof List) {
                for (Object oid : (List<?>) value) {
                    if (oid != null) {
                        primaryLocationOids.add(oid.toString());
                    }
                }
            } else if (value instanceof String && !TextUtils.isEmpty((String) value)) {
                primaryLocationOids.addAll(Arrays.asList(((String) value).split(",")));
            }
        }
        return primaryLocationOids;
    }

    public boolean isSearchingOrHasSpecifiedLocation() {
        return !TextUtils.isEmpty(submittedSearchString) || !getPrimaryLocationOids().isEmpty();
    }

    @NonNull
    public MapMarkerManager getMapMarkerManager() {
        if (mapMarkerManager == null) {
            // getTheMap may return null, in which case the manager is built with a null map; later
            // calls reuse this instance.
            mapMarkerManager = new MapMarkerManager(getTheMap(), this);
        }
        return mapMarkerManager;
    }

    /**
     * Runs the search or location lookup the arguments ask for ("search" text, else
     * "locationOids"); false when they ask for neither.
     */
    public boolean doSearch(@Nullable Bundle args) {
        if (args == null) {
            return false;
        }
        // Search text takes precedence; locationOids is read only when the search text is empty.
        String search = args.getString("search");
        if (!TextUtils.isEmpty(search)) {
            submittedSearchString = search;
            getMapMarkerManager().searchForMarkers(search);
            return true;
        }
        // Unlike getPrimaryLocationOids, only a string ArrayList is read here, and the oids are
        // passed on as an Object array.
        ArrayList<String> oids = args.getStringArrayList("locationOids");
        if (oids != null && !oids.isEmpty()) {
            getMapMarkerManager().searchForMarkers(oids.toArray());
            return true;
        }
        return false;
    }

    /**
     * A footer filter was chosen: the search no longer applies.
     */
    @Override
    public void clearSearch(View lastSelectedButton) {
        // The button is not used. Only the search text is forgotten, so
        // isSearchingOrHasSpecifiedLocation then depends on the location oids alone.
        submittedSearchString = null;
    }

    public void onBackPressed() {
        // Does nothing when the fragment is detached.
        Activity activity = getActivity();
        if (activity != null) {
            activity.onBackPressed();
        }
    }
}
