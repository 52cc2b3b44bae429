/*
 * Builds one SQL query over a map's locations from the current search text, oid list or filter.
 * The query runs on a shared single-thread executor, its rows become BaseLocations through
 * LocationWrapperFactory, and the list is posted to a weakly held delegate on the main thread.
 * Every run takes a new generation number, and only the newest request's results reach the
 * delegate. applyFilter and the fields only set state; load, reload and both search methods start
 * a query.
 */
package com.pelnenix.bearing.client.maps.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.maps.constants.CCMapConstants$MapFilterMode;
import com.pelnenix.bearing.client.maps.model.location.LocationWrapperFactory;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Finds the locations of one map to show as markers, by filter (persistent only, all, bookmarked,
 * with reminders), by search text or by location oids. Queries run in the background; the
 * delegate hears the results on the main thread: onReceiveResults (when any), onNoResults (a
 * search found nothing), then onNoMoreResults(false).
 */
public class MapMarkerDataSource implements Parcelable {

    private static final String TAG = MapMarkerDataSource.class.getSimpleName();

    public interface MapMarkerDataSourceDelegate {
        void onReceiveResults(LocationWrapperFactory.BaseLocation... locations);

        void onNoMoreResults(boolean requestCanceled);

        void onNoResults();

        void setCurrentCalloutLocation(LocationWrapperFactory.BaseLocation location);
    }

    /**
     * Static, so queries from all instances run one at a time, in the order they were submitted.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * The map oid is bound twice, first for the join and then for the WHERE clause. The LEFT JOIN
     * gives one row per location and thing placed there, or a single row with null thing columns
     * for a location with none.
     */
    private static final String BASE_QUERY =
            "SELECT l.oid AS location_oid, l.name AS location_name, l.latitude AS latitude, l.longitude AS longitude,"
            + " l.coordinates AS coordinates, l.is_persisted AS is_persisted, v.entity_table_name AS entity_table_name,"
            + " v.entity_record_oid AS entity_record_oid, v.entity_name AS entity_name,"
            + " v.start_datetime AS start_datetime, v.end_datetime AS end_datetime"
            + " FROM locations l LEFT JOIN v_map_locations v ON v.location_oid = l.oid AND v.map_oid = ?"
            + " WHERE l.map_oid = ?";

    private final Map map;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Held weakly, so the data source does not keep the delegate alive; once it has been
     * collected, results are dropped without any callback.
     */
    private WeakReference<MapMarkerDataSourceDelegate> delegate = new WeakReference<>(null);
    private CCMapConstants$MapFilterMode filterMode = CCMapConstants$MapFilterMode.ALL;
    private String searchTerm;
    private ArrayList<String> searchOids;
    private final Set<String> primaryLocations = new HashSet<>();
    /**
     * Bumped by every run; deliver compares a request's number with it to drop results overtaken
     * by a later run. It is not parcelled, so a restored instance starts again at 0.
     */
    private int generation;

    public MapMarkerDataSource(Map map) {
        this.map = map;
    }

    /**
     * Reads the fields in the order writeToParcel writes them; a missing mode falls back to ALL,
     * and no delegate is restored.
     */
    protected MapMarkerDataSource(Parcel in) {
        map = in.readParcelable(Map.class.getClassLoader());
        String mode = in.readString();
        filterMode = mode == null ? CCMapConstants$MapFilterMode.ALL : CCMapConstants$MapFilterMode.valueOf(mode);
        searchTerm = in.readString();
        searchOids = in.createStringArrayList();
        List<String> primary = in.createStringArrayList();
        if (primary != null) {
            primaryLocations.addAll(primary);
        }
    }

    public void setDelegate(MapMarkerDataSourceDelegate delegate) {
        this.delegate = new WeakReference<>(delegate);
    }

    public void applyFilter(CCMapConstants$MapFilterMode mode) {
        filterMode = mode == null ? CCMapConstants$MapFilterMode.ALL : mode;
        searchTerm = null;
        searchOids = null;
    }

    public CCMapConstants$MapFilterMode getFilterMode() {
        return filterMode;
    }

    public void setPrimaryLocations(@Nullable List<String> locationOids) {
        primaryLocations.clear();
        if (locationOids != null) {
            primaryLocations.addAll(locationOids);
        }
    }

    public boolean isPrimaryLocation(@Nullable LocationWrapperFactory.BaseLocation location) {
        if (location == null) {
            return false;
        }
        // Checks the location's own oid and the oids of every location merged onto its point, so a
        // merged marker counts as primary when any of them is.
        for (String oid : location.getMergedLocationOids()) {
            if (primaryLocations.contains(oid)) {
                return true;
            }
        }
        return false;
    }

    /** Loads the markers of the current filter. */
    public void load() {
        run(false);
    }

    /** Loads again what was asked for last (filter, search text or oids). */
    public void reload() {
        // Passes isSearch as true while a search text or oid list is current, so an empty result
        // then also calls onNoResults.
        run(searchTerm != null || searchOids != null);
    }

    public void search(String term) {
        searchTerm = term;
        searchOids = null;
        run(true);
    }

