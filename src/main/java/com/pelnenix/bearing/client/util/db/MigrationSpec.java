/*
 * Subclasses name an assets folder and a version table. The shared getMigrations lists that folder
 * through the app's AssetManager and sorts it, so a runner can apply the scripts in order. The
 * event schema is the one concrete spec here.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.Context;

import androidx.annotation.NonNull;

import com.pelnenix.util.CCLogger;

import java.io.IOException;
import java.util.Arrays;

/**
 * Where a database's migration scripts live (an assets folder of "NNNNNNNNNN_name.sql.enc" files)
 * and which table holds the database's schema version.
 */
public abstract class MigrationSpec {

    /** The assets folder holding the scripts. */
    @NonNull
    public abstract String getPath();

    /** The table whose "version" column holds the applied schema version. */
    @NonNull
    public abstract String getMigrationTable();

    /**
     * The script file names in the assets folder, sorted by name (so by version). Empty when the
     * folder is missing.
     */
    @NonNull
    public String[] getMigrations(@NonNull Context context) {
        try {
            String[] names = context.getAssets().list(getPath());
            // Guards a null listing so callers always get an array, never null.
            if (names == null) {
                return new String[0];
            }
            // Plain string order equals version order only because the numeric prefix has a fixed
            // width: "0000000002_a.sql.enc" sorts before "0000000010_b.sql.enc".
            Arrays.sort(names);
            return names;
        } catch (IOException e) {
            CCLogger.error("MigrationSpec", "getMigrations", "Unable to list migrations in " + getPath(), e);
            return new String[0];
        }
    }

    /** Migrations of the event database schema. */
    public static class EventSchemaSpec extends MigrationSpec {
        @NonNull
        @Override
        public String getPath() {
            return "migrations/event";
        }

        @NonNull
        @Override
        public String getMigrationTable() {
            return "schema_version";
        }
    }
}
