/*
 * Declares the calls a metrics back end takes: flush, identify a user and their profile, add or
 * remove super properties, and track a named event with JSON properties.
 */
package com.pelnenix.util.analytics;

import org.json.JSONObject;

/**
 * A metrics back end (Mixpanel through {@link MixpanelSharedTracker}). Kept a Java interface so
 * Kotlin callers may pass nullable values.
 */
public interface SharedTracker {
    void flush();

    void identify(String distinctId);

    void identifyPeople(String distinctId);

    void registerSuperProperties(JSONObject properties);

    void track(String eventName, JSONObject properties);

    void unregisterSuperProperty(String superPropertyName);
}
