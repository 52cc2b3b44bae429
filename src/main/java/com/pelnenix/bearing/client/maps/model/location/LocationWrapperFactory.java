/*
 * Groups joined location rows by location oid into BaseLocations, each collecting the rows of its
 * things. It then folds locations that land on the same LatLng into the first one found. For image
 * maps the point comes from the pixel coordinates column, converted by mapPointToLatLng with the
 * inverse Web Mercator formula at zoom 21; other maps use the latitude and longitude columns.
 * BaseLocation answers the marker's questions (title, entity to open, counts) from its things and
 * merged lists.
 */
package com.pelnenix.bearing.client.maps.model.location;

import android.content.ContentValues;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.maps.model.MapPoint;
import com.pelnenix.bearing.client.maps.view.overlay.ILocationItem;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.util.date.DateUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Turns the rows of a map's locations (each joined with the things placed there, from
 * v_map_locations) into BaseLocations, the markers' model; and places image-map pixels on the
 * map's Mercator plane.
 */
public final class LocationWrapperFactory {

    /** Image maps are drawn at Google zoom 21 (tile level 0, full size). */
    private static final int IMAGE_MAP_ZOOM = 21;
    /** The image sits this many pixels below the top of the zoom-21 world (120 tile rows). */
    private static final double IMAGE_MAP_Y_OFFSET = 120 * 256;

    private LocationWrapperFactory() {
    }

    /**
     * The LatLng of a pixel of an image map (full-size image pixels).
     */
    @NonNull
    public static LatLng mapPointToLatLng(@NonNull MapPoint point) {
        double worldSize = 256.0 * Math.pow(2, IMAGE_MAP_ZOOM);
        // At zoom 21 the world is 256 × 2^21 = 536,870,912 pixels wide, so pixel x = 268,435,456
        // gives longitude 0 and x = 0 gives -180.
        double longitude = point.getX() / worldSize * 360.0 - 180.0;
        // The offset is added before the inverse Mercator step, so image row 0 lies
        // IMAGE_MAP_Y_OFFSET pixels below the world's top edge; latitude falls as y grows.
        double n = Math.PI - 2.0 * Math.PI * (point.getY() + IMAGE_MAP_Y_OFFSET) / worldSize;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new LatLng(latitude, longitude);
    }

    /**
     * Builds one BaseLocation per location from rows with the columns location_oid,
     * location_name, latitude, longitude, coordinates, is_persisted and (for each thing)
     * entity_table_name, entity_record_oid, entity_name, start_datetime, end_datetime; then merges
     * locations standing on the same point. Locations without a usable point are left out.
     */
    @NonNull
    public static List<BaseLocation> fromRows(@NonNull Map map, @NonNull List<ContentValues> rows) {
        boolean image = isImageMap(map);
        // Keeps locations in the order their first row arrives, so the rows' order carries into
        // the result.
        LinkedHashMap<String, BaseLocation> byOid = new LinkedHashMap<>();
        for (ContentValues row : rows) {
            String oid = row.getAsString("location_oid");
            if (oid == null) {
                continue;
            }
            // Rows of one location share its location columns, so only the first row builds it;
            // later rows only add things.
            BaseLocation location = byOid.get(oid);
            if (location == null) {
                LatLng point = pointFor(row, image);
                // A location without a usable point is skipped; each of its rows meets the same
                // check and is skipped too.
                if (point == null) {
                    continue;
                }
                location = new BaseLocation(oid, row.getAsString("location_name"), map.getOid(), point,
                        isTrue(row.get("is_persisted")));
                byOid.put(oid, location);
            }
            // Rows without entity_record_oid carry no thing, so such a location keeps an empty
            // things list.
            if (row.getAsString("entity_record_oid") != null) {
                location.things.add(row);
            }
        }

        List<BaseLocation> result = new ArrayList<>();
        LinkedHashMap<LatLng, BaseLocation> byPoint = new LinkedHashMap<>();
        // Points are compared with LatLng equality, so only exactly equal coordinates merge. The
        // first location on a point stands for it in the result; the others are reachable only
        // through its merged list and keep their own things.
        for (BaseLocation location : byOid.values()) {
            BaseLocation first = byPoint.get(location.point);
            if (first == null) {
                byPoint.put(location.point, location);
                result.add(location);
            } else {
                first.merged.add(location);
            }
        }
        return result;
    }

