/*
 * Gives every row model one ContentValues store with typed getters and setters over it. It also
 * provides the static finders, save, delete and re-read, which map a subclass to its table and
 * database through annotations found by walking up the class chain. Finders run one query, create
 * instances reflectively through a no-argument constructor, and place each cursor row in the new
 * object's store. save picks the updated_at stamp; saveWithUpdatedAt then updates by pk, else by
 * oid, else inserts. Values stay loosely typed and are converted when read, with null for anything
 * unreadable, and the store itself travels through a Parcel.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.date.DateFormatterConstants;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Base of every database row model. The row is held in a ContentValues store keyed by column
 * name; the table comes from the class's {@link DatabaseTable} annotation and the database from
 * its {@link DBContext} annotation (APP = app database, otherwise the active event database).
 * Base columns: pk (row id), oid (hub id), created_at, updated_at (UTC hub format), updated_by
 * ("C" = changed on the client, "S" = from the server) and last_sync.
 */
public abstract class SyncObject implements IJSONSerializable, Parcelable {

    private static final String TAG = SyncObject.class.getSimpleName();

    public static final String PK = "pk";
    public static final String OID = "oid";
    public static final String CREATED_AT = "created_at";
    public static final String UPDATED_AT = "updated_at";
    public static final String UPDATED_BY = "updated_by";
    public static final String LAST_SYNC = "last_sync";

    /**
     * Built once as an unmodifiable list, so callers of jsonFieldsToExcludeOnSerialize can't
     * change it.
     */
    private static final List<String> EXCLUDED_JSON_FIELDS =
            Collections.unmodifiableList(Arrays.asList(PK, CREATED_AT, UPDATED_AT, UPDATED_BY, LAST_SYNC));

    /**
     * The single instance handed out by getDateHelper; the date conversions in this class call
     * SyncDateHelper statically instead.
     */
    private static final SyncDateHelper DATE_HELPER = new SyncDateHelper();

    /**
     * The whole row: every getter and setter goes through this store, and objectsFromCursor and
     * update replace it with a fresh one.
     */
    private ContentValues values;

    public SyncObject() {
        values = new ContentValues();
    }

    public SyncObject(ContentValues contentValues) {
        // A null store is replaced by an empty one, so values is never null; the Parcel
        // constructor and setContentValues keep the same rule.
        values = (contentValues != null) ? contentValues : new ContentValues();
    }

    protected SyncObject(Parcel in) {
        // Reads back the store that writeToParcel wrote.
        ContentValues read = in.readParcelable(ContentValues.class.getClassLoader());
        values = (read != null) ? read : new ContentValues();
    }