    /**
     * Shows the given locations (their oids).
     */
    public void search(Object[] locationOids) {
        // The oids are stored as strings, with nulls skipped; a null or empty array still sets an
        // empty list, which matches no location.
        searchTerm = null;
        searchOids = new ArrayList<>();
        if (locationOids != null) {
            for (Object oid : locationOids) {
                if (oid != null) {
                    searchOids.add(oid.toString());
                }
            }
        }
        run(true);
    }

    private void run(final boolean isSearch) {
        // Without a map oid no query runs: an empty result is delivered at once, on the calling
        // thread, under a fresh generation.
        if (map == null || map.getOid() == null) {
            deliver(++generation, Collections.<LocationWrapperFactory.BaseLocation>emptyList(), isSearch);
            return;
        }
        final int request = ++generation;
        final String sql;
        final List<String> args = new ArrayList<>();
        args.add(map.getOid());
        args.add(map.getOid());
        StringBuilder where = new StringBuilder(BASE_QUERY);
        // Search text wins over an oid list, and either wins over the filter mode. The text is
        // matched anywhere in the location name or in the thing's name, and both of its arguments
        // follow the two map oids, in placeholder order.
        if (searchTerm != null) {
            where.append(" AND (l.name LIKE ? OR v.entity_name LIKE ?)");
            args.add("%" + searchTerm + "%");
            args.add("%" + searchTerm + "%");
        } else if (searchOids != null) {
            where.append(" AND l.oid IN (");
            for (int i = 0; i < searchOids.size(); i++) {
                where.append(i == 0 ? "?" : ",?");
                args.add(searchOids.get(i));
            }
            // With no oids the clause becomes "IN (NULL)", which no row satisfies, so the result
            // is empty instead of the SQL being malformed.
            if (searchOids.isEmpty()) {
                where.append("NULL");
            }
            where.append(")");
        } else {
            // NONE keeps only persisted locations. BOOKMARKS and REMINDERS also keep locations
            // whose thing has a row in bookmarks or reminders. ALL adds no condition.
            switch (filterMode) {
                case NONE:
                    where.append(" AND l.is_persisted = 1");
                    break;
                case BOOKMARKS:
                    where.append(" AND (l.is_persisted = 1 OR v.entity_record_oid IN (SELECT entity_record_oid FROM bookmarks))");
                    break;
                case REMINDERS:
                    where.append(" AND (l.is_persisted = 1 OR v.entity_record_oid IN (SELECT entity_record_oid FROM reminders))");
                    break;
                case ALL:
                default:
                    break;
            }
        }
        where.append(" ORDER BY l.name");
        sql = where.toString();

        // A failing query is logged and turned into an empty list, so the delegate still gets its
        // closing onNoMoreResults.
        executor.execute(() -> {
            List<LocationWrapperFactory.BaseLocation> locations;
            try {
                locations = LocationWrapperFactory.fromRows(map, query(sql, args.toArray(new String[0])));
            } catch (RuntimeException e) {
                CCLogger.error(TAG, "run", "Unable to read map locations", e);
                locations = Collections.emptyList();
            }
            final List<LocationWrapperFactory.BaseLocation> result = locations;
            mainHandler.post(() -> deliver(request, result, isSearch));
        });
    }

    @NonNull
    private static List<ContentValues> query(String sql, String[] args) {
        List<ContentValues> rows = new ArrayList<>();
        DatabaseQueryHelper helper = StorageManager.getInstance().getDatabaseQueryHelper();
        Cursor cursor = helper.cursorForRawQuery(sql, args);
        if (cursor == null) {
            return rows;
        }
        try {
            while (cursor.moveToNext()) {
                ContentValues values = new ContentValues();
                DatabaseQueryHelper.cursorRowToContentValues(cursor, values);
                rows.add(values);
            }
        } finally {
            cursor.close();
        }
        return rows;
    }

    /**
     * For example, if search("a") runs as request 1 and search("b") as request 2, request 1's
     * result arrives while generation is 2 and only gets onNoMoreResults(true).
     */
    private void deliver(int request, List<LocationWrapperFactory.BaseLocation> locations, boolean isSearch) {
        MapMarkerDataSourceDelegate listener = delegate.get();
        if (listener == null) {
            return;
        }
        if (request != generation) {
            listener.onNoMoreResults(true);
            return;
        }
        if (!locations.isEmpty()) {
            listener.onReceiveResults(locations.toArray(new LocationWrapperFactory.BaseLocation[0]));
            // Reads searchOids at delivery time: when an oid search found exactly one location,
            // that location is passed to setCurrentCalloutLocation.
            if (searchOids != null && locations.size() == 1) {
                listener.setCurrentCalloutLocation(locations.get(0));
            }
        } else if (isSearch) {
            listener.onNoResults();
        }
        listener.onNoMoreResults(false);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reading constructor.
        dest.writeParcelable(map, flags);
        dest.writeString(filterMode == null ? null : filterMode.name());
        dest.writeString(searchTerm);
        dest.writeStringList(searchOids);
        dest.writeStringList(new ArrayList<>(primaryLocations));
    }

    public static final Creator<MapMarkerDataSource> CREATOR = new Creator<MapMarkerDataSource>() {
        @Override
        public MapMarkerDataSource createFromParcel(Parcel in) {
            return new MapMarkerDataSource(in);
        }

        @Override
        public MapMarkerDataSource[] newArray(int size) {
            return new MapMarkerDataSource[size];
        }
    };
}
