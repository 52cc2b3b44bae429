/*
 * Supplies an up-sync request body as JSON and receives the parsed response after a successful
 * sync.
 */
package com.pelnenix.bearing.client.model;

import org.json.JSONObject;

/**
 * A local change that is sent to the hub by the up-sync: getSyncable() is the request body,
 * onSyncSuccess receives the parsed response.
 */
public interface IUpSyncable {
    JSONObject getSyncable();

    void onSyncSuccess(Object result);
}
