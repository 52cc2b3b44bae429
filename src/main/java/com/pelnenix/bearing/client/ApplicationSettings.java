/*
 * A debug override, when isOverridable allows one, decides a flag outright. Otherwise the flag is
 * looked up in the selected event's feature list first and then in the app setting. A null name,
 * an unknown setting shape or a missing value all count as off.
 */
package com.pelnenix.bearing.client;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SettingsHelper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Feature flags. A flag is configured on when the selected event lists it among its features or
 * the app setting "features" lists it (an array of names, or an object of name: true/false). On
 * debug builds a saved override (DebugApplicationSettings) wins over the configured value.
 */
public final class ApplicationSettings {

    private ApplicationSettings() {
    }

    public static boolean isFeatureEnabled(String feature) {
        if (DebugApplicationSettings.isOverridable(feature)) {
            return DebugApplicationSettings.isOverriddenFeatureEnabled(feature);
        }
        return isConfiguredFeatureEnabled(feature);
    }

    /** The flag's value from the event and app configuration, without debug overrides. */
    public static boolean isConfiguredFeatureEnabled(String feature) {
        if (feature == null) {
            return false;
        }

        Event selectedEvent = Event.getSelectedEvent();
        if (selectedEvent != null) {
            List<String> eventFeatures = selectedEvent.getFeatures();
            // An event that lists the flag turns it on even when the app setting's object form
            // sets it to false.
            if (eventFeatures != null && eventFeatures.contains(feature)) {
                return true;
            }
        }

        Object appFeatures = SettingsHelper.settingJSONForName("features");
        if (appFeatures instanceof JSONArray) {
            JSONArray features = (JSONArray) appFeatures;
            for (int i = 0; i < features.length(); i++) {
                // With the array ["chat","search"], only those two names are on.
                if (feature.equals(features.optString(i))) {
                    return true;
                }
            }
        } else if (appFeatures instanceof JSONObject) {
            // A name missing from the object counts as off, so {"chat": true, "maps": false} turns
            // on chat only.
            return ((JSONObject) appFeatures).optBoolean(feature, false);
        }
        return false;
    }
}
