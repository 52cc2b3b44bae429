/*
 * A synced model for an entity metadata row: the base name of its model class, its database table
 * and its singular and plural display names. The accessors read the columns declared in
 * propertyNamesAndTypes, and each reads its value by column name.
 */
package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Metadata of a synced entity (table md_entities): its model class, table and display names.
 */
@DatabaseTable(tableName = "md_entities")
public class MdEntity extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Adds four string columns after SyncObject's own, in insertion order.
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("model_class_base_name", String.class);
        map.put("db_table_name", String.class);
        map.put("singular_display_name", String.class);
        map.put("plural_display_name", String.class);
        return map;
    }

    @Override
    public Set<String> propertyNames() {
        // Kept in step with propertyNamesAndTypes by deriving the names from it.
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String propertyName) {
        // Returns null for a name that is not one of the declared columns.
        return propertyNamesAndTypes().get(propertyName);
    }

    public String getModelClassBaseName() {
        return getAsString("model_class_base_name");
    }

    public String getDbTableName() {
        return getAsString("db_table_name");
    }

    public String getSingularDisplayName() {
        return getAsString("singular_display_name");
    }

    public String getPluralDisplayName() {
        return getAsString("plural_display_name");
    }
}
