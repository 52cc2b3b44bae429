/*
 * Rating rows hold one user's 1-5 score for an entity, keyed by the entity's table name and oid. A
 * caller finds an existing rating or creates an unsaved one, sets the score, then calls syncSave,
 * which stores the row and passes it to CompassHubHandler.doCreate with the ratings URL.
 * getSyncable builds the request body and turns the stored table name into a model class name.
 * onSyncSuccess reads the new oid out of an answer. getMappingFrom and
 * appendExtraDeserializedValues turn the aggregate's entity_type and entity_oid back into the two
 * entity columns.
 */
package com.pelnenix.bearing.client.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateMappable;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.queue.CompassHubHandler;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.KeyStoreHelper;

import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's rating (1-5) of an entity (table ratings), sent to the hub as
 * {"rating": {oid?, entity_type, entity_oid, rating}}.
 */
@DatabaseTable(tableName = "ratings")
public class Rating extends SyncObject implements IUpSyncable, AggregateMappable {
    private static final String TAG = Rating.class.getSimpleName();

    /** Where ratings are posted. */
    static final String RATINGS_URL = "<hub>/v3_ratings_url";

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Starts from SyncObject's columns; LinkedHashMap keeps insertion order, so the base
        // columns come first and these three follow.
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("entity_table_name", String.class);
        map.put("entity_record_oid", String.class);
        map.put("rating", Integer.class);
        return map;
    }

    @Override
    public Set<String> propertyNames() {
        // Recomputed from propertyNamesAndTypes on every call, so a column added there is seen
        // here and by propertyType with no further change.
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String propertyName) {
        return propertyNamesAndTypes().get(propertyName);
    }

    @Nullable
    public static Rating findRatingWithTableNameAndEntityOid(String tableName, String entityOid) {
        // If either key is missing, no query is run and null comes back, as if no rating existed.
        if (tableName == null || entityOid == null) {
            return null;
        }
        return SyncObject.findFirstByCriteria(Rating.class, "entity_table_name = ? AND entity_record_oid = ?", tableName, entityOid);
    }

    @NonNull
    public static Rating createRatingWithTableNameAndEntityOid(String tableName, String entityOid) {
        // The new row is not saved and has no score yet; syncSave stores it.
        Rating rating = new Rating();
        rating.put("entity_table_name", tableName);
        rating.put("entity_record_oid", entityOid);
        return rating;
    }

    public int getRating() {
        return getAsIntPrimitive("rating");
    }

    public void setRating(int rating) {
        put("rating", rating);
    }

    /**
     * Saves the rating and sends it to the hub (queued while offline); the callback hears about
     * the request. The keychain is not needed by the hub request itself.
     */
    public void syncSave(@Nullable HttpClientResultCallback callback, @Nullable KeyStoreHelper keychain) {
        setUpdatedBy("C");
        // Saved before the request, so the row exists locally whether the request succeeds, fails
        // or waits.
        save();
        new CompassHubHandler().doCreate(new CompassUriBuilder(RATINGS_URL).toString(), this, callback);
    }

    @Override
    public JSONObject getSyncable() {
        JSONObject body = new JSONObject();
        try {
            JSONObject rating = new JSONObject();
            // A rating the hub has not yet given an oid leaves the key out of the body.
            if (getOid() != null) {
                rating.put("oid", getOid());
            }
            rating.put("entity_type", EntityMetadata.modelClassNameForTableName(getAsString("entity_table_name")));
            rating.put("entity_oid", getAsString("entity_record_oid"));
            rating.put("rating", getRating());
            body.put("rating", rating);
        } catch (JSONException e) {
            // On a JSON error the exception is logged and the body comes back empty, since the
            // inner object is put into it last.
            CCLogger.error(TAG, "getSyncable", "Unable to build the rating", e);
        }
        return body;
    }

    @Override
    public void onSyncSuccess(Object result) {
        String oid = null;
        if (result instanceof JSONObject) {
            JSONObject rating = ((JSONObject) result).optJSONObject("rating");
            // Both answer shapes work: {"rating": {"oid": ...}} or an oid at the top level; an
            // answer that is not a JSONObject leaves oid null, which is still handed to
            // updateWithNewOid.
            oid = (rating != null) ? rating.optString("oid", null) : ((JSONObject) result).optString("oid", null);
        }
        updateWithNewOid(oid);
    }

    /** The user aggregate's ratings come as the hub sends them: entity_type (a model class) and entity_oid. */
    @Override
    public String[][] getMappingFrom(String key) {
        return new String[][]{{"entity_oid", "entity_record_oid"}, {"entity_type", "entity_table_name"}};
    }

    @Override
    public void appendExtraDeserializedValues(JSONObject json, String key) {
        String entityType = json.optString("entity_type", null);
        if (entityType != null) {
            // Puts the table name for the hub's class name into entity_table_name, so the column
            // holds a table name, as the finder and getSyncable expect.
            put("entity_table_name", EntityMetadata.tableNameForClassName(entityType));
        }
    }
}