    private static boolean isImageMap(Map map) {
        try {
            // A map whose type cannot be read is treated as a latitude/longitude map.
            return map.getType() == Map.MapType.IMAGE;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static boolean isTrue(Object value) {
        if (value == null) {
            return false;
        }
        String text = value.toString();
        // Accepts the text "1" or "true" in any case, so an integer 1 or "TRUE" counts as
        // persisted, while 0, "false" or anything else does not.
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    @Nullable
    private static LatLng pointFor(ContentValues row, boolean image) {
        if (image) {
            MapPoint point = MapPoint.fromCoordinates(row.getAsString("coordinates"));
            return point == null ? null : mapPointToLatLng(point);
        }
        Double latitude = row.getAsDouble("latitude");
        Double longitude = row.getAsDouble("longitude");
        if (latitude == null || longitude == null) {
            return null;
        }
        return new LatLng(latitude, longitude);
    }

    /**
     * A location on a map with the things (sessions, exhibitors, …) placed there, and the other
     * locations drawn on the same point.
     */
    public static class BaseLocation implements ILocationItem {
        final String locationOid;
        final String name;
        final String mapOid;
        final LatLng point;
        final boolean persisted;
        final List<ContentValues> things = new ArrayList<>();
        /**
         * Other locations on the same point; it stays empty for a location that was itself merged
         * into another.
         */
        final List<BaseLocation> merged = new ArrayList<>();

        BaseLocation(String locationOid, String name, String mapOid, LatLng point, boolean persisted) {
            this.locationOid = locationOid;
            this.name = name;
            this.mapOid = mapOid;
            this.point = point;
            this.persisted = persisted;
        }

        @Override
        public BaseLocation getLocation() {
            return this;
        }

        public LatLng getPoint() {
            return point;
        }

        public String getLocationOid() {
            return locationOid;
        }

        public String getMapOid() {
            return mapOid;
        }

        public String getName() {
            return name;
        }

        public boolean isPersisted() {
            return persisted;
        }

        /**
         * The marker's title: the single thing's name, else the location's name.
         */
        public String getTitle() {
            // The thing's name is used only for exactly one thing and no merged locations; two
            // things, or one merged neighbour, give the location name.
            String entityName = things.size() == 1 ? things.get(0).getAsString("entity_name") : null;
            return !TextUtils.isEmpty(entityName) && !hasMergedLocations() ? entityName : name;
        }

        @Nullable
        private ContentValues singleThing() {
            // With several things this returns the first, so the entity getters then describe the
            // first thing.
            return things.isEmpty() ? null : things.get(0);
        }

        public String getEntityName() {
            ContentValues thing = singleThing();
            return thing != null ? thing.getAsString("entity_name") : name;
        }

        public String getEntityTableName() {
            ContentValues thing = singleThing();
            // With no thing the location itself is the entity: table "locations" and the
            // location's own oid.
            return thing != null ? thing.getAsString("entity_table_name") : "locations";
        }

        public String getEntityOid() {
            ContentValues thing = singleThing();
            return thing != null ? thing.getAsString("entity_record_oid") : locationOid;
        }

        /**
         * The start and end of the single thing (a session), or null.
         */
        @Nullable
        public String getStartEndDate() {
            ContentValues thing = singleThing();
            // Only a thing with a start_datetime gives a date; its end_datetime may be null and is
            // passed on as is.
            if (thing == null || thing.getAsString("start_datetime") == null) {
                return null;
            }
            return DateUtility.formatDisplayableStartAndEndDate(thing.getAsString("start_datetime"),
                    thing.getAsString("end_datetime"));
        }

        public boolean hasMergedLocations() {
            return !merged.isEmpty();
        }

        public String tallyMergedLocations() {
            // Counts this location as well, so two merged neighbours give 3.
            return ApplicationDelegate.getContext().getString(R.string.map_merged_locations_count, merged.size() + 1);
        }

        @NonNull
        public Collection<String> getMergedLocationOids() {
            List<String> oids = new ArrayList<>();
            oids.add(locationOid);
            for (BaseLocation other : merged) {
                oids.add(other.locationOid);
            }
            return oids;
        }

        public boolean hasManyThings() {
            return things.size() > 1;
        }

        public String tallyThingsAtLocation() {
            return ApplicationDelegate.getContext().getString(R.string.map_items_at_location_count, things.size());
        }

        /**
         * Several things (or none) open the list of items at the location; a single thing opens its
         * own page.
         */
        public boolean shouldUseListUrl() {
            return things.size() != 1;
        }

        @Override
        public boolean equals(Object o) {
            // Identity is the location oid alone, so two instances built for the same oid are
            // equal whatever their things or points.
            return o instanceof BaseLocation && locationOid.equals(((BaseLocation) o).locationOid);
        }

        @Override
        public int hashCode() {
            return locationOid.hashCode();
        }
    }
}
