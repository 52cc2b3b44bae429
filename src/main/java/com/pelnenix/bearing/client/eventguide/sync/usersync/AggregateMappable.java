/*
 * Maps between the user aggregate's JSON and a model: column pairs for each aggregate key, plus a
 * hook for values without columns.
 */
package com.pelnenix.bearing.client.eventguide.sync.usersync;

import org.json.JSONObject;

/**
 * A model the user aggregate can be read into and written from. getMappingFrom returns, for an
 * aggregate key, pairs {jsonKey, columnName}; appendExtraDeserializedValues lets the model add
 * values that have no direct column mapping.
 */
public interface AggregateMappable {

    String[][] getMappingFrom(String key);

    void appendExtraDeserializedValues(JSONObject jsonObject, String key);
}
