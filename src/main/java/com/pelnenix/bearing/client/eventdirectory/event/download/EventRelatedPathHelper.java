/*
 * Resolves an event's download URLs from its JSON and builds the local paths that its archives and
 * unpacked content use. Each archive has a final path and a .part path used while it is still
 * downloading. Both sit in a per-event folder in the app cache, which getTempFolder creates on
 * demand. Destination folders for themes and icon packs sit inside the event's asset folder;
 * database paths are delegated to the database classes.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.db.DatabaseHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.file.FileManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * Where an event's downloads come from and go to.
 * <p>
 * The archive URLs are read from the event JSON's {@code asset_packages}, a JSON object (or its
 * text) with the keys {@code assets}, {@code event_themes} and {@code icon_packs}, each a URL
 * (or an object whose {@code url} is the URL). Archives are downloaded into
 * {@code <cache>/event-downloads/<oid>/} (with a {@code .part} suffix until complete), assets are
 * unpacked into the asset folder, themes and icon packs into the event's asset folder, and the
 * database into the event's database folder.
 */
public final class EventRelatedPathHelper {
    private static final String KEY_ASSET_PACKAGES = "asset_packages";
    private static final String KEY_ASSETS = "assets";
    private static final String KEY_EVENT_THEMES = "event_themes";
    private static final String KEY_ICON_PACKS = "icon_packs";
    private static final String PARTIAL_SUFFIX = ".part";

    private EventRelatedPathHelper() {
    }

    /* Download URLs */

    @Nullable
    public static String getAssetDownloadUrl(@Nullable JSONObject eventJSON) {
        return getPackageUrl(eventJSON, KEY_ASSETS);
    }

    @Nullable
    public static String getAllEventThemesDownloadUrl(@Nullable JSONObject eventJSON) {
        return getPackageUrl(eventJSON, KEY_EVENT_THEMES);
    }

    @Nullable
    public static String getAllIconPacksDownloadUrl(@Nullable JSONObject eventJSON) {
        return getPackageUrl(eventJSON, KEY_ICON_PACKS);
    }

    @Nullable
    private static String getPackageUrl(@Nullable JSONObject eventJSON, @NonNull String key) {
        JSONObject packages = getAssetPackages(eventJSON);
        if (packages == null) {
            return null;
        }
        // Worked cases: asset_packages {"assets":"a.zip"} and {"assets":{"url":"a.zip"}} both give
        // "a.zip". An empty string, a missing key, or a url that is not a string gives null.
        Object value = packages.opt(key);
        if (value instanceof JSONObject) {
            value = ((JSONObject) value).opt("url");
        }
        if (value instanceof String && !((String) value).isEmpty()) {
            return (String) value;
        }
        return null;
    }

    @Nullable
    private static JSONObject getAssetPackages(@Nullable JSONObject eventJSON) {
        if (eventJSON == null) {
            return null;
        }
        // asset_packages may arrive as an object or as its JSON text. Text is parsed on every
        // call, and unreadable text counts as no packages, so every URL is then null.
        Object packages = eventJSON.opt(KEY_ASSET_PACKAGES);
        if (packages instanceof JSONObject) {
            return (JSONObject) packages;
        }
        if (packages instanceof String && !((String) packages).isEmpty()) {
            try {
                return new JSONObject((String) packages);
            } catch (JSONException e) {
                return null;
            }
        }
        return null;
    }

    /* Temporary archives */

    @NonNull
    public static String getTempFolder(@NonNull String eventOid) {
        // Every archive path below calls this, so asking for any archive path creates the event's
        // temporary folder as a side effect.
        File folder = new File(new File(ApplicationDelegate.getContext().getCacheDir(), "event-downloads"), eventOid);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder.getAbsolutePath();
    }

    @NonNull
    public static String getAssetArchiveTempPath(@NonNull String eventOid) {
        return archivePath(eventOid, "assets");
    }

    @NonNull
    public static String getAssetArchiveTempPathWhileDownloading(@NonNull String eventOid) {
        // The same path with .part appended, so the partial and the finished archive of one kind
        // sit side by side in the temp folder.
        return getAssetArchiveTempPath(eventOid) + PARTIAL_SUFFIX;
    }

    @NonNull
    public static String getAllEventThemesArchiveTempPath(@NonNull String eventOid) {
        return archivePath(eventOid, "event_themes");
    }

    @NonNull
    public static String getAllEventThemesArchiveTempPathWhileDownloading(@NonNull String eventOid) {
        return getAllEventThemesArchiveTempPath(eventOid) + PARTIAL_SUFFIX;
    }

    @NonNull
    public static String getAllIconPacksArchiveTempPath(@NonNull String eventOid) {
        return archivePath(eventOid, "icon_packs");
    }

    @NonNull
    public static String getAllIconPacksArchiveTempPathWhileDownloading(@NonNull String eventOid) {
        return getAllIconPacksArchiveTempPath(eventOid) + PARTIAL_SUFFIX;
    }

    @NonNull
    public static String getDatabaseArchiveTempPath(@NonNull String eventOid) {
        return archivePath(eventOid, "database");
    }

    @NonNull
    public static String getDatabaseArchiveTempPathWhileDownloading(@NonNull String eventOid) {
        return getDatabaseArchiveTempPath(eventOid) + PARTIAL_SUFFIX;
    }

    @NonNull
    private static String archivePath(@NonNull String eventOid, @NonNull String name) {
        // For oid "e1" and name "assets" this gives <cache>/event-downloads/e1/assets-e1.zip, and
        // the downloading variant is assets-e1.zip.part.
        return new File(getTempFolder(eventOid), name + "-" + eventOid + ".zip").getAbsolutePath();
    }

    /* Destinations */

    /**
     * @return the folder the event themes are unpacked into (inside the event's asset folder)
     */
    @NonNull
    public static String getAllEventThemesAbsolutePath(@NonNull JSONObject eventJSON) {
        // The oid is read from the JSON's "oid" key, and the themes folder reuses the package key
        // as its name.
        return new File(getEventFolder(eventJSON.optString("oid")), KEY_EVENT_THEMES).getAbsolutePath();
    }

    /**
     * @return the folder the icon packs are unpacked into (inside the event's asset folder)
     */
    @NonNull
    public static String getAllIconPacksAbsolutePath(@NonNull JSONObject eventJSON) {
        // Same layout as the themes folder, named after the icon_packs key.
        return new File(getEventFolder(eventJSON.optString("oid")), KEY_ICON_PACKS).getAbsolutePath();
    }

    /**
     * @return the event's asset folder
     */
    @NonNull
    public static String getEventFolder(@NonNull String eventOid) {
        // Themes and icon packs live inside this folder, so deleting it removes them as well.
        return FileManager.getEventAssetAbsolutePath(eventOid);
    }

    @Nullable
    public static String getDatabaseDestinationFolder(@Nullable String eventOid) {
        // May be null; EventRemovalTask then skips deleting the database folder.
        return DatabaseHelper.getEventDBDirForOid(eventOid);
    }

    @Nullable
    public static String getDatabaseDestinationFilename(@Nullable String eventOid) {
        return StorageManager.getEventDBName(eventOid);
    }
}
