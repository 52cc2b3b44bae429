/*
 * Stores one bookmark row per entity, identified by a base table name and a record oid, and keeps
 * the local table and the server in step. The static helpers normalise the table name with
 * EntityMetadata.baseTableNameFor and look up an existing row. They then save or delete it and
 * hand the result to BookmarkHelper for sending and metrics. getSyncable and onSyncSuccess form
 * the upload round trip: the row goes out as JSON under a "bookmark" key, and the oid from the
 * answer is stored back. Each successful save or delete through this class raises a shared per-key
 * flag that hasChanged reads and clears.
 */
package com.pelnenix.bearing.client.model;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.pelnenix.bearing.client.eventguide.bookmark.BookmarkHelper;
import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateDeserializer;
import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateMappable;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedParameterContext;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model for bookmarks
 */
@DatabaseTable(tableName = "bookmarks")
public class Bookmark extends SyncObject implements IUpSyncable, AggregateMappable {

	private static final String TAG = Bookmark.class.getSimpleName();

	/**
	 * Pairs of JSON key and column name: the server's entity_oid and entity_type fill
	 * entity_record_oid and entity_table_name. getMappingFrom returns this same table whatever
	 * entity name it is given.
	 */
	private final static String[][] jsonToColumnMap = {
			{"entity_oid", "entity_record_oid"},
			{"entity_type", "entity_table_name"}
	};

	/**
	 * Extends the parent's column list with the two columns that name the bookmarked entity.
	 * propertyNames and propertyType both read from this map, so a new column must be added here
	 * to be known to either.
	 */
	public LinkedHashMap<String, Class<?>> propertyNamesAndTypes()
	{
		LinkedHashMap<String, Class<?>> typeMap = super.propertyNamesAndTypes();

		typeMap.put("entity_table_name", String.class);
		typeMap.put("entity_record_oid", String.class);

		return typeMap;
	}

	@Override
    public Set<String> propertyNames() {
	    return this.propertyNamesAndTypes().keySet();
    }

	@Override
	public Class<?> propertyType(String propertyName) {
		return this.propertyNamesAndTypes().get(propertyName);
	}

	@NonNull
	public static Bookmark createBookmarkWithTableNameAndEntityOid(final String tableName, final String oid) {
		Bookmark bookmark = new Bookmark();
		bookmark.setEntityTableName(tableName);
		bookmark.setEntityRecordOid(oid);
		return bookmark;
	}

	@Nullable
	public static Bookmark findBookmarkWithTableNameAndEntityOid(@Nullable String tableName, @Nullable String oid) {
		Bookmark bookmark = null;
		// A null or empty table name or oid yields null without a query. The table name is
		// normalised before matching, and the helpers below also store the base name, so lookups
		// match rows whichever form the caller passes.
		if (!TextUtils.isEmpty(tableName) && !TextUtils.isEmpty(oid)) {
			final String baseTableName = EntityMetadata.baseTableNameFor(tableName);
			bookmark = findFirstByCriteria(Bookmark.class, String.format("%s = ? and %s = ?", "entity_table_name",
                    "entity_record_oid"), baseTableName, oid);
		}
		return bookmark;
	}

	public static boolean isBookmark(String tableName, String oid) {
		// An empty string for either argument also yields false, through the lookup's emptiness
		// check.
		return (tableName != null) && (oid != null) && findBookmarkWithTableNameAndEntityOid(tableName, oid) != null;
	}

	/**
	 * Returns true only when a new row was saved. False means an existing row was deleted, or an
	 * argument was null, in which case nothing is written and BookmarkHelper is not called.
	 */
	@WorkerThread
	public static boolean toggleBookmark(@Nullable String tableName, @Nullable String oid) {
		boolean wasBookmarkAdded = false;
		if (tableName != null && oid != null) {
			final String baseTableName = EntityMetadata.baseTableNameFor(tableName);
			Bookmark bookmark = findBookmarkWithTableNameAndEntityOid(baseTableName, oid);

			if (bookmark != null) {
				bookmark.delete();
			} else {
				bookmark = createBookmarkWithTableNameAndEntityOid(baseTableName, oid);
				bookmark.save();
				wasBookmarkAdded = true;
			}

			// Receives the deleted or newly saved instance together with the direction of the
			// toggle, so the row's values are still available after deletion.
			BookmarkHelper.toggleBookmark(bookmark, wasBookmarkAdded);
		}
		return wasBookmarkAdded;
	}

	@WorkerThread
	public static boolean createBookmarkAndSync(@NonNull String tableName, @NonNull String oid) {
		// Skips the write when a row already exists, so a repeat call returns false and sends
		// nothing. The row stores the base table name, while the metric receives the caller's name
		// unchanged.
		if (!isBookmark(tableName, oid)) {
			Bookmark bookmark = Bookmark.createBookmarkWithTableNameAndEntityOid(EntityMetadata.baseTableNameFor(tableName), oid);
			bookmark.save();
			BookmarkHelper.sendPost(bookmark);
			BookmarkHelper.logMetric(true, TrackedParameterContext.ACTION_CONTEXT_DETAIL, tableName, oid);
			return true;
		}
		return false;
	}

