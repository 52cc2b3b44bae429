/*
 * Read-only content provider that serves sponsor organizations from the local database. query() is
 * the only method that returns rows: it joins each organization to its sponsorship level,
 * location, main image and group restrictions, and keeps the rows that pass the restriction check
 * and are flagged as sponsors. insert, update and delete change nothing. Callers reach it through
 * getUri(), which builds the single path registered with the matcher.
 */
package com.pelnenix.bearing.client.eventguide.sponsors.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteQueryBuilderHolder;

import java.util.HashMap;
import java.util.Map;

public class SponsorsContentProvider extends ContentProvider{
    /**
     * This must match the authority the provider is declared under in the manifest, because
     * getUri() and the matcher both build on it.
     */
    private static final String AUTHORITY = "com.pelnenix.appxPLqhtIhZu.sponsors.provider";
    private static final String SPONSOR_PROVIDER = "sponsors";

    private static final int SPONSORS_URI_INDICATOR = 0;

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI(AUTHORITY, SPONSOR_PROVIDER, SPONSORS_URI_INDICATOR);
    }

    public static Uri getUri() {
        return Uri.parse("content://" + AUTHORITY + "/" + SPONSOR_PROVIDER);
    }

    @Override
    public boolean onCreate() {
        // Nothing is opened here, because query() asks StorageManager for the database each time
        // it runs.
        return false;
    }

    @Nullable
    @Override
    public String getType(Uri uri) {
        return "sponsor";
    }

    @Nullable
    @Override
    public Uri insert(Uri uri, @Nullable ContentValues contentValues) {
        return null;
    }

    @Nullable
    @Override
    public Cursor query(Uri uri, @Nullable String[] strings, @Nullable String s, @Nullable String[] strings1, @Nullable String sortOrder) {

        // No cursor is returned while StorageManager has no writable database, so callers must
        // handle a null result.
        if(StorageManager.getInstance().getWritableDatabase() == null) {
            return null;
        }
        SQLiteQueryBuilderHolder builder = StorageManager.getInstance().getWritableDatabase().getSQLiteQueryBuilder();
        Map<String, String> projectionMap = new HashMap<String, String>();

        // Keys are the column expressions callers name in their projection, and values add the
        // alias the cursor exposes. pk is renamed _id, the column name Android cursor adapters
        // expect.
        projectionMap.put("o.pk", "o.pk AS _id");
        projectionMap.put("o.oid", "o.oid AS oid");
        projectionMap.put("o.featured", "o.featured AS featured");
        projectionMap.put("a.asset_url", "a.asset_url AS asset_url");
        projectionMap.put("o.organization_name", "o.organization_name AS organization_name");
        // The location falls back from the joined location's name to the organization's own
        // location_name, and then to an empty string. For example, a row with no matching location
        // and a null location_name yields ''.
        projectionMap.put("COALESCE(l.name, IFNULL(o.location_name,''))", "COALESCE(l.name, IFNULL(o.location_name,'')) AS location_name");
        projectionMap.put("s.name", "s.name AS sponsorship_level");

        builder.setProjectionMap(projectionMap);
        // All joins are LEFT OUTER, so an organization with no level, location or main image still
        // appears, with those columns null. The subquery gives one row per restricted
        // organization. Its accessible flag is 1 when at least one restricting group matches a
        // user_groups row, and 0 otherwise.
        builder.setTables(
                "organizations o " +
                        "LEFT OUTER JOIN sponsorship_levels s ON o.sponsorship_level_oid = s.oid " +
                        "LEFT OUTER JOIN locations l ON o.location_oid = l.oid " +
                        "LEFT OUTER JOIN assets a ON a.entity_table_name = 'organizations' AND a.entity_record_oid  = o.oid AND a.asset_type = 'IMAGE_MAIN' " +
                        " LEFT OUTER JOIN ( SELECT entity_record_oid, COUNT(g.oid) > 0 AS accessible FROM group_restrictions gr " +
                        "LEFT JOIN user_groups g ON (gr.group_oid = g.oid) WHERE entity_table_name = 'organizations' " +
                        "GROUP BY gr.entity_record_oid ) gr ON o.oid = gr.entity_record_oid");

        // Organizations with no restriction row (accessible NULL) pass, and so do restricted ones
        // with a matching group. For example, an organization restricted to two groups, neither of
        // them in user_groups, has accessible 0 and is dropped.
        builder.appendWhere("(gr.accessible IS NULL OR gr.accessible = 1)");

        // This fragment starts with AND because it is added to the previous one as text.
        // is_sponsor counts as true in any of the three spellings 'y', '1' and 't'.
        builder.appendWhere(" AND o.is_sponsor IN ('y', '1', 't')");

        // There is no GROUP BY or HAVING. The projection, selection, selection arguments and sort
        // order come straight from the caller.
        return builder.query(strings,s,strings1,null ,null,sortOrder);
    }

    @Override
    public int update(Uri uri, @Nullable ContentValues contentValues, @Nullable String s, @Nullable String[] strings) {
        return 0;
    }

    @Override
    public int delete(Uri uri, @Nullable String s, @Nullable String[] strings) {
        return 0;
    }
}
