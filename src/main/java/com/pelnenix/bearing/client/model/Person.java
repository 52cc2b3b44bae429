/*
 * Model of a people row that declares its columns and types for the SyncObject machinery. It
 * derives display values, falling back to first and last names and to the linked organization, and
 * reports its oid and table name as social data.
 */
package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * A speaker or other person of the event's content (table people); presenters links people to
 * sessions.
 */
@DatabaseTable(tableName = "people")
public class Person extends SyncObject implements ISocialData {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Only featured is coerced to Boolean on import; the other columns are strings.
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("display_name", String.class);
        map.put("first_name", String.class);
        map.put("last_name", String.class);
        map.put("title", String.class);
        map.put("organization_name", String.class);
        map.put("organization_oid", String.class);
        map.put("bio", String.class);
        map.put("avatar_url", String.class);
        map.put("featured", Boolean.class);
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

    /** The full name (display_name, else "first last"). */
    public String getName() {
        // An empty display_name falls back to the name parts. For example, first "Ada" with no
        // last name gives "Ada " trimmed to "Ada", and no parts at all give an empty string.
        String name = getAsString("display_name");
        if (name == null || name.isEmpty()) {
            String first = getAsString("first_name");
            String last = getAsString("last_name");
            name = ((first != null ? first : "") + " " + (last != null ? last : "")).trim();
        }
        return name;
    }

    public String getTitle() {
        return getAsString("title");
    }

    /** The person's organization name (its own, else its organization's). */
    public String getOrganization() {
        // The organizations lookup runs only when the person's own name is empty and an
        // organization_oid exists. A missing row gives null.
        String name = getAsString("organization_name");
        if ((name == null || name.isEmpty()) && getAsString("organization_oid") != null) {
            Organization organization = SyncObject.findFirstByOid(Organization.class, getAsString("organization_oid"));
            name = (organization != null) ? organization.getOrganizationName() : null;
        }
        return name;
    }

    public String getBio() {
        return getAsString("bio");
    }

    public String getAvatarUrl() {
        return getAsString("avatar_url");
    }

    @Override
    public String getSocialDataEntityOid() {
        return getOid();
    }

    @Override
    public String getSocialDataEntityTableName() {
        return getTableName();
    }
}
