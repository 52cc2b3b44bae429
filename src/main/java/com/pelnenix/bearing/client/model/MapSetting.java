/*
 * A synced model holding one name/value setting row of a map, keyed by map_oid. Its columns are
 * SyncObject's plus three of its own.
 */
package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * A setting of a map (table map_settings): name/value per map_oid.
 */
@DatabaseTable(tableName = "map_settings")
public class MapSetting extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Appends the three columns after the base columns, in insertion order.
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("map_oid", String.class);
        map.put("name", String.class);
        map.put("value", String.class);
        return map;
    }

    @Override
    public Set<String> propertyNames() {
        // Both propertyNames and propertyType are derived from the single map, so they cannot
        // disagree.
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String propertyName) {
        return propertyNamesAndTypes().get(propertyName);
    }

    public String getName() {
        return getAsString("name");
    }

    public String getValue() {
        // Returns the value as the stored string; this class does not convert it.
        return getAsString("value");
    }
}
