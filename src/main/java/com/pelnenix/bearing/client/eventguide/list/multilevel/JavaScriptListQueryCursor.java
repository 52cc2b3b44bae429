/*
 * Builds an SQL query with positional arguments from a list template and runs it through the
 * storage manager's query helper. Each query is wrapped as a subquery so that LIMIT, OFFSET or
 * count(*) can be added around it. The static factory reads the template once: it parses
 * list_params, picks the table name, strips trailing semicolons, and rewrites every :name
 * placeholder into ? marks while collecting the arguments in the same order. An instance then
 * serves a column probe (generateHasAssets), the total count, page queries driven by an
 * MLLDefinition, and the conversion of a cursor row into a JSON list item.
 */
package com.pelnenix.bearing.client.eventguide.list.multilevel;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.model.ListTemplate;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The query of a multi-level list template, bound to the list's variables. The template gives
 * its list parameters ("list_params", a JSON object: title, tableName, cellFavoriting, ...) and
 * its SQL ("query"), whose ":name" placeholders take the bind variables (a String[] value fills a
 * list of placeholders). Rows are read a page at a time and turned into list items: every
 * column by name, with "title", "subtitle", "sectionTitle", "assetUrl", "assetPath" and
 * "favoriteOid" filled from the usual columns when the query does not name them.
 */
public class JavaScriptListQueryCursor {

    private static final String TAG = JavaScriptListQueryCursor.class.getSimpleName();
    /**
     * A colon followed by an identifier; group 1, without the colon, is the key looked up among
     * the bind variables.
     */
    private static final Pattern BIND_PATTERN = Pattern.compile(":([A-Za-z_][A-Za-z0-9_]*)");

    private final Map<String, Object> listParams;
    private final String sql;
    /**
     * Positional arguments in placeholder order; an entry is null for a variable that has no
     * value.
     */
    private final String[] args;
    private final String tableName;
    /**
     * False until generateHasAssets has run.
     */
    private boolean hasAssets;

    private JavaScriptListQueryCursor(@NonNull Map<String, Object> listParams, @NonNull String sql, @NonNull String[] args, @Nullable String tableName) {
        this.listParams = listParams;
        this.sql = sql;
        this.args = args;
        this.tableName = tableName;
    }

    /**
     * @return the bound query of the template, or null when the template has no query
     */
    @Nullable
    public static JavaScriptListQueryCursor createUsingListTemplateAndBindVariables(@Nullable ListTemplate template, @Nullable Map<String, Object> bindVariables) {
        if (template == null) {
            return null;
        }
        String query = template.getAsString("query");
        if (TextUtils.isEmpty(query)) {
            CCLogger.warn(TAG, "createUsingListTemplateAndBindVariables: template " + template.getOid() + " has no query");
            return null;
        }
        Map<String, Object> params = parseParams(template.getAsString("list_params"));
        // A String tableName in list_params wins over the template's table_name; a value of any
        // other type there falls back to table_name.
        String tableName = params.get("tableName") instanceof String ? (String) params.get("tableName") : template.getAsString("table_name");

        // Trailing semicolons would end the statement before the paging clause.
        query = query.trim();
        // For example "SELECT * FROM t ; ;" trims to "SELECT * FROM t ;" and then to "SELECT *
        // FROM t".
        while (query.endsWith(";")) {
            query = query.substring(0, query.length() - 1).trim();
        }

        List<String> args = new ArrayList<>();
        Map<String, Object> variables = bindVariables != null ? bindVariables : Collections.emptyMap();
        Matcher matcher = BIND_PATTERN.matcher(query);
        StringBuffer bound = new StringBuffer();
        // Placeholders are rewritten left to right, and each one's arguments are appended as it is
        // rewritten, so args line up with the ? marks. Example: "a IN (:ids) AND b = :day" with
        // ids {"x","y"} and day 3 becomes "a IN (?, ?) AND b = ?" with args x, y, "3".
        while (matcher.find()) {
            Object value = variables.get(matcher.group(1));
            String placeholders;
            if (value instanceof String[]) {
                String[] values = (String[]) value;
                StringBuilder marks = new StringBuilder();
                for (int i = 0; i < values.length; i++) {
                    marks.append(i == 0 ? "?" : ", ?");
                    args.add(values[i]);
                }
                // An empty array becomes NULL, so "IN (:ids)" reads "IN (NULL)", which matches no
                // row, instead of the invalid "IN ()".
                placeholders = values.length == 0 ? "NULL" : marks.toString();
            } else {
                placeholders = "?";
                // A placeholder with no entry in the map still gets a ? bound to null; any other
                // value is bound as its string form.
                args.add(value == null ? null : String.valueOf(value));
            }
            // Quoted so that the replacement text is inserted literally, not read for group
            // references.
            matcher.appendReplacement(bound, Matcher.quoteReplacement(placeholders));
        }
        matcher.appendTail(bound);
        return new JavaScriptListQueryCursor(params, bound.toString(), args.toArray(new String[0]), tableName);
    }

