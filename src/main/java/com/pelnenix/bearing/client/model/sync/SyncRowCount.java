package com.pelnenix.bearing.client.model.sync;

import com.pelnenix.bearing.client.model.SyncObject;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * How many rows of one synced table changed on the hub since the last sync, with the URLs that
 * serve the new/updated rows and the deletions. Not stored.
 */
public class SyncRowCount extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> map = new LinkedHashMap<>();
        map.put("table_name", String.class);
        map.put("new_count", Integer.class);
        map.put("updated_count", Integer.class);
        map.put("deleted_count", Integer.class);
        map.put("changes_url", String.class);
        map.put("deletions_url", String.class);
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

    /** The synced table these counts are for. */
    @Override
    public String getTableName() {
        return getAsString("table_name");
    }

    public void setTableName(String tableName) {
        put("table_name", tableName);
    }

    public int getNewCount() {
        return getAsIntPrimitive("new_count");
    }

    public void setNewCount(int count) {
        put("new_count", count);
    }

    public int getUpdatedCount() {
        return getAsIntPrimitive("updated_count");
    }

    public void setUpdatedCount(int count) {
        put("updated_count", count);
    }

    public int getDeletedCount() {
        return getAsIntPrimitive("deleted_count");
    }

    public void setDeletedCount(int count) {
        put("deleted_count", count);
    }

    public String getChangesUrl() {
        return getAsString("changes_url");
    }

    public void setChangesUrl(String url) {
        put("changes_url", url);
    }

    public String getDeletionsUrl() {
        return getAsString("deletions_url");
    }

    public void setDeletionsUrl(String url) {
        put("deletions_url", url);
    }
}
