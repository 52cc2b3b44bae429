/*
 * Resolves between database table names, view names, model class names and display names using
 * metadata records loaded from storage, and caches per-class property maps and annotated table
 * names. initializeClass loads MdEntity rows into one cache keyed by both class base name and
 * table name, so lookups in either direction use the same map. MdView rows are loaded lazily into
 * a view-to-table map, which name lookups fall back on when no entity metadata exists.
 * invalidateCache drops both caches and reloads entity metadata at once, while view mappings
 * reload on their next access.
 */
package com.pelnenix.bearing.client.model;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.net.objectiveresource.ClassUtility;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.JSONStringUtility;

import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EntityMetadata {

    private static final String TAG = EntityMetadata.class.getSimpleName();

    /**
     * Cache of table names read from each class's DatabaseTable annotation, filled on first lookup
     * by tableNameForClass and cleared by initializeClass.
     */
    private static final HashMap<Class<? extends IJSONSerializable>, String> tableNamesForClasses = new HashMap<>();

    /**
     * Cache of each class's property-name-to-type map, filled by instantiating the class once and
     * cleared by initializeClass.
     */
    private static final LinkedHashMap<Class<? extends IJSONSerializable>, LinkedHashMap<String, Class<?>>> propertyNamesAndTypesForClasses = new LinkedHashMap<>();

    /**
     * Maps view name to entity table name, loaded from MdView records; every access goes through a
     * lock on this object.
     */
    private static final Hashtable<String, String> tableViewMappings = new Hashtable<>();

    /**
     * Holds each MdEntity twice, under its model class base name and under its table name.
     */
    private static final HashMap<String, MdEntity> metadataCache = new HashMap<>();

    private static final Map<String, String> classToTableNameMap = new HashMap<>();

    static {
        // Explicit table names for class names whose table is not the underscored class name plus
        // "s".
        classToTableNameMap.put("Person", "people");
        classToTableNameMap.put("Activity", "activities");
    }

    public static MdEntity metadataForTableName(String tableName) {
        return metadataCache.get(tableName);
    }

    public static String modelClassNameForTableName(String tableName) {
        return relativeClassForTableName(tableName, true);
    }

    /**
     * Returns the metadata's class base name, or one derived from the table name when that is
     * null; returns null when no metadata is loaded for the table, logging only if asked.
     */
    @Nullable
    public static String relativeClassForTableName(String tableName, boolean logIfNotFound) {
        String modelClassBaseName = null;
        MdEntity metadata = metadataForTableName(tableName);
        if (metadata != null) {
            modelClassBaseName = metadata.getModelClassBaseName();
            if (modelClassBaseName == null)
                modelClassBaseName = deriveClassNameFromTableName(tableName);
        } else {
            if (logIfNotFound)
                CCLogger.error("EntityMetadata:relativeClassForTableName failed to get metadata for " + tableName);
        }
        return modelClassBaseName;
    }

    @Nullable
    public Class<? extends SyncObject> getModelClassForTableName(@NonNull String tableName) {
        return EntityMetadata.modelClassForTableName(tableName);
    }

    public static Class<? extends SyncObject> modelClassForTableName(@NonNull String tableName) {
        return modelClassForTableName(tableName, true);
    }

    /**
     * The "Activity" class name is swapped for Session's simple name before ClassUtility resolves
     * the name to a class.
     */
    @Nullable
    public static Class<? extends SyncObject> modelClassForTableName(@NonNull String tableName, boolean logIfNotFound) {
        // Get the SyncObjectClass
        String relativeClassForTableName = relativeClassForTableName(tableName, logIfNotFound);
        if(!TextUtils.isEmpty(relativeClassForTableName)) {
            if(relativeClassForTableName.equals("Activity")) {
                relativeClassForTableName = Session.class.getSimpleName();
            }
        }
        Class<? extends SyncObject> modelClass = ClassUtility.classWithRelativeString(relativeClassForTableName);
        if (modelClass != null) {
            return modelClass;
        }
        return null;
    }

    /**
     * Capitalizes the first letter, removes each underscore and capitalizes the letter after it,
     * then turns a trailing "ies" into "y" or drops one trailing "s". For example
     * "event_categories" becomes "Event_categories", then "EventCategories", then "EventCategory";
     * "sessions" becomes "Session"; "people" passes through as "People". Null or empty input gives
     * null.
     */
    @Nullable
    public static String deriveClassNameFromTableName(String tableName) {
        if (tableName != null && tableName.length() > 0) {
            StringBuilder s = new StringBuilder(tableName);
            // First char to upper case
            s.setCharAt(0, Character.toUpperCase(s.charAt(0)));
            // If any _ delete and to upper case the next char
            int end = s.length();
            // end shrinks with every deleted underscore so the loop bound follows the shortened
            // builder; the letter moved into position i is capitalized, then skipped by i++.
            for (int i = 0; i < end; i++) {
                if (s.charAt(i) == '_') {
                    s.deleteCharAt(i);
                    s.setCharAt(i, Character.toUpperCase(s.charAt(i)));
                    end--;
                }
            }
            // if it ends with "ies" replace with a "y" (i.e. "Categories" => "Category")
            end = s.length();
            char[] iesSuffix = new char[3];
            s.getChars(end - 3, end, iesSuffix, 0);
            if ("ies".equals(new String(iesSuffix))) {
                s.delete(end - 3, end);
                s.insert(s.length(), 'y');
            } else {
                // if s ending strip it
                end = s.length();
                if(s.charAt(end - 1) == 's') {
                    s.deleteCharAt(end - 1);
                }
            }
            return s.toString();
        }
        return null;
    }

    public static MdEntity metadataForClassName(String className) {
        return metadataCache.get(className);
    }

    /**
     * Prefers the entity metadata's table name. Without metadata it uses the explicit map, so
     * "Person" gives "people". Otherwise it underscores the class name, appends "s" and maps that
     * through the view mappings, returning the plural itself when no view matches.
     */
    public static String tableNameForClassName(String className) {
        MdEntity mdEntity = metadataForClassName(className);
        String tableName;
        if(mdEntity == null) {
            tableName = classToTableNameMap.get(className);
            if(TextUtils.isEmpty(tableName)) {
                String underscoredPluralClassName = JSONStringUtility.underscoreString(className) + "s";
                tableName = firstTableNameForViewName(underscoredPluralClassName);
            }
        } else {
            tableName = mdEntity.getDbTableName();
        }
        return tableName;
    }

    /**
     * Clears the property and annotation caches so they refill on demand, and rebuilds the entity
     * metadata cache from all stored MdEntity records; view mappings are left untouched.
     */
    protected static void initializeClass() {
        synchronized(EntityMetadata.class) {
            propertyNamesAndTypesForClasses.clear();
            tableNamesForClasses.clear();
            metadataCache.clear();

            List<MdEntity> metadata = SyncObject.allObjectsOfClass(MdEntity.class);

            if(!metadata.isEmpty()) {
                synchronized (EntityMetadata.class) {
                    for (MdEntity mdEntity : metadata) {
                        metadataCache.put(mdEntity.getModelClassBaseName(), mdEntity);
                        metadataCache.put(mdEntity.getDbTableName(), mdEntity);
                    }
                }
            }
        }
    }

    /**
     * Returns a copy of the cached map, so callers can add entries without changing the cache. On
     * a miss the class is built through its no-argument constructor and asked for
     * propertyNamesAndTypes. If that fails or yields null, null is returned and nothing is cached,
     * so the next call tries again.
     */
    public static LinkedHashMap<String, Class<?>> propertyNamesAndTypesForClass(Class<? extends IJSONSerializable> ownerClass) {
        LinkedHashMap<String, Class<?>> loadedPropertyNamesAndTypes = propertyNamesAndTypesForClasses.get(ownerClass);
        if (loadedPropertyNamesAndTypes == null) {
            try {
                IJSONSerializable obj = ownerClass.newInstance();
                loadedPropertyNamesAndTypes = obj.propertyNamesAndTypes();
                if (loadedPropertyNamesAndTypes != null) {
                    try {
                        propertyNamesAndTypesForClasses.put(ownerClass, loadedPropertyNamesAndTypes);
                    } catch (ClassCastException e) {
                    }
                }
            } catch (IllegalAccessException e) {
                CCLogger.error(TAG, "propertyNamesAndTypesForClass", "the default constructor is not visible", e);
            } catch (InstantiationException e) {
                CCLogger.error(TAG, "propertyNamesAndTypesForClass", "the instance can not be created", e);
            }
        }
        if (loadedPropertyNamesAndTypes == null) {
            return null;
        }
        return new LinkedHashMap<>(loadedPropertyNamesAndTypes);
    }

    public static Class<?> propertyTypeForClassWithName(Class<? extends IJSONSerializable> ownerClass, String name) {
        LinkedHashMap<String, Class<?>> propertiesForClass = propertyNamesAndTypesForClass(ownerClass);
        if (propertiesForClass == null) {
            return null;
        }
        return propertiesForClass.get(name);
    }

    /**
     * Reads the tableName of the class's DatabaseTable annotation once and caches it; for
     * EventSetting this gives "event_settings". A null class gives null.
     */
    public static String tableNameForClass(@NonNull Class<? extends SyncObject> ownerClass) {
        if(null == ownerClass) return null;

        String localTableName = tableNamesForClasses.get(ownerClass);
        if (localTableName == null) {
            DatabaseTable tableAnnot = ownerClass.getAnnotation(DatabaseTable.class);
            localTableName = tableAnnot.tableName();
            if(localTableName != null) {
                tableNamesForClasses.put(ownerClass, localTableName);
            }
        }
        return localTableName;
    }

    @NonNull
    public static String baseTableNameFor(@NonNull String tableOrViewName) {
        String mappedTableName = firstTableNameForViewName(tableOrViewName);
        if (mappedTableName != null)
            return mappedTableName;
        return tableOrViewName;
    }


    /**
     * Resolves a view to its base table first, then returns the singular display name, an empty
     * string when no metadata exists, or null for null input.
     */
    public static String singularDisplayNameForTableName(String tableName) {
        if (tableName == null)
            return null;
        String baseTableName = baseTableNameFor(tableName);
        MdEntity metadata = metadataForTableName(baseTableName);
        if (metadata != null)
            return metadata.getSingularDisplayName();
        else
            return "";
    }

    public static String pluralDisplayNameForTableName(String tableName) {
        if (tableName == null)
            return null;
        String baseTableName = baseTableNameFor(tableName);
        MdEntity metadata = metadataForTableName(baseTableName);
        if (metadata != null)
            return metadata.getPluralDisplayName();
        else
            return "";
    }

    /**
     * Fills a separate table from every MdView record first, so the shared one is populated in a
     * single putAll. Callers get a read-only view of the shared table rather than a snapshot, so a
     * later clear shows through it. With no MdView records the map stays empty and the load runs
     * again on each call.
     */
    public static Map<String, String> tableViewMappings() {
        synchronized (tableViewMappings) {
            if (tableViewMappings.isEmpty()) {
                Hashtable<String, String> result = new Hashtable<>();

                List<MdView> md_views = SyncObject.allObjectsOfClass(MdView.class);
                for (MdView mdView : md_views) {
                    String entityTableName = mdView.getEntityTableName();
                    result.put(mdView.getViewName(), entityTableName);
                }

                EntityMetadata.tableViewMappings.putAll(result);
            }
            return Collections.unmodifiableMap(tableViewMappings);
        }
    }

    /**
     * Returns the entity table for a view name, or the name itself when no mapping exists. The
     * lock is reentrant, so calling tableViewMappings while holding it does not block.
     */
    @Nullable
    private static String firstTableNameForViewName(String viewName) {
        if (viewName == null)
            return null;
        synchronized (tableViewMappings) {

            Map<String, String> tableViewMappings = EntityMetadata.tableViewMappings();
            String mappedEntityTableName = tableViewMappings.get(viewName);
            if (mappedEntityTableName != null)
                return mappedEntityTableName;

            // the view could not be found, assume name is that on an entity table
            return viewName;
        }
    }

    /**
     * View mappings are cleared under their lock and reload lazily on their next lookup.
     */
    public static void invalidateCache() {
        synchronized (tableViewMappings) {
            tableViewMappings.clear();
        }
        metadataCache.clear();

        initializeClass();
    }
}