    // *********************************************************
    // Properties
    // ---------------------------------------------------------

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Base columns only. Subclasses call super and append their own, and the LinkedHashMap
        // keeps these first. updated_by and last_sync are not listed here.
        LinkedHashMap<String, Class<?>> map = new LinkedHashMap<>();
        map.put(PK, Long.class);
        map.put(OID, String.class);
        map.put(CREATED_AT, Date.class);
        map.put(UPDATED_AT, Date.class);
        return map;
    }

    public Set<String> propertyNames() {
        // Rebuilt on every call from propertyNamesAndTypes, so overrides there show up here.
        return propertyNamesAndTypes().keySet();
    }

    public Class<?> propertyType(String propertyName) {
        return propertyNamesAndTypes().get(propertyName);
    }

    @NonNull
    public ContentValues getContentValues() {
        // The live store, not a copy: edits made by the caller change this row.
        return values;
    }

    public void setContentValues(@Nullable ContentValues contentValues) {
        values = (contentValues != null) ? contentValues : new ContentValues();
    }

    /**
     * Columns left out when two rows are compared (sameAs/hasChanged): local bookkeeping only.
     */
    protected boolean isIgnorableColumn(String key) {
        // Example: two rows that differ only in updated_at and last_sync still count as the same.
        return PK.equals(key) || CREATED_AT.equals(key) || UPDATED_AT.equals(key)
                || UPDATED_BY.equals(key) || LAST_SYNC.equals(key);
    }

    /**
     * Fields that are never sent to the hub nor copied from one row into another.
     */
    public static Collection<String> jsonFieldsToExcludeOnSerialize() {
        return EXCLUDED_JSON_FIELDS;
    }

    public static SyncDateHelper getDateHelper() {
        return DATE_HELPER;
    }

    // *********************************************************
    // Typed access
    // ---------------------------------------------------------

    public boolean containsKey(String key) {
        return values.containsKey(key);
    }

    public Object get(String key) {
        return values.get(key);
    }

    public void remove(String key) {
        values.remove(key);
    }

    public String getAsString(String key) {
        Object value = values.get(key);
        // Any stored type is turned into text with toString, so a Long 5 reads as "5" and a
        // Boolean true as "true".
        return (value == null) ? null : value.toString();
    }

    public String getAsString(String key, String defaultValue) {
        String value = getAsString(key);
        return (value == null) ? defaultValue : value;
    }

    public String getAsUrl(String key) {
        return getAsString(key);
    }

    public Boolean getAsBoolean(String key) {
        return toBoolean(values.get(key));
    }

    public Boolean getAsBoolean(String key, Boolean defaultValue) {
        Boolean value = getAsBoolean(key);
        // The default is used only when the value is missing or unrecognised; a stored false comes
        // back as false.
        return (value == null) ? defaultValue : value;
    }

    public boolean getAsBooleanPrimitive(String key) {
        Boolean value = getAsBoolean(key);
        // A missing or unrecognised value reads as false.
        return value != null && value;
    }

    public Long getAsLong(String key) {
        Object value = values.get(key);
        if (value == null) {
            return null;
        }
        // Tried in order: a Number, then a Boolean as 1 or 0, then the text as a long, then as a
        // double cut toward zero. Example: "3.9" fails Long.valueOf and gives 3, and blank or
        // non-numeric text gives null.
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1L : 0L;
        }
        try {
            String text = value.toString().trim();
            if (text.isEmpty()) {
                return null;
            }
            return Long.valueOf(text);
        } catch (NumberFormatException e) {
            try {
                return (long) Double.parseDouble(value.toString().trim());
            } catch (NumberFormatException e2) {
                return null;
            }
        }
    }

    public Integer getAsInteger(String key) {
        Long value = getAsLong(key);
        // Narrowed with intValue, so a value beyond the int range keeps only its low 32 bits.
        return (value == null) ? null : value.intValue();
    }

    public int getAsIntPrimitive(String key) {
        Integer value = getAsInteger(key);
        // A missing or unreadable value gives 0, the same as a stored 0.
        return (value == null) ? 0 : value;
    }

    public Double getAsDouble(String key) {
        Object value = values.get(key);
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            String text = value.toString().trim();
            // Blank text gives null, and text that is not a number also gives null instead of
            // throwing.
            return text.isEmpty() ? null : Double.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Lists are stored as a JSON array string; a plain comma separated string is read as well.
     * A missing value gives an empty list.
     */
    @NonNull
    public List<String> getAsList(String key) {
        List<String> result = new ArrayList<>();
        String text = getAsString(key);
        if (TextUtils.isEmpty(text)) {
            return result;
        }
        String trimmed = text.trim();
        // Example: "[\"a\",null,\"b\"]" gives [a, b], with JSON nulls dropped, and "a, b,,c" gives
        // [a, b, c].
        if (trimmed.startsWith("[")) {
            try {
                JSONArray array = new JSONArray(trimmed);
                for (int i = 0; i < array.length(); i++) {
                    if (!array.isNull(i)) {
                        result.add(array.optString(i));
                    }
                }
                return result;
            } catch (JSONException e) {
                CCLogger.warn(TAG, "getAsList", "value is not a JSON array: " + key);
            }
        }
        // Also reached when text starting with "[" is not valid JSON, which then falls back to
        // this comma split.
        for (String part : trimmed.split(",")) {
            String item = part.trim();
            if (!item.isEmpty()) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Dates are stored as UTC strings in the hub format.
     */
    @Nullable
    public Date getAsUTCDate(String key) {
        return getDate(key, DateFormatterConstants.UTC_TZ);
    }

    @Nullable
    public Date getAsUTCDate(String key, Date defaultValue) {
        Date value = getAsUTCDate(key);
        return (value == null) ? defaultValue : value;
    }

    @Nullable
    public Date getDate(String key, TimeZone timeZone) {
        String text = getAsString(key);
        // Empty text means no date; otherwise parsing is left to SyncDateHelper with the given
        // zone.
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        return SyncDateHelper.getDate(text, timeZone);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public void put(String key, Boolean value) {
        values.put(key, value);
    }

    public void put(String key, Long value) {
        values.put(key, value);
    }

    public void put(String key, Integer value) {
        values.put(key, value);
    }

    public void put(String key, Double value) {
        values.put(key, value);
    }

    public void put(String key, Float value) {
        values.put(key, value);
    }

    public void put(String key, byte[] value) {
        values.put(key, value);
    }

    public void put(String key, List<String> value) {
        // Lists are written as JSON array text, the form getAsList tries first.
        if (value == null) {
            values.putNull(key);
        } else {
            values.put(key, new JSONArray(value).toString());
        }
    }

    public void put(String key, Date value) {
        // Every Date put through this method is stored as UTC text, which getAsUTCDate reads back.
        putUTC(key, value);
    }

    public void putUTC(String key, Date value) {
        if (value == null) {
            values.putNull(key);
        } else {
            // Formatted by SyncDateHelper in UTC, the zone getAsUTCDate parses with.
            values.put(key, SyncDateHelper.formatForDB(value, DateFormatterConstants.UTC_TZ));
        }
    }

    /** Stores the date as a hub-format string of the given zone (UTC when null). */
    public void putDate(String key, Date value, TimeZone timeZone) {
        if (value == null) {
            values.putNull(key);
        } else {
            // Stored as text in the given zone, so reading it back needs getDate with the same
            // zone.
            values.put(key, SyncDateHelper.formatForDB(value, timeZone));
        }
    }

    public void putNull(String key) {
        values.putNull(key);
    }

    /**
     * Copies a date column of another row, e.g. a session's start_datetime onto a schedule item.
     */
    public void copyDateValueFromSyncObject(SyncObject source, String fromKey, String toKey) {
        // A null source leaves this row unchanged.
        if (source == null) {
            return;
        }
        // both rows store dates the same way, so the stored text is copied as it is
        put(toKey, source.getAsString(fromKey));
    }

    /**
     * "key=value, key=value" for the given columns (used by toString of the subclasses).
     */
    public String getFormattedValues(String... keys) {
        // Example: getFormattedValues("oid", "name") on a Survey gives "Survey {oid=<oid>,
        // name=<name>}", with "null" for missing keys.
        StringBuilder builder = new StringBuilder(getClass().getSimpleName()).append(" {");
        boolean first = true;
        for (String key : keys) {
            if (!first) {
                builder.append(", ");
            }
            first = false;
            builder.append(key).append('=').append(getAsString(key));
        }
        return builder.append('}').toString();
    }

    // *********************************************************
    // Base columns
    // ---------------------------------------------------------

    public long getId() {
        Long id = getAsLong(PK);
        // 0 means no pk yet; save, delete and update treat only ids above 0 as a stored row.
        return (id == null) ? 0 : id;
    }

    public void setId(long id) {
        // Kept in the store, but saveWithUpdatedAt strips it from the values it writes.
        values.put(PK, id);
    }

    public String getOid() {
        return getAsString(OID);
    }

    public void setOid(String oid) {
        values.put(OID, oid);
    }

    public Date getCreatedAt() {
        return getAsUTCDate(CREATED_AT);
    }

    public void setCreatedAt(Date date) {
        putUTC(CREATED_AT, date);
    }

    public Date getUpdatedAt() {
        return getAsUTCDate(UPDATED_AT);
    }

    public void setUpdatedAt(Date date) {
        putUTC(UPDATED_AT, date);
    }

    public String getUpdatedBy() {
        return getAsString(UPDATED_BY);
    }

    public void setUpdatedBy(String updatedBy) {
        values.put(UPDATED_BY, updatedBy);
    }

    public Date getLastSync() {
        return getAsUTCDate(LAST_SYNC);
    }

    public void setLastSync(Date date) {
        putUTC(LAST_SYNC, date);
    }

    /**
     * True when no row with this oid is stored or the stored one holds other values: a row read
     * from the server is new or changed (the user aggregate sync skips the unchanged ones).
     */
    public boolean hasChanged() {
        // Without an oid there is nothing to look up, so the row counts as changed.
        SyncObject stored = getOid() == null ? null : findFirstByOid(getClass(), getOid());
        return stored == null || !stored.sameAs(this);
    }

    public String getTableName() {
        return tableNameForClass(getClass());
    }

    public DBContext.DBContextType getDBContextType() {
        return dbContextTypeForClass(getClass());
    }

    /**
     * The main image of the row: the first "main" asset attached to it, if any.
     */
    @Nullable
    public Asset imageMainAsset() {
        // Looked up by this row's table name and oid on every call; nothing is cached.
        return Asset.imageMainAssetForEntity(getTableName(), getOid());
    }

    /**
     * True when both rows hold the same values, leaving out the ignorable columns.
     */
    public boolean sameAs(SyncObject other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        // The union of both key sets, so a key present on one side only is compared against null.
        java.util.HashSet<String> keys = new java.util.HashSet<>(values.keySet());
        keys.addAll(other.values.keySet());
        for (String key : keys) {
            if (isIgnorableColumn(key)) {
                continue;
            }
            String mine = getAsString(key);
            String theirs = other.getAsString(key);
            // When the texts differ, the rows still match only if both sides look boolean and mean
            // the same: true and "1" match, but null and "0" don't.
            if (!TextUtils.equals(mine, theirs)) {
                // true / "1" / "t" are the same boolean, as stored by the client or read back
                Boolean b1 = isBooleanLike(values.get(key)) ? toBoolean(values.get(key)) : null;
                Boolean b2 = isBooleanLike(other.values.get(key)) ? toBoolean(other.values.get(key)) : null;
                if (b1 == null || !b1.equals(b2)) {
                    return false;
                }
            }
        }
        return true;
    }

    // *********************************************************
    // Persistence
    // ---------------------------------------------------------

    public long save() {
        Date updatedAt = getUpdatedAt();
        // A new timestamp is taken only when the row has none or differs from the stored copy, so
        // an unchanged row keeps its updated_at.
        if (updatedAt == null || hasChanged()) {
            updatedAt = new Date();
        }
        return saveWithUpdatedAt(updatedAt);
    }

    /**
     * Updates the row (by pk, else by oid) or inserts it. Returns the row id, or -1 on failure.
     */
    public long saveWithUpdatedAt(Date date) {
        String table = tableNameForClass(getClass());
        DBContext.DBContextType type = getDBContextType();
        DatabaseQueryHelper helper = StorageManager.getInstance().getDatabaseQueryHelper();
        try {
            // A null date leaves updated_at as it is; created_at is filled only when empty, from
            // the same date or else now.
            if (date != null) {
                setUpdatedAt(date);
            }
            if (getCreatedAt() == null) {
                setCreatedAt(date != null ? date : new Date());
            }

            // Written from a copy without pk, so an update never rewrites the key and an insert
            // lets the database assign it; the id is used only in the WHERE clause.
            ContentValues toWrite = new ContentValues(values);
            toWrite.remove(PK);

            long id = getId();
            // If the update by pk touches no row, the oid lookup is skipped and control falls
            // through to the insert below.
            if (id > 0) {
                int rows = helper.update(type, table, toWrite, PK + " = ?", new String[]{String.valueOf(id)});
                if (rows > 0) {
                    return id;
                }
            } else if (!TextUtils.isEmpty(getOid())) {
                // With no pk yet, a stored row with the same oid is updated and its pk is taken
                // over.
                Cursor cursor = helper.query(type, table, new String[]{PK}, OID + " = ?", new String[]{getOid()}, null, null, null);
                long existing = 0;
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            existing = cursor.getLong(0);
                        }
                    } finally {
                        cursor.close();
                    }
                }
                if (existing > 0) {
                    helper.update(type, table, toWrite, PK + " = ?", new String[]{String.valueOf(existing)});
                    setId(existing);
                    return existing;
                }
            }

            // insertOrThrow throws on failure, which the catch logs and turns into -1; a positive
            // row id becomes this row's pk.
            long rowId = helper.insertOrThrow(type, table, null, toWrite);
            if (rowId > 0) {
                setId(rowId);
            }
            return rowId;
        } catch (Exception e) {
            CCLogger.error(TAG, "save", String.format("Error saving %s into %s. Error message = %s", getOid(), table, e.getLocalizedMessage()), e);
            return -1;
        }
    }

    /**
     * Deletes the row (by pk, else by oid). Returns the number of rows deleted.
     */
    public long delete() {
        String table = tableNameForClass(getClass());
        DBContext.DBContextType type = getDBContextType();
        DatabaseQueryHelper helper = StorageManager.getInstance().getDatabaseQueryHelper();
        try {
            // Deletes by pk when set, else by oid; with neither, or on an error, 0 is returned.
            long id = getId();
            if (id > 0) {
                return helper.delete(type, table, PK + " = ?", new String[]{String.valueOf(id)});
            } else if (!TextUtils.isEmpty(getOid())) {
                return helper.delete(type, table, OID + " = ?", new String[]{getOid()});
            }
        } catch (Exception e) {
            CCLogger.error(TAG, "delete", String.format("Error deleting %s from %s. Error message = %s", getOid(), table, e.getLocalizedMessage()), e);
        }
        return 0;
    }

    /**
     * Re-reads the row from the database (by pk, else by oid). Returns false when it is gone.
     */
    public boolean update() {
        String table = tableNameForClass(getClass());
        DBContext.DBContextType type = getDBContextType();
        long id = getId();
        String where;
        String[] args;
        if (id > 0) {
            where = PK + " = ?";
            args = new String[]{String.valueOf(id)};
        } else if (!TextUtils.isEmpty(getOid())) {
            where = OID + " = ?";
            args = new String[]{getOid()};
        } else {
            return false;
        }
        Cursor cursor = StorageManager.getInstance().getDatabaseQueryHelper().query(type, table, null, where, args, null, null, null);
        if (cursor == null) {
            return false;
        }
        try {
            if (cursor.moveToFirst()) {
                ContentValues fresh = new ContentValues();
                DatabaseQueryHelper.cursorRowToContentValues(cursor, fresh);
                // The whole store is replaced by the stored row, so local edits that were not
                // saved are dropped.
                values = fresh;
                return true;
            }
            return false;
        } finally {
            cursor.close();
        }
    }

    /**
     * Gives a row that was created on the client the oid the server assigned, marks it as
     * synced and saves it.
     */
    public long updateWithNewOid(@Nullable String newOid) {
        // A null oid keeps the current one, but the row is still marked as synced.
        if (newOid != null) {
            setOid(newOid);
        }
        setUpdatedBy("S");
        setLastSync(new Date());
        // Saves with the row's own updated_at, so this bookkeeping step never moves the stamp.
        return saveWithUpdatedAt(getUpdatedAt());
    }

    // *********************************************************
    // Finders
    // ---------------------------------------------------------

    public static String tableNameForClass(Class<?> clazz) {
        Class<?> current = clazz;
        // Walks up the superclasses, so a subclass without its own annotation uses the nearest
        // annotated ancestor's table; if none has one, this throws.
        while (current != null) {
            DatabaseTable table = current.getAnnotation(DatabaseTable.class);
            if (table != null) {
                return table.tableName();
            }
            current = current.getSuperclass();
        }
        throw new IllegalArgumentException("No @DatabaseTable on " + clazz.getName());
    }

    public static DBContext.DBContextType dbContextTypeForClass(Class<?> clazz) {
        Class<?> current = clazz;
        while (current != null) {
            DBContext context = current.getAnnotation(DBContext.class);
            if (context != null) {
                return context.value();
            }
            current = current.getSuperclass();
        }
        // With no DBContext anywhere in the chain, the active event database is used.
        return DBContext.DBContextType.EVENT;
    }

    @Nullable
    public static <T extends SyncObject> T findFirstByOid(Class<T> clazz, String oid) {
        // A null oid returns null without running a query.
        if (oid == null) {
            return null;
        }
        return findFirstByCriteria(clazz, OID + " = ?", oid);
    }

    @Nullable
    public static <T extends SyncObject> T findFirstByField(Class<T> clazz, String column, String value) {
        if (value == null) {
            // A null value needs IS NULL, since column = NULL never matches in SQL.
            return findFirstByCriteria(clazz, column + " IS NULL");
        }
        return findFirstByCriteria(clazz, column + " = ?", value);
    }

    @Nullable
    public static <T extends SyncObject> T findFirstByCriteria(Class<T> clazz, String where, String... args) {
        // Runs with limit 1, so at most one row is read.
        List<T> result = query(clazz, where, args, null, "1");
        return result.isEmpty() ? null : result.get(0);
    }

    @NonNull
    public static <T extends SyncObject> List<T> findByCriteria(Class<T> clazz, String where, String... args) {
        return query(clazz, where, args, null, null);
    }

    @NonNull
    public static <T extends SyncObject> List<T> findByCriteria(Class<T> clazz, String where, String[] args, String orderBy) {
        return query(clazz, where, args, orderBy, null);
    }

    /**
     * Rows whose column is one of the values (column IN (?, ?, ...)).
     */
    @NonNull
    public static <T extends SyncObject> List<T> findByCriteria(Class<T> clazz, String column, List<String> values) {
        if (values == null || values.isEmpty()) {
            return new ArrayList<>();
        }
        // Example: values [a, b, c] give "column IN (?, ?, ?)", with the three values bound in
        // order.
        StringBuilder where = new StringBuilder(column).append(" IN (");
        for (int i = 0; i < values.size(); i++) {
            where.append(i == 0 ? "?" : ", ?");
        }
        where.append(')');
        return query(clazz, where.toString(), values.toArray(new String[0]), null, null);
    }

    @NonNull
    public static <T extends SyncObject> List<T> allObjectsOfClass(Class<T> clazz) {
        return query(clazz, null, null, null, null);
    }

    @NonNull
    public static <T extends SyncObject> List<T> findByRawQuery(Class<T> clazz, String sql) {
        // The SQL runs as written, and its result columns become the objects' values;
        // objectsFromCursor closes the cursor.
        Cursor cursor = StorageManager.getInstance().getDatabaseQueryHelper().cursorForRawQuery(sql, dbContextTypeForClass(clazz));
        return objectsFromCursor(clazz, cursor);
    }

    public static long getCount(Class<?> clazz, String where, String... args) {
        StringBuilder sql = new StringBuilder("SELECT COUNT(*) FROM ").append(tableNameForClass(clazz));
        if (!TextUtils.isEmpty(where)) {
            sql.append(" WHERE ").append(where);
        }
        // With no args, null is passed instead of an empty array. A null cursor or an empty result
        // gives 0.
        Cursor cursor = StorageManager.getInstance().getDatabaseQueryHelper()
                .cursorForRawQuery(sql.toString(), dbContextTypeForClass(clazz), (args != null && args.length > 0) ? args : null);
        if (cursor == null) {
            return 0;
        }
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } finally {
            cursor.close();
        }
    }

    @NonNull
    public static <T> List<T> restoreObjectFromParcelableArray(@Nullable Parcelable[] parcelables, Class<T> clazz) {
        List<T> result = new ArrayList<>();
        if (parcelables == null) {
            return result;
        }
        for (Parcelable parcelable : parcelables) {
            // Elements of another class, and null elements, are skipped without notice.
            if (clazz.isInstance(parcelable)) {
                result.add(clazz.cast(parcelable));
            }
        }
        return result;
    }

    /**
     * Builds one object of the class per cursor row, then closes the cursor.
     */
    @NonNull
    public static <T extends SyncObject> List<T> objectsFromCursor(Class<T> clazz, @Nullable Cursor cursor) {
        List<T> result = new ArrayList<>();
        if (cursor == null) {
            return result;
        }
        try {
            // Each row goes into a fresh ContentValues that becomes the new object's store
            // directly, so no setter runs. A class with no usable no-argument constructor yields
            // no objects.
            while (cursor.moveToNext()) {
                ContentValues row = new ContentValues();
                DatabaseQueryHelper.cursorRowToContentValues(cursor, row);
                T object = newInstance(clazz);
                if (object != null) {
                    ((SyncObject) object).values = row;
                    result.add(object);
                }
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    @Nullable
    public static <T extends SyncObject> T newInstance(Class<T> clazz) {
        try {
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            // setAccessible lets private and package-private no-argument constructors be used.
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            CCLogger.error(TAG, "newInstance", "cannot create " + clazz.getName(), e);
            return null;
        }
    }

    private static <T extends SyncObject> List<T> query(Class<T> clazz, String where, String[] args, String orderBy, String limit) {
        try {
            // Empty where and empty args are passed as null. Any query error is logged and gives
            // an empty list, so callers can't tell an error from no match.
            Cursor cursor = StorageManager.getInstance().getDatabaseQueryHelper().query(
                    dbContextTypeForClass(clazz), false, tableNameForClass(clazz), null,
                    TextUtils.isEmpty(where) ? null : where,
                    (args != null && args.length > 0) ? args : null,
                    null, null, orderBy, limit);
            return objectsFromCursor(clazz, cursor);
        } catch (Exception e) {
            CCLogger.error(TAG, "query", String.format("Error querying %s where %s. Error message = %s", clazz.getSimpleName(), where, e.getLocalizedMessage()), e);
            return new ArrayList<>();
        }
    }

    // *********************************************************
    // Helpers
    // ---------------------------------------------------------

    private static boolean isBooleanLike(Object value) {
        if (value instanceof Boolean) {
            return true;
        }
        if (value == null) {
            return false;
        }
        // Only the texts 1, 0, t, f, true and false count, in any case. Unlike toBoolean, yes and
        // no don't, so sameAs accepts fewer forms as equal.
        String text = value.toString().toLowerCase(Locale.US);
        return "1".equals(text) || "0".equals(text) || "t".equals(text) || "f".equals(text)
                || "true".equals(text) || "false".equals(text);
    }

    @Nullable
    static Boolean toBoolean(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Any non-zero number is true, for example 2 or -1; 0.5 becomes 0 through intValue and
        // reads false.
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = value.toString().trim().toLowerCase(Locale.US);
        switch (text) {
            case "1":
            case "t":
            case "true":
            case "y":
            case "yes":
                return true;
            case "0":
            case "f":
            case "false":
            case "n":
            case "no":
            // Empty text reads as false rather than null; any other text not listed gives null.
            case "":
                return false;
            default:
                return null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the ContentValues store is written; the SyncObject(Parcel) constructor reads it
        // back.
        dest.writeParcelable(values, flags);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + values;
    }

}
