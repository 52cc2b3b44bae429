/*
 * Model of an organizations row that declares its columns and their types for the shared
 * SyncObject machinery. It resolves its location name through the locations table and reports its
 * own oid and table name as social data.
 */
package com.pelnenix.bearing.client.model;

import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * An exhibitor / sponsor / organization of the event (table organizations).
 */
@DatabaseTable(tableName = "organizations")
public class Organization extends SyncObject implements ISocialData {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Extends the inherited columns. The declared types drive conversion in
        // ObjectJSONSerializer, so is_sponsor and featured are coerced to Boolean.
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("organization_name", String.class);
        map.put("organization_description", String.class);
        map.put("location_oid", String.class);
        map.put("location_name", String.class);
        map.put("sponsorship_level_oid", String.class);
        map.put("is_sponsor", Boolean.class);
        map.put("featured", Boolean.class);
        map.put("lead_retrieval_survey_oid", String.class);
        return map;
    }

    @Override
    public Set<String> propertyNames() {
        // Both lookups rebuild the map on each call, and a column not listed gives a null type.
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String propertyName) {
        return propertyNamesAndTypes().get(propertyName);
    }

    public String getOrganizationName() {
        return getAsString("organization_name");
    }

    public String getLocationOid() {
        return getAsString("location_oid");
    }

    /** The name of the organization's location (its locations row, else the stored name). */
    public String getLocationName() {
        // The locations row wins when it has a non-empty name. An empty oid, a missing row or a
        // blank name falls back to the stored location_name, which may itself be null.
        String oid = getLocationOid();
        if (!TextUtils.isEmpty(oid)) {
            Location location = SyncObject.findFirstByOid(Location.class, oid);
            if (location != null && !TextUtils.isEmpty(location.getName())) {
                return location.getName();
            }
        }
        return getAsString("location_name");
    }

    @Override
    public String getSocialDataEntityOid() {
        return getOid();
    }

    @Override
    public String getSocialDataEntityTableName() {
        return getTableName();
    }
}