    @NonNull
    private static Map<String, Object> parseParams(@Nullable String json) {
        // Empty or malformed list_params gives an empty map; values keep their JSON types (String,
        // Integer, JSONObject and so on).
        Map<String, Object> params = new HashMap<>();
        if (TextUtils.isEmpty(json)) {
            return params;
        }
        try {
            JSONObject object = new JSONObject(json);
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                params.put(key, object.get(key));
            }
        } catch (JSONException e) {
            CCLogger.error(TAG, "parseParams", "list_params is not JSON", e);
        }
        return params;
    }

    @NonNull
    public Map<String, Object> getListParams() {
        return listParams;
    }

    @Nullable
    public String getTableName() {
        return tableName;
    }

    public boolean hasAssets() {
        return hasAssets;
    }

    /**
     * Finds out whether the rows carry an asset (asset_url or assetUrl column).
     */
    public void generateHasAssets() {
        Cursor cursor = null;
        try {
            cursor = StorageManager.getInstance().getDatabaseQueryHelper()
                    .cursorForRawQuery("SELECT * FROM (" + sql + ") LIMIT 0", args);
            hasAssets = cursor != null && (cursor.getColumnIndex("asset_url") >= 0 || cursor.getColumnIndex("assetUrl") >= 0);
        } catch (Exception e) {
            CCLogger.error(TAG, "generateHasAssets", "query failed", e);
            hasAssets = false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * @return the number of rows of the whole list (0 when the query fails)
     */
    public int totalResultsCount() {
        Cursor cursor = null;
        try {
            cursor = StorageManager.getInstance().getDatabaseQueryHelper()
                    .cursorForRawQuery("SELECT count(*) FROM (" + sql + ")", args);
            // count(*) over the wrapped query counts what the query itself returns, after any
            // DISTINCT, GROUP BY or LIMIT it has.
            return cursor != null && cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } catch (Exception e) {
            CCLogger.error(TAG, "totalResultsCount", "count query failed", e);
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * @return the page of rows the definition's offset and limit name
     */
    @Nullable
    public Cursor queryResults(@NonNull MLLDefinition definition) throws DatabaseException {
        // LIMIT and OFFSET arguments follow the bind arguments, matching the order of the ? marks.
        // Example: args {"a"}, limit 25 and offset 50 give {"a", "25", "50"}.
        String[] pageArgs = new String[args.length + 2];
        System.arraycopy(args, 0, pageArgs, 0, args.length);
        pageArgs[args.length] = String.valueOf(definition.getLimit());
        pageArgs[args.length + 1] = String.valueOf(definition.getOffset());
        Cursor cursor = StorageManager.getInstance().getDatabaseQueryHelper()
                .cursorForRawQuery("SELECT * FROM (" + sql + ") LIMIT ? OFFSET ?", pageArgs);
        if (cursor != null) {
            // Reading the count makes an SQLite-backed cursor run the query during this call
            // instead of on first access; the value is not used.
            cursor.getCount();
        }
        return cursor;
    }

    /**
     * @return the list item of the cursor row at the position, or null when there is none
     */
    @Nullable
    public JSONObject listItemResult(@Nullable Cursor cursor, int position) {
        // A position outside the cursor gives null; for example position 25 of a 25-row page.
        if (cursor == null || cursor.isClosed() || !cursor.moveToPosition(position)) {
            return null;
        }
        android.content.ContentValues values = new android.content.ContentValues();
        DatabaseUtils.cursorRowToContentValues(cursor, values);
        JSONObject item = new JSONObject();
        try {
            for (String key : values.keySet()) {
                // SQL NULL columns are stored as JSONObject.NULL, so the key still exists in the
                // item.
                item.put(key, values.get(key) == null ? JSONObject.NULL : values.get(key));
            }
            // For each key the first non-empty column in the list wins, and only when the query
            // gave no non-empty value under that key itself; for example title takes name, else
            // display_name.
            fill(item, "title", values, "name", "display_name");
            fill(item, "subtitle", values, "description", "location_name");
            fill(item, "sectionTitle", values, "section_title");
            fill(item, "assetUrl", values, "asset_url");
            fill(item, "assetPath", values, "asset_path");
            fill(item, "favoriteOid", values, "bookmark_oid");
            // When the row has no section title and list_params holds any sectionByTitle value,
            // the section is the title's first character; for example "Keynote" gives "K", and an
            // empty title gives "".
            if (TextUtils.isEmpty(item.optString("sectionTitle")) && listParams.get("sectionByTitle") != null) {
                String title = item.optString("title");
                item.put("sectionTitle", TextUtils.isEmpty(title) ? "" : title.substring(0, 1));
            }
        } catch (JSONException e) {
            CCLogger.error(TAG, "listItemResult", "could not build list item", e);
        }
        return item;
    }

    private static void fill(JSONObject item, String key, android.content.ContentValues values, String... columns) throws JSONException {
        // isNull is needed because optString turns a JSON null into the text "null", which would
        // otherwise count as a value.
        if (!TextUtils.isEmpty(item.optString(key, null)) && !item.isNull(key)) {
            return;
        }
        for (String column : columns) {
            // getAsString is null for a column the row does not have, so such a column is skipped.
            String value = values.getAsString(column);
            if (!TextUtils.isEmpty(value)) {
                item.put(key, value);
                return;
            }
        }
    }
}
