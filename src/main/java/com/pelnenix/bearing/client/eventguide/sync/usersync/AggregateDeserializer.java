/*
 * Converts SyncObject models that implement AggregateMappable to and from nested JSON. Each model
 * supplies {jsonKey, dbColumn} pairs for a given key, and getMappingFrom turns them into a map
 * keyed by JSON key for reading or by column for writing. toJSON writes every property as a
 * string, under its mapped name, inside one object keyed by the underscored object name. fromJSON
 * picks the first nested object in its input; fromPropertyJSON then builds a new instance and sets
 * each value through its mapped column, logging and skipping values that fail. Errors are logged
 * and give null.
 */
package com.pelnenix.bearing.client.eventguide.sync.usersync;

import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.ObjectJSONSerializer;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.JSONStringUtility;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AggregateDeserializer {

    private static final String         TAG                 = AggregateDeserializer.class.getSimpleName();

    /**
     * Picks the direction of the map built by getMappingFrom: JSON maps JSON keys to columns,
     * COLUMN maps columns to JSON keys.
     */
    public static enum MappingType {
        JSON,
        COLUMN
    }

    /*
     * Returns the object's properties, renamed through its column mapping,
     * wrapped under the underscored object name.
     */
    public static JSONObject toJSON(AggregateMappable objetToSerialize, String objectName) {

        // COLUMN direction: a pair {"a", "b"} gives "b" → "a", so property names are renamed to
        // JSON keys.
        HashMap<String, String> mapping = getMappingFrom(
                MappingType.COLUMN,
                objectName,
                objetToSerialize
        );

        // The cast requires a SyncObject; a ClassCastException is not caught by the JSONException
        // handler below.
        SyncObject thisObj = (SyncObject) objetToSerialize;
        try{
            JSONObject propertyJSONObject = new JSONObject();

            // get all normal properties.  Found through mappings, or keep the property name if no mapping found
            for( String property : thisObj.propertyNames() ) {
                // Properties with no mapping keep their own name as the JSON key.
                String objectKey = (mapping.containsKey( property )) ? mapping.get(property) : property;
                // Every value goes in as a string, so numbers and booleans come out as JSON
                // strings.
                String objectValue = thisObj.getAsString(property);

                propertyJSONObject.put(objectKey, objectValue);
            }

            JSONObject ret = new JSONObject();
            // The property object is wrapped under the underscored object name, giving
            // {underscoredName: {...}}.
            ret.put(JSONStringUtility.underscoreString(objectName), propertyJSONObject);
            return ret;
        }
        catch (JSONException e){
            CCLogger.error(TAG, "toJSON", String.format("Error [objetToSerialize=%s, objectName=%s]. Error message = %s",
                    objetToSerialize,
                    objectName,
                    e.getLocalizedMessage()
                    ),
                    e);
            // Null on any JSONException; callers must check for it.
            return null;
        }
    }

    public static Object fromJSON( Class<? extends SyncObject> cls, JSONObject jsonObject ) {
        String key = null;
        JSONObject finalJsonObject = null;
        // A null reference or JSONObject.NULL both give null.
        if (jsonObject == null || JSONObject.NULL.equals(jsonObject)) {
            return null;
        }
        // Takes the first key, in the iterator's order, whose value is a JSON object. If none is
        // found, finalJsonObject stays null and fromPropertyJSON returns null.
        for (Iterator<String> i = jsonObject.keys(); i.hasNext();) {
            key = i.next();

            try {
                finalJsonObject = jsonObject.getJSONObject(key);
                break;
            } catch (JSONException e) {
                // Just cycling through trying to find our json
            }
        }
        // The key found above becomes the base key that selects the model's mappings.
        return fromPropertyJSON(cls, key, finalJsonObject);
    }

    public static Object fromPropertyJSON( Class<? extends SyncObject> cls, String suggestedBaseKey, JSONObject jsonObject ) {
        if (jsonObject == null || JSONObject.NULL.equals(jsonObject)) {
            return null;
        }
        Object dummy;
        try {
            // Needs an accessible no-argument constructor; the two reflection exceptions are
            // caught at the end and give null.
            dummy = cls.newInstance();

            // Rejected only after instantiation, because the mappings come from an instance.
            if ( !(dummy instanceof AggregateMappable) ){
                CCLogger.error(TAG, "fromJSON: method not supported for class=" + cls);
                return null;
            }

            HashMap<String, String> mappings = getMappingFrom(MappingType.JSON, suggestedBaseKey, (AggregateMappable) dummy);

            for (Iterator<String> i = jsonObject.keys(); i.hasNext();) {

                String origianlKey = i.next();
                String key = (mappings != null) ? mappings.get(origianlKey) : null;
                /* If there wasn't a mapping, then use the key we fetched from the json object.
                 */
                if ( key == null ){
                    // Unmapped JSON keys are used directly as the column name.
                    key = origianlKey;
                }

                // The camelized key is used only in the error log below.
                String fixedValue = JSONStringUtility.camelizeString(key);
                Object valueToBeConverted = null;
                Object newValue = null;
                try {
                    valueToBeConverted = jsonObject.get(origianlKey);
                    newValue = ObjectJSONSerializer.deserializeJSONObject(valueToBeConverted);

                    // For Bookmark, entity_type arrives as a class name and is converted to its
                    // table name before being stored.
                    if (origianlKey.equals("entity_type") && cls.equals(Bookmark.class) && newValue instanceof String) {
                        newValue = EntityMetadata.tableNameForClassName((String) newValue);
                    }

                    ObjectJSONSerializer.setValueForObjectWithColumnName(dummy, newValue, key);
                } catch (Exception e) {
                    Class<?> failedValueClass = (newValue != null) ? newValue.getClass() : null;

                    CCLogger.error(TAG, "fromJSON",
                            "Couldn't set property "
                                    + cls.getName()
                                    + "."
                                    + fixedValue
                                    + " with value ("
                                    + failedValueClass
                                    + ") "
                                    + valueToBeConverted
                                    + " ... moving on ...");
                }
            }
            ((AggregateMappable)dummy).appendExtraDeserializedValues( jsonObject, suggestedBaseKey );
        } catch (InstantiationException inste) {
            CCLogger.error(TAG, "fromJSON", "failed to instantiate class=" + cls, inste);
            return null;
        } catch (IllegalAccessException acee) {
            CCLogger.error(TAG, "fromJSON", "illegal access on class=" + cls, acee);
            return null;
        }

        return dummy;
    }

    public static HashMap<String, String> getMappingFrom(MappingType mappingType, String mappingKey, AggregateMappable aggregateMappable) {
        HashMap<String, String> mapping = new HashMap<String, String>();
        // Each element is read as [jsonKey, dbColumn]; when two pairs share a map key, the later
        // pair wins.
        for (String[] elem : aggregateMappable.getMappingFrom(mappingKey)){
            String jsonKey;
            String dbColumn;
            // Both branches read the same elements; only the direction of the put differs.
            if (mappingType == MappingType.JSON){
                jsonKey  = elem[0];
                dbColumn = elem[1];

                mapping.put(jsonKey, dbColumn);
            } else {
                jsonKey  = elem[0];
                dbColumn = elem[1];

                mapping.put(dbColumn, jsonKey);
            }
        }
        return mapping;
    }
}
