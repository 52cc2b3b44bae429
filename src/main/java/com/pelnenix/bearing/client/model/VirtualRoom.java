/*
 * Maps a virtual room row to its columns, adding the owning entity's table and record oid and the
 * webcast fields to the base columns, with typed getters for the webcast fields.
 */
package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * The online room of a session (table virtual_rooms): webcast URL, its title and access code.
 */
@DatabaseTable(tableName = "virtual_rooms")
public class VirtualRoom extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // The base map is extended so the inherited sync columns stay first.
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        // The entity table name and record oid tie the room to the row it belongs to; they are
        // columns but have no getters here.
        map.put("entity_table_name", String.class);
        map.put("entity_record_oid", String.class);
        map.put("webcast_url", String.class);
        map.put("live_url_title", String.class);
        map.put("access_code", String.class);
        return map;
    }

    @Override
    public Set<String> propertyNames() {
        // Built from a fresh map on each call, so names and types always agree.
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String propertyName) {
        return propertyNamesAndTypes().get(propertyName);
    }

    public String getWebcastUrl() {
        return getAsString("webcast_url");
    }

    public String getLiveUrlTitle() {
        return getAsString("live_url_title");
    }

    public String getAccessCode() {
        return getAsString("access_code");
    }
}
