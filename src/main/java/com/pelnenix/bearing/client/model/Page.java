/*
 * Model of a pages row with a name and an HTML description, declared as columns for the shared
 * SyncObject machinery.
 */
package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * A content page (table pages): a name and an HTML description, shown by the page detail.
 */
@DatabaseTable(tableName = "pages")
public class Page extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Adds two String columns to the inherited ones. ObjectJSONSerializer stores both through
        // its string fallback branch.
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("name", String.class);
        map.put("description", String.class);
        return map;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String propertyName) {
        return propertyNamesAndTypes().get(propertyName);
    }

    public String getName() {
        return getAsString("name");
    }

    public String getDescription() {
        return getAsString("description");
    }
}
