/*
 * Maps a track row to its columns, adding name and color to the base columns and exposing them
 * through typed getters.
 */
package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * A track of sessions (table tracks): name and color (e.g. "#FF8800").
 */
@DatabaseTable(tableName = "tracks")
public class Track extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // The base map is extended instead of replaced, so the inherited sync columns come first
        // and stay included.
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("name", String.class);
        map.put("color", String.class);
        return map;
    }

    @Override
    public Set<String> propertyNames() {
        // Built from a fresh map on each call, so the name set always matches
        // propertyNamesAndTypes.
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String propertyName) {
        return propertyNamesAndTypes().get(propertyName);
    }

    public String getName() {
        return getAsString("name");
    }

    public String getColor() {
        return getAsString("color");
    }
}
