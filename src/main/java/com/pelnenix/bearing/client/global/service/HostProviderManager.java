/*
 * Keeps one static HostProvider per data center, plus a current data-center name that picks the
 * one getProvider returns. init builds the providers from the settings "precedence" list, whose
 * first entry becomes the default. A center with a hosts object gets a DynamicHostProvider, and
 * one without gets a StaticHostProvider. The map is built lazily on the first getProvider call and
 * rebuilt after appDatabaseMigrationOccurred clears it. The current name comes from preferences
 * and can be switched globally or for the span of one usingDataCenter call.
 */
package com.pelnenix.bearing.client.global.service;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SettingsHelper;
import com.pelnenix.bearing.client.model.SyncObject;

import java.util.HashMap;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

public class HostProviderManager {
    private static String defaultAppDataCenter;
    private static String currentDataCenter;
    private static HashMap<String, HostProvider> providersMap;

    @WorkerThread
    public static synchronized void init() {
        providersMap = new HashMap<>();

        JSONArray precedence;
        try {
            // When reading settings fails with UnsatisfiedLinkError, the code carries on as if
            // there were no precedence list and falls back to "us" and "eu".
            precedence = (JSONArray) SettingsHelper.settingJSONForName("precedence");
        } catch (UnsatisfiedLinkError e) {
            precedence = null;
        }

        if (precedence != null) {
            final int precendenceCount = precedence.length();
            if (precendenceCount > 0) {
                for (int i = 0; i < precendenceCount; i++) {
                    final String dataCenter = precedence.optString(i);
                    if (i == 0) {
                        defaultAppDataCenter = dataCenter;
                    }

                    // A center that is listed in precedence but has no hosts object of its own
                    // still gets an entry, backed by static hosts.
                    final JSONObject dataCenterHosts = (JSONObject) SettingsHelper.settingJSONForName(dataCenter);
                    if (dataCenterHosts != null) {
                        final HostProvider provider = new DynamicHostProvider(dataCenterHosts);
                        providersMap.put(dataCenter, provider);
                    } else {
                        providersMap.put(dataCenter, new StaticHostProvider());
                    }
                }
            }
        } else {
            defaultAppDataCenter = "us";
            providersMap.put("us", new StaticHostProvider());
            providersMap.put("eu", new StaticHostProvider());
        }
        currentDataCenter = PreferencesHelper.getSelectedAppDataCenter();
    }

    public static synchronized HostProvider getProvider() {
        if (providersMap == null) {
            init();
        }
        if (currentDataCenter == null) {
            resetDataCenterToDefault(); // Re-run logic to pick default or event specific data center
        }
        // Returns null when no provider is stored under the current name. For instance, with the
        // feature flag off, resetDataCenterToDefault returns early and the name can stay null.
        return providersMap.get(currentDataCenter);
    }

    /**
     * Works without init: it caches the first precedence entry, or "us" when the list is missing
     * or empty, and later calls reuse the cached value.
     */
    public static String getDefaultAppDataCenter() {
        if (!TextUtils.isEmpty(defaultAppDataCenter)) {
            return defaultAppDataCenter;
        }

        // Default data center is the first element in the precedence list
        final JSONArray jsonArray = (JSONArray) SettingsHelper.settingJSONForName("precedence");
        if (jsonArray != null && jsonArray.length() > 0) {
            defaultAppDataCenter = jsonArray.optString(0);
        } else {
            defaultAppDataCenter = "us";
        }

        return defaultAppDataCenter;
    }

    public static String getCurrentDataCenter() {
        return currentDataCenter;
    }

    public static synchronized void resetDataCenterToDefault() {
        // Don't reset if feature flag is off
        if (!HostProviderManager.isEnabled()) {
            return;
        }

        SyncObject selectedEvent = Event.getSelectedEvent();
        if (selectedEvent != null && !TextUtils.isEmpty(selectedEvent.getOid())) {
            // An event with an id uses its own stored data center; with no selected event, or one
            // without an id, the app-wide selection is used.
            currentDataCenter = PreferencesHelper.getEventDataCenter(selectedEvent.getOid());
        } else {
            currentDataCenter = PreferencesHelper.getSelectedAppDataCenter();
        }
    }

    public static synchronized void appDatabaseMigrationOccurred() {
        // Only drops the map; the next getProvider call runs init again, rereading the settings
        // and the selected data center.
        providersMap = null;
    }

    public static synchronized void setCurrentDataCenter(final String dataCenter) {
        HostProviderManager.currentDataCenter = dataCenter;
    }

    public static boolean isEnabled() {
        return ApplicationSettings.isFeatureEnabled("data_center_switch");
    }

    /**
     * Switches the current data center only when it differs, runs the block, and restores the
     * previous name in finally, so the switch is undone even if the block throws. The name is a
     * static field, so any getProvider call made during the block sees the switched center.
     */
    public static <T> T usingDataCenter(@NonNull String dataCenterIdentifier, Supplier<T> usingBlock) {
        String dataCenterCopy = null;
        try {
            if (!dataCenterIdentifier.equals(currentDataCenter)) {
                dataCenterCopy = currentDataCenter;
                setCurrentDataCenter(dataCenterIdentifier);
            }

            return usingBlock.get();
        } finally {
            if (dataCenterCopy != null) {
                setCurrentDataCenter(dataCenterCopy);
            }
        }
    }
}
