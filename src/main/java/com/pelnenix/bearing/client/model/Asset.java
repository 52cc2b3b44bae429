/*
 * Maps rows of the assets table onto a key-value record whose columns and Java types are declared
 * in propertyNamesAndTypes, with typed getters and setters over those keys. The static lookups
 * build a parameterized criteria query on entity table, record oid and asset type, and return the
 * matches ordered by sequence_number. imageMainAssetForEntity narrows that query to the first main
 * image. getThumbnailLoadable pairs the thumbnail URL with the full URL in one loadable for image
 * cells, and uses the full URL for both when no thumbnail is stored. Instances are rebuilt from a
 * Parcel through CREATOR, which delegates to the superclass parcel constructor.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.SizedLoadable;

import java.util.List;
import java.util.Set;
import java.util.LinkedHashMap;

/**
 * A file attached to an entity of the event: table assets. asset_type tells its role for the
 * entity: IMAGE_MAIN (the main image), IMAGE_DETAIL (detail photos), IMAGE_USER (attendee photos),
 * DOCUMENT. asset_path is the file's path relative to the event's asset folder.
 */
@DatabaseTable(tableName = "assets")
public class Asset extends SyncObject implements Parcelable {

    public static final String TYPE_IMAGE_MAIN = "IMAGE_MAIN";
    public static final String TYPE_IMAGE_DETAIL = "IMAGE_DETAIL";
    public static final String TYPE_IMAGE_USER = "IMAGE_USER";
    public static final String TYPE_DOCUMENT = "DOCUMENT";

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // The superclass's columns stay first in the LinkedHashMap and these follow in the order
        // listed; sequence_number is the only non-string column.
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("name", String.class);
        map.put("caption", String.class);
        map.put("asset_url", String.class);
        map.put("asset_path", String.class);
        map.put("asset_type", String.class);
        map.put("thumbnail_url", String.class);
        map.put("thumbnail_path", String.class);
        map.put("entity_table_name", String.class);
        map.put("entity_record_oid", String.class);
        map.put("sequence_number", Long.class);
        return map;
    }

    @Override
    public Set<String> propertyNames() {
        // Calls propertyNamesAndTypes each time, so the key order is the same as in that map.
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String propertyName) {
        // An undeclared name gives null.
        return propertyNamesAndTypes().get(propertyName);
    }

    public Asset() {
    }

    protected Asset(Parcel in) {
        super(in);
    }

    /**
     * Android needs this static field to recreate Asset instances from a Parcel; both factory
     * methods only delegate.
     */
    public static final Creator<Asset> CREATOR = new Creator<Asset>() {
        @Override
        public Asset createFromParcel(Parcel source) {
            return new Asset(source);
        }

        @Override
        public Asset[] newArray(int size) {
            return new Asset[size];
        }
    };

    /**
     * The assets of an entity with the given types, in sequence order.
     */
    @NonNull
    public static List<Asset> assetsForEntity(String entityTableName, String entityRecordOid, String... types) {
        // The IN list gets one placeholder per requested type, and every value is bound through
        // args, so no caller string goes into the SQL text.
        StringBuilder where = new StringBuilder("entity_table_name = ? AND entity_record_oid = ? AND asset_type IN (");
        String[] args = new String[2 + types.length];
        args[0] = entityTableName;
        args[1] = entityRecordOid;
        // Example: the types IMAGE_MAIN and IMAGE_DETAIL give a clause ending "IN (?, ?)" and args
        // {table, oid, IMAGE_MAIN, IMAGE_DETAIL}; only the first placeholder has no leading comma.
        for (int i = 0; i < types.length; i++) {
            where.append(i == 0 ? "?" : ", ?");
            args[2 + i] = types[i];
        }
        where.append(')');
        return SyncObject.findByCriteria(Asset.class, where.toString(), args,
                "sequence_number ASC");
    }

    @Nullable
    public static Asset imageMainAssetForEntity(String entityTableName, String entityRecordOid) {
        // An empty table name or oid returns null before any query is run.
        if (TextUtils.isEmpty(entityTableName) || TextUtils.isEmpty(entityRecordOid)) {
            return null;
        }
        List<Asset> assets = assetsForEntity(entityTableName, entityRecordOid, TYPE_IMAGE_MAIN);
        // The query sorts by ascending sequence_number, so when there are several main images the
        // one with the lowest sequence number is returned.
        return assets.isEmpty() ? null : assets.get(0);
    }

    public String getName() {
        return getAsString("name");
    }

    public void setName(String name) { put("name", name); }
    public void setCaption(String caption) { put("caption", caption); }
    public void setAssetUrl(String url) { put("asset_url", url); }
    public void setAssetPath(String path) { put("asset_path", path); }
    public void setAssetType(String type) { put("asset_type", type); }
    public void setThumbnailUrl(String url) { put("thumbnail_url", url); }
    public void setThumbnailPath(String path) { put("thumbnail_path", path); }
    public String getThumbnailPath() { return getAsString("thumbnail_path"); }
    public void setEntityTableName(String table) { put("entity_table_name", table); }
    public void setEntityRecordOid(String oid) { put("entity_record_oid", oid); }

    public String getCaption() {
        return getAsString("caption");
    }

    public String getAssetUrl() {
        return getAsString("asset_url");
    }

    /** The path of the local copy, relative to the event's asset folder. */
    public String getAssetPath() {
        return getAsString("asset_path");
    }

    public String getAssetType() {
        return getAsString("asset_type");
    }

    public String getThumbnailUrl() {
        String url = getAsString("thumbnail_url");
        // A null or empty thumbnail_url falls back to asset_url, so the result is null only when
        // both are unset.
        return TextUtils.isEmpty(url) ? getAssetUrl() : url;
    }

    public String getEntityTableName() {
        return getAsString("entity_table_name");
    }

    public String getEntityRecordOid() {
        return getAsString("entity_record_oid");
    }

    /**
     * A loadable of the thumbnail, sized for a cell of width x height.
     */
    public SizedLoadable getThumbnailLoadable(int width, int height) {
        // When no thumbnail_url is stored, both loadables point at the same asset URL.
        ListLoadable thumbnail = new ListLoadable(getThumbnailUrl());
        ListLoadable full = new ListLoadable(getAssetUrl());
        return new SizedLoadable(thumbnail, full, width, height);
    }
}
