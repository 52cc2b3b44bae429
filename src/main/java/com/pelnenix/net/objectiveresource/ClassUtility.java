package com.pelnenix.net.objectiveresource;

import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.SyncObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Turns the short class names used in table metadata and nx:// URL maps into classes, by trying
 * each package of a fixed search path in order.
 */
public final class ClassUtility {

    private static final String BASE = "com.pelnenix.bearing.client.";

    /** Packages searched for model classes (SyncObject subclasses). */
    private static final String[] MODEL_PACKAGES = {
            BASE + "model",
            BASE + "model.sync",
            BASE + "eventguide.model",
    };

    /** Packages searched for screens (activities and fragments) named by UrlMap. */
    private static final String[] CONTROLLER_PACKAGES = {
            BASE + "eventdirectory.controller",
            BASE + "global.controller",
            BASE + "eventguide.controller",
            BASE + "eventguide.controller.attendeelist.ui",
            BASE + "eventguide.gallery",
            BASE + "eventguide.detail",
            BASE + "eventguide.detail.fragment",
            BASE + "eventguide.contacts.export",
            BASE + "eventguide.contacts.view.fragment",
            BASE + "eventguide.mynotes.view.fragment",
            BASE + "eventguide.map",
            BASE + "eventguide.map.list",
            BASE + "eventguide.search",
            BASE + "eventguide.list.multilevel",
            BASE + "eventguide.activityfeed.presentation.views",
            BASE + "eventguide.messaging.view.fragment",
            BASE + "eventguide.grouprestriction",
            BASE + "eventguide.schedule",
            BASE + "debug.fragment",
            "com.pelnenix.bearing.game",
            "com.pelnenix.bearing.beacons",
    };

    private static final String NOT_FOUND = "";
    private static final Map<String, String> FULL_NAME_CACHE = new ConcurrentHashMap<>();

    private ClassUtility() {
    }

    /**
     * The fully qualified name of the first class on the search path (models, then screens) with
     * this simple name, or null if there is none.
     */
    public static String classFullNameWithRelativeString(String relativeName) {
        if (relativeName == null || relativeName.isEmpty()) {
            return null;
        }
        String cached = FULL_NAME_CACHE.get(relativeName);
        if (cached == null) {
            cached = search(relativeName, MODEL_PACKAGES);
            if (cached == null) {
                cached = search(relativeName, CONTROLLER_PACKAGES);
            }
            if (cached == null) {
                cached = NOT_FOUND;
            }
            FULL_NAME_CACHE.put(relativeName, cached);
        }
        return cached.isEmpty() ? null : cached;
    }

    /**
     * The model class with this simple name, or null if none exists or it is not a SyncObject.
     */
    @SuppressWarnings("unchecked")
    public static Class<? extends SyncObject> classWithRelativeString(String relativeName) {
        if (relativeName == null || relativeName.isEmpty()) {
            return null;
        }
        String fullName = search(relativeName, MODEL_PACKAGES);
        if (fullName == null) {
            return null;
        }
        try {
            Class<?> type = Class.forName(fullName);
            return SyncObject.class.isAssignableFrom(type) ? (Class<? extends SyncObject>) type : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * The simple model class name for a table ("activities" gives "Session"), from the entity
     * metadata, else derived from the table name.
     */
    public static String modelClassNameForTableName(String tableName) {
        if (tableName == null) {
            return null;
        }
        Class<? extends SyncObject> modelClass = EntityMetadata.modelClassForTableName(tableName, false);
        if (modelClass != null) {
            return modelClass.getSimpleName();
        }
        return EntityMetadata.deriveClassNameFromTableName(tableName);
    }

    private static String search(String relativeName, String[] packages) {
        ClassLoader loader = ClassUtility.class.getClassLoader();
        for (String packageName : packages) {
            String candidate = packageName + "." + relativeName;
            try {
                Class.forName(candidate, false, loader);
                return candidate;
            } catch (ClassNotFoundException | LinkageError ignored) {
                // not in this package
            }
        }
        return null;
    }
}
