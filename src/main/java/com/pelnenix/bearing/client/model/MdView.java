/*
 * A synced model that maps a view name to an entity table name. Its columns are SyncObject's plus
 * these two.
 */
package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * A database view and the entity table it shows (table md_views).
 */
@DatabaseTable(tableName = "md_views")
public class MdView extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Appends both columns after the base columns.
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("view_name", String.class);
        map.put("entity_table_name", String.class);
        return map;
    }

    @Override
    public Set<String> propertyNames() {
        // Derived from the map, so any column added there is listed here too.
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String propertyName) {
        return propertyNamesAndTypes().get(propertyName);
    }

    public String getViewName() {
        return getAsString("view_name");
    }

    public String getEntityTableName() {
        return getAsString("entity_table_name");
    }
}
