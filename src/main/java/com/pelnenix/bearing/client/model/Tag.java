package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Represents a tag to use for filtering and categorizing items.
 * <p>
 * Tags can also be categorized by type through the tag_type field.
 */
@DatabaseTable(tableName = "tags")
public class Tag extends SyncObject implements Parcelable {

    public Tag() {
    }

    public Tag(Parcel in) {
        super(in);
    }

    public static final Creator<Tag> CREATOR = new Creator<Tag>() {
        @Override
        public Tag createFromParcel(Parcel in) {
            return new Tag(in);
        }

        @Override
        public Tag[] newArray(int size) {
            return new Tag[size];
        }
    };

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Fields are added to the parent's map in order; the LinkedHashMap keeps that order for
        // the column list.
        LinkedHashMap<String, Class<?>> result = super.propertyNamesAndTypes();
        result.put("name", String.class);
        result.put("tag_type", String.class);
        return result;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String propertyName) {
        return propertyNamesAndTypes().get(propertyName);
    }

    public String getName() {
        return getAsString("name");
    }

    public void setName(String name) {
        put("name", name);
    }

    public String getTagType() {
        return getAsString("tag_type");
    }

    public void setTagType(String tagType) {
        put("tag_type", tagType);
    }

    @NonNull
    public static List<Tag> getRelatedTagsForEntity(String entityTabelName, String entityRecordOid, String event_oid) {
        List<Tag> result = Collections.emptyList();
        if (!TextUtils.isEmpty(entityTabelName) && !TextUtils.isEmpty(entityRecordOid)) {
            // values are embedded in SQL literals, so single quotes are escaped
            String inClause = String.format(" %s IN (SELECT %s FROM %s WHERE %s='%s' AND %s='%s')", "oid", "tag_oid", "taggings", "entity_table_name", entityTabelName.replace("'", "''"), "entity_record_oid", entityRecordOid.replace("'", "''"));
            // If the table name or record oid is empty the query is skipped and an immutable empty
            // list is returned, so callers must not add to it.
            // the third argument is the ordering (callers pass e.g. "name COLLATE NOCASE ASC")
            result = findByCriteria(Tag.class, inClause, (String[]) null, event_oid);
        }
        return result;
    }

    @Override
    public String toString() {
        return "Tag oid=" + getOid() + " name=" + getName() + " tagType=" + getTagType();
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
