/*
 * A synced model for list templates that can also be parcelled through SyncObject's Parcel
 * support. findByListName picks the template of a list at a level from the database. Equality uses
 * the oid together with the level, while the hash uses only the oid, which still fits the
 * equals/hashCode contract.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * A template of a multi-level list (table list_templates): the list name and level it is for,
 * and its query, list_params and table_name.
 */
@DatabaseTable(tableName = "list_templates")
public class ListTemplate extends SyncObject implements Parcelable {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Adds the template's columns after SyncObject's own, in insertion order.
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("list_name", String.class);
        map.put("list_level", String.class);
        map.put("query", String.class);
        map.put("list_params", String.class);
        map.put("table_name", String.class);
        return map;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String propertyName) {
        return propertyNamesAndTypes().get(propertyName);
    }

    public ListTemplate() {
    }

    /**
     * Declares no fields of its own, so the base class reads everything from the Parcel.
     */
    protected ListTemplate(Parcel in) {
        super(in);
    }

    public static final Creator<ListTemplate> CREATOR = new Creator<ListTemplate>() {
        @Override
        public ListTemplate createFromParcel(Parcel source) {
            return new ListTemplate(source);
        }

        @Override
        public ListTemplate[] newArray(int size) {
            return new ListTemplate[size];
        }
    };

    /** The template of the list at the level (the top level when no level is given). */
    @Nullable
    public static ListTemplate findByListName(@Nullable String listName, @Nullable String listLevel) {
        // A null list name returns null without querying the database.
        if (listName == null) {
            return null;
        }
        // With an empty or null level, all templates of the list are fetched and the first is
        // returned; null if the list has none.
        if (TextUtils.isEmpty(listLevel)) {
            java.util.List<ListTemplate> templates = SyncObject.findByCriteria(ListTemplate.class, "list_name = ?", new String[]{listName}, "list_level");
            return templates.isEmpty() ? null : templates.get(0);
        }
        // With a level, only the row that matches both the name and the level is looked up.
        return SyncObject.findFirstByCriteria(ListTemplate.class, "list_name = ? AND list_level = ?", listName, listLevel);
    }

    public String getListName() {
        return getAsString("list_name");
    }

    public String getListLevel() {
        return getAsString("list_level");
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ListTemplate)) {
            return false;
        }
        ListTemplate that = (ListTemplate) other;
        // Two templates are equal only when both the oid and the level match, each compared
        // null-safely with TextUtils.equals.
        return TextUtils.equals(getOid(), that.getOid()) && TextUtils.equals(getListLevel(), that.getListLevel());
    }

    @Override
    public int hashCode() {
        // Uses only the oid. Equal templates share an oid, so they also share a hash, and a null
        // oid hashes to 0.
        String oid = getOid();
        return oid != null ? oid.hashCode() : 0;
    }
}
