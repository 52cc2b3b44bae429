/*
 * Builds one data center's host table from a JSON object of its hosts. Each URL placeholder is
 * stored against the string found under that placeholder's bracket-free key, in the inherited
 * urlMap that HostProvider.substituteHost reads.
 */
package com.pelnenix.bearing.client.global.service;

import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class DynamicHostProvider extends HostProvider {
    private static final String TAG = DynamicHostProvider.class.getSimpleName();

    public DynamicHostProvider(final JSONObject hostsJson) {
        super();

        try {
            // Each key is looked up without its angle brackets, so "<hub>" is read from the JSON
            // field "hub"; getString throws when a field is absent.
            this.urlMap.put("<hub>", hostsJson.getString(this.getJsonKey("<hub>")));
            this.urlMap.put("<v3>", hostsJson.getString(this.getJsonKey("<v3>")));
            this.urlMap.put("<accounts>", hostsJson.getString(this.getJsonKey("<accounts>")));
            this.urlMap.put("<directory>", hostsJson.getString(this.getJsonKey("<directory>")));
            this.urlMap.put("<chat>", hostsJson.getString(this.getJsonKey("<chat>")));
            this.urlMap.put("<svc>", hostsJson.getString(this.getJsonKey("<svc>")));
            this.urlMap.put("<oeg>", hostsJson.getString(this.getJsonKey("<oeg>")));
            this.urlMap.put("<attendeedirectory>", hostsJson.getString(this.getJsonKey("<attendeedirectory>")));
            this.urlMap.put("<profile>", hostsJson.getString(this.getJsonKey("<profile>")));
            this.urlMap.put("<login>", hostsJson.getString(this.getJsonKey("<login>")));
            this.urlMap.put("<questions>", hostsJson.getString(this.getJsonKey("<questions>")));
            this.urlMap.put("<polling>", hostsJson.getString(this.getJsonKey("<polling>")));
            this.urlMap.put("<click>", hostsJson.getString(this.getJsonKey("<click>")));
            this.urlMap.put("<versions>", hostsJson.getString(this.getJsonKey("<versions>")));
            this.urlMap.put("<analytics>", hostsJson.getString(this.getJsonKey("<analytics>")));
            this.urlMap.put("<game>", hostsJson.getString(this.getJsonKey("<game>")));
            // This is the only optional field: when "globaleventsearch" is absent, the directory
            // host stored just above is used instead.
            this.urlMap.put("<globaleventsearch>", hostsJson.optString(this.getJsonKey("<globaleventsearch>"), urlMap.get("<directory>")));
        } catch (final JSONException e) {
            // The exception ends the sequence, so entries stored before the absent field stay in
            // the map and every later one, the fallback included, is left unset.
            CCLogger.error(TAG, "DynamicHostProvider", "Error parsing Json", e);
        }
    }
}
