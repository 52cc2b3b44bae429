/*
 * A synced model for one embedded video, tied to a row of another table by entity_table_name and
 * entity_record_oid. Its columns are SyncObject's columns plus three of its own.
 */
package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * A video embedded on an entity's detail page (table embedded_videos).
 */
@DatabaseTable(tableName = "embedded_videos")
public class EmbeddedVideo extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Adds this model's columns after the base columns; LinkedHashMap keeps that order.
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("entity_table_name", String.class);
        map.put("entity_record_oid", String.class);
        map.put("embedded_url", String.class);
        return map;
    }

    @Override
    public Set<String> propertyNames() {
        // Derived from propertyNamesAndTypes, so the names and types always list the same columns.
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String propertyName) {
        return propertyNamesAndTypes().get(propertyName);
    }

    public String getEmbeddedUrl() {
        return getAsString("embedded_url");
    }
}