	@WorkerThread
	public static boolean deleteBookmarkAndSync(@NonNull String tableName, @NonNull String oid) {
		// The lookup normalises the table name, so either form finds the row; nothing is deleted
		// or sent when no row exists.
		Bookmark bookmark = Bookmark.findBookmarkWithTableNameAndEntityOid(tableName, oid);
		if (bookmark != null) {
			bookmark.delete();
			BookmarkHelper.sendDelete(bookmark);
			return true;
		}
		return false;
	}

	public String getEntityTableName() {
		return this.getAsString("entity_table_name");
	}

	public void setEntityTableName(String value) {
		this.put("entity_table_name", value);
	}

	public String getEntityRecordOid() {
		return this.getAsString("entity_record_oid");
	}

	public void setEntityRecordOid(String value) {
		this.put("entity_record_oid", value);
	}

	@Override
	public JSONObject getSyncable() {
		// Serialises the row under a "bookmark" key, then adds entity_type as the model class name
		// for the stored table name. A failure to add it is only logged, and the JSON is returned
		// without that key.
		JSONObject json = AggregateDeserializer.toJSON(this, "bookmark");

		String entityType = EntityMetadata.modelClassNameForTableName(getEntityTableName());
	
		try {
			json.getJSONObject("bookmark").put("entity_type", entityType);
		} catch (JSONException e) {
			CCLogger.error(TAG, "getSyncable: failed to insert entity type for object=" + json);
		}

		return json;
	}

	@Override
	public void onSyncSuccess(Object objectSynced) {
		// Only a JSONObject response holding a "bookmark" object is applied: its oid replaces the
		// local one and the row is saved again, which runs the duplicate check in save. JSON
		// errors and any other exception are logged and not rethrown.
		try {
			if (objectSynced instanceof JSONObject) {
				JSONObject json = (JSONObject) objectSynced;
				json = json.getJSONObject("bookmark");
				String oid = json.getString("oid");

				if (oid != null) {
					this.setOid(oid);
				}

				this.save();
			}
		} catch (JSONException e) {
			CCLogger.error(TAG, "onSyncSuccess", String.format("Error [response=%s]. Error message = %s", objectSynced, e.getLocalizedMessage()), e);
		} catch (Exception e) {
			CCLogger.error(TAG, "onSyncSuccess", String.format("Error [response=%s]. Error message = %s", objectSynced, e.getLocalizedMessage()), e);
		}
	}

	@Override
	public String[][] getMappingFrom(String entityName) {
		return jsonToColumnMap;
	}

	@Override
	public void appendExtraDeserializedValues(JSONObject json, String name) {
		// do nothing
	}

	/**
	 * Before writing, removes another stored row for the same entity only when this object has an
	 * oid that differs from that row's. Example: a row with oid A exists for ("people", P1);
	 * saving a copy with oid B deletes row A first, while saving with a null oid or oid A deletes
	 * nothing. A result of -1 counts as a failed save and leaves the change flags untouched.
	 */
	@Override
	public long save() {
		//check for duplicates
		Bookmark duplicate = findBookmarkWithTableNameAndEntityOid(this.getEntityTableName(), this.getEntityRecordOid());
		// If there is a bookmark with the same values, and OID it should replace it.
		if(duplicate != null && getOid() != null && !getOid().equals(duplicate.getOid())){
			duplicate.delete();
		}
		long rowid = super.save();

		//if we saved it ok
		if (rowid != -1) {
			setChanged();
		}
		return rowid;
	}

	/**
	 * A result of 0 counts as nothing deleted, so the flags are raised only when a row was
	 * removed.
	 */
	@Override
	public long delete() {
		long rowid = super.delete();

		//if we deleted an item
		if (rowid != 0) {
			setChanged();
		}

		return rowid;
	}

	/**
	 * Per-key change flags, keyed by the string passed to hasChanged; created lazily on first use
	 * and shared by all bookmarks.
	 */
	private static Map<String, Boolean> hasChanged;
	private static Map<String, Boolean> getHasChangedMapping(){
		if(hasChanged == null){
			hasChanged = new HashMap<>();
		}
		return hasChanged;
	}

	/**
	 * Marks every tracked key as changed.
	 */
	private static void setChanged(){
        // Only keys already registered through hasChanged are set. A key first asked about later
        // starts as changed anyway.
        synchronized (getHasChangedMapping()){
    		for(String key : getHasChangedMapping().keySet()){
    			getHasChangedMapping().put(key, true);
    		}
        }
	}

	/**
	 * Check if bookmarks have changed (added or removed) since the last check for this key
	 */
	public static boolean hasChanged(String appGuideOid){
		// Reads and resets in one locked step, so two callers using the same key cannot both see
		// true for one change. Example: the first call for key G returns true and a second returns
		// false; after a bookmark save, the next call returns true again.
		synchronized (getHasChangedMapping()) {
			//grab haschanged value for this appGuideOid or default to true since we have not checked this appGuideOid before
			Boolean result = getHasChangedMapping().get(appGuideOid);
			//set the changed for this oid to false, as we are checking for its change currently
			getHasChangedMapping().put(appGuideOid, false);
			//return haschanged or the default value of true for this appGuideOid we have not seen before.
			return result != null ? result : true;
		}
	}
}
