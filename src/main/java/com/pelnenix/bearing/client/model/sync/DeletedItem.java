/*
 * Records deletions of rows in other tables and applies received ones locally. from builds an
 * unsaved record for a local deletion; deleteLocalItem finds the model class of the named table,
 * loads the row by oid, deletes it and, for a session, its schedule item. The aggregate mapping
 * hooks leave JSON keys as column names.
 */
package com.pelnenix.bearing.client.model.sync;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.model.DatabaseTable;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateMappable;
import com.pelnenix.net.objectiveresource.ClassUtility;
import com.pelnenix.util.CCLogger;

import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONObject;

/**
 * A deletion (table deleted_items): the row entity_record_oid of entity_table_name was deleted,
 * locally (waiting to be sent to the hub) or on the hub (received by the down-sync).
 */
@DatabaseTable(tableName = "deleted_items")
public class DeletedItem extends SyncObject implements AggregateMappable {
    private static final String TAG = DeletedItem.class.getSimpleName();

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // The base map is extended so the inherited sync columns stay first.
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("entity_table_name", String.class);
        map.put("entity_record_oid", String.class);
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

    /** The deletion record of a row (unsaved). */
    @NonNull
    public static DeletedItem from(@NonNull SyncObject object) {
        // Copies the table and oid of the row; the record is not saved, so the caller must save
        // it.
        DeletedItem item = new DeletedItem();
        item.setEntityTableName(object.getTableName());
        item.setEntityRecordOid(object.getOid());
        item.setUpdatedBy("C");
        return item;
    }

    public String getEntityTableName() {
        return getAsString("entity_table_name");
    }

    public void setEntityTableName(String table) {
        put("entity_table_name", table);
    }

    public String getEntityRecordOid() {
        return getAsString("entity_record_oid");
    }

    public void setEntityRecordOid(String oid) {
        put("entity_record_oid", oid);
    }

    /** The user aggregate's deleted_item keys are the column names. */
    @Override
    public String[][] getMappingFrom(String key) {
        // An empty mapping leaves every key under its own name.
        return new String[0][];
    }

    @Override
    public void appendExtraDeserializedValues(JSONObject jsonObject, String key) {
        // nothing beyond the columns
    }

    /**
     * Deletes the local row this deletion names (and what depends on it).
     */
    public void deleteLocalItem() {
        String table = getEntityTableName();
        // The table name is resolved to a model class; a null or unknown table is logged and
        // nothing is deleted.
        Class<? extends SyncObject> modelClass = (table == null) ? null
                : ClassUtility.classWithRelativeString(ClassUtility.modelClassNameForTableName(table));
        if (modelClass == null) {
            CCLogger.warn(TAG, "deleteLocalItem", "No model for table " + table);
            return;
        }
        // A row that is already gone makes the deletion a no-op.
        SyncObject object = SyncObject.findFirstByOid(modelClass, getEntityRecordOid());
        if (object == null) {
            return;
        }
        object.delete();
        // The deleted session object is still in memory, so its schedule item can be looked up
        // after the row is gone.
        if (object instanceof Session) {
            cleanupDependentItemsActivity((Session) object);
        }
    }

    /**
     * A deleted session leaves no schedule item behind.
     */
    public void cleanupDependentItemsActivity(@Nullable Session session) {
        if (session == null) {
            return;
        }
        // Only a schedule item found for the session is deleted; a missing one is skipped.
        ScheduleItem scheduleItem = ScheduleItem.scheduleItemForActivity(session);
        if (scheduleItem != null) {
            scheduleItem.delete();
        }
    }
}
