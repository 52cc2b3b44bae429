/*
 * Builds SQL that applies group restrictions and checks them for a single row.
 * getRawQueryForEntity and getRestrictionCondition filter whole tables within a query.
 * isUserAllowedToViewEntity answers for one row with a bound-parameter count query. All of it
 * reads the database through StorageManager's query helper.
 */
package com.pelnenix.bearing.client.model;

import android.text.TextUtils;

import com.pelnenix.bearing.client.util.db.StorageManager;

import android.database.Cursor;

/**
 * Group restrictions (table group_restrictions: entity_table_name, entity_record_oid,
 * group_oid): a restricted row is only visible to users in one of its groups (table
 * user_groups). Rows without a restriction are visible to everyone.
 */
public final class GroupRestriction {

    private GroupRestriction() {
    }

    /**
     * "SELECT * FROM table WHERE ..." keeping only the rows the user may see (an ORDER BY may be
     * appended). The table name is written into the SQL, so only names of the app's own tables
     * are passed.
     */
    public static String getRawQueryForEntity(String tableName) {
        // The parentheses keep the two OR branches together as one condition.
        return "SELECT * FROM " + tableName + " WHERE (" + getRestrictionCondition(tableName, "oid") + ")";
    }

    /** The visibility condition on the given oid column of rows of the table. */
    static String getRestrictionCondition(String tableName, String oidColumn) {
        // Single quotes are doubled for the SQL string literal, so a name like a'b is written as
        // 'a''b'. The oid column name is inserted as given.
        String table = tableName.replace("'", "''");
        // A row passes if its oid has no restriction for this table, or if one of its restrictions
        // names a group that is present in user_groups.
        return oidColumn + " NOT IN (SELECT gr.entity_record_oid FROM group_restrictions gr WHERE gr.entity_table_name = '" + table + "')"
                + " OR " + oidColumn + " IN (SELECT gr.entity_record_oid FROM group_restrictions gr JOIN user_groups g ON gr.group_oid = g.oid"
                + " WHERE gr.entity_table_name = '" + table + "')";
    }

    public static boolean isUserAllowedToViewEntity(String tableName, String entityOid) {
        // An empty table name or oid counts as unrestricted and returns true without a query.
        if (TextUtils.isEmpty(tableName) || TextUtils.isEmpty(entityOid)) {
            return true;
        }
        // The LEFT JOIN keeps every restriction of the row. COUNT(g.oid) counts only the
        // restrictions whose group matched in user_groups.
        Cursor cursor = StorageManager.getInstance().getDatabaseQueryHelper().cursorForRawQuery(
                "SELECT COUNT(gr.group_oid), COUNT(g.oid) FROM group_restrictions gr LEFT JOIN user_groups g ON gr.group_oid = g.oid"
                        + " WHERE gr.entity_table_name = ? AND gr.entity_record_oid = ?", new String[]{tableName, entityOid});
        // If no cursor comes back, the row is treated as visible.
        if (cursor == null) {
            return true;
        }
        try {
            if (cursor.moveToFirst()) {
                int restrictions = cursor.getInt(0);
                int memberships = cursor.getInt(1);
                // Example: a row restricted to two groups, with the user in one of them, gives 2
                // and 1, so it is visible. With the user in neither it gives 2 and 0, so it is
                // hidden.
                return restrictions == 0 || memberships > 0;
            }
            return true;
        } finally {
            // Closed in finally so the cursor is released on every return path.
            cursor.close();
        }
    }
}
