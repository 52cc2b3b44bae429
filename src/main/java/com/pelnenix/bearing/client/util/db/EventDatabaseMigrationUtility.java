/*
 * Upgrades an event's encrypted database by running the numbered SQL scripts that a MigrationSpec
 * lists, with a file backup around the run. The static migrate entry point builds an instance,
 * which obtains the writable database through StorageManager. It then copies the database file
 * aside with makeBackup and asks getMigrationScriptsToRun which scripts are newer than the version
 * stored in the spec's migration table. Those scripts run in list order through runMigration, and
 * the first failure stops the loop and puts the backup in place of the original file; on success
 * the backup is deleted. Results come back as a MigrationStatus rather than as exceptions.
 */
package com.pelnenix.bearing.client.util.db;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.Instrumented;

import de.greenrobot.dao.DbUtilsKt;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.sqlcipher.database.SQLiteDiskIOException;

@Instrumented
public class EventDatabaseMigrationUtility {

    private final static String TAG = EventDatabaseMigrationUtility.class.getSimpleName();
    private final SQLiteDatabaseHolder db;
    private final MigrationSpec spec;
    /**
     * Held weakly so the utility does not keep a Context alive; getMigrationScriptsToRun and
     * runMigration give up when it has been cleared.
     */
    private final WeakReference<Context> contextRef;
    
    /**
     * Obtains the writable database for the event up front and throws IllegalStateException if
     * none is returned, which migrate catches and turns into GENERAL_ERROR. A null spec falls back
     * to the event schema spec.
     */
    public EventDatabaseMigrationUtility(Context context, @NonNull DBContext.EventDb dbContext, @Nullable MigrationSpec spec) {
        this.contextRef = new WeakReference<>(context);
        this.db = StorageManager.getInstance().getWritableDatabaseForDBContext(dbContext);
        if (this.db == null) {
            throw new IllegalStateException("database cannot be null while migrating");
        }
        if (spec == null) {
            this.spec = new MigrationSpec.EventSchemaSpec();
        } else {
            this.spec = spec;
        }
    }

    public EventDatabaseMigrationUtility(@NonNull Context context, @NonNull String eventOid, @Nullable String databasePassword, @Nullable MigrationSpec spec) {
        this(context, new DBContext.EventDb(eventOid, databasePassword), spec);
    }
    
    /**
     * Returns script names in the order the spec lists them, or an empty list when nothing is
     * newer. It returns null on a cleared context, a schema version that cannot be read, or a disk
     * I/O error while checking for the table.
     */
    @Nullable
    public List<String> getMigrationScriptsToRun() {
        final Context context = this.contextRef.get();
        if (context == null) {
            CCLogger.error(TAG, "getMigrationScriptsToRun", "Unable to get migration scripts - context was destroyed");
            return null;
        }
        final String[] migrations = spec.getMigrations(context);
        try {
            // Without a migration table the database is treated as fresh, so every name ending in
            // .sql.enc is returned whatever its version prefix, and all other names are dropped.
            if (!this.schemaMigrationsTableExists()) {
                this.logMessageInDebugModeOnly("getMigrationScriptsToRun", "Running all migration scripts.");
                return Arrays.asList(migrations).stream().filter(name -> name.endsWith(".sql.enc")).collect(Collectors.toList());
            } else {
                int schemaVersion = this.getSchemaVersion();
                this.logMessageInDebugModeOnly("getMigrationScriptsToRun", "Running scripts to migrate from schema version = " + schemaVersion);
                // A stored version of 0 or below, including the -1 returned when the table has no
                // row, yields null instead of a list.
                if (schemaVersion > 0) {
                    List<String> allScriptsToRun = new ArrayList<>();
                    if (migrations.length > 0) {
                        Arrays.asList(migrations).forEach(filename -> {
                            int version = this.getVersionFromName(filename);
                            this.logMessageInDebugModeOnly("getMigrationScriptsToRun", "Verifying migration = " + filename);
                            // only add migrations that are newer than the current database version (schema_version)
                            if (version > 0) {
                                // Only strictly newer scripts are kept: with schema version 3 and
                                // scripts numbered 2, 3, 4 and 5, the list becomes 4 and 5. Names
                                // without a valid prefix are logged and skipped without failing
                                // the whole call.
                                if (schemaVersion < version) {
                                    this.logMessageInDebugModeOnly("getMigrationScriptsToRun", "Adding migration = " + filename);
                                    allScriptsToRun.add(filename);
                                }
                            } else {
                                CCLogger.error(TAG, "getMigrationScriptsToRun", "Unable to get migration scripts due to invalid script = " + filename);
                            }
                        });
                    } else {
                        this.logMessageInDebugModeOnly("getMigrationScriptsToRun", "No migration scripts to run.");
                    }
                    return allScriptsToRun;
                } else {
                    CCLogger.error(TAG, "getMigrationScriptsToRun", "Unable to get migration scripts - schema version could not determined");
                }
            }
        } catch (MigrationException ex) {
            CCLogger.error(TAG, "getMigrationScriptsToRun", "Unable to get migration scripts due to migration error", ex);
        }
        return null;
    }

    /**
     * The name must end in .sql.enc and be at least 18 characters long, which is ten prefix
     * characters plus the eight-character suffix. The first ten characters are then parsed as the
     * version, so 0000000012.sql.enc gives 12. A prefix that is not an int, or exceeds
     * Integer.MAX_VALUE, gives -1.
     */
    int getVersionFromName(@NonNull String migrationFilename) {
        if (!migrationFilename.endsWith(".sql.enc")) {
            return -1;
        }
        if (migrationFilename.length() < 18) {
            return -1;
        }
        final String versionPart = migrationFilename.substring(0, 10);
        try {
            return Integer.parseInt(versionPart);
        } catch (NumberFormatException ex) {
            CCLogger.error(TAG, "getVersionFromName", "Invalid version in name = " + migrationFilename);
        }
        return -1;
    }
    
    /**
     * Reads the version column of the first row in the spec's migration table, or -1 when the
     * query returns no row.
     */
    private int getSchemaVersion() {
        final String schemaVersionQuery = "select version from " + this.spec.getMigrationTable();
        try (Cursor schemaVersionCursor = this.db.rawQuery(schemaVersionQuery, null)) {
            return schemaVersionCursor != null && schemaVersionCursor.moveToFirst() ? schemaVersionCursor.getInt(0) : -1;            
        }
    }
    
    /**
     * Looks the spec's table name up in sqlite_master; a disk I/O failure is rethrown as
     * MigrationException so that getMigrationScriptsToRun can return null.
     */
    private boolean schemaMigrationsTableExists() throws MigrationException {
        try {
            final String query = "select DISTINCT tbl_name from sqlite_master where tbl_name = '" + this.spec.getMigrationTable() + '\'';            
            try (Cursor cursor = this.db.rawQuery(query, null)) {
                return cursor != null && cursor.getCount() > 0;
            }
        } catch (SQLiteDiskIOException ex) {
            throw new MigrationException("Unable to check schema due to sqlite disk i/o error", ex);
        }
    }
    
    public enum MigrationStatus {
        SUCCESS, OUT_OF_SPACE_ERROR, GENERAL_ERROR
    }
    
    /**
     * Executes every statement of the script found under the spec path, and the statement count
     * serves only for logging. SQL, I/O and SQLCipher errors become GENERAL_ERROR; other runtime
     * exceptions are not caught here.
     */
    public MigrationStatus runMigration(String name) {
        // the script is located at {spec path}/{name}
        final Context context = this.contextRef.get();
        if (context == null) {
            return MigrationStatus.GENERAL_ERROR;
        }
        try {
            int n = DbUtilsKt.executeSqlScript(context, this.db, spec.getPath() + '/' + name);
            this.logMessageInDebugModeOnly("runMigration", "Successfully ran " + n + " statements in " + name + " during migration.");        
            return MigrationStatus.SUCCESS;            
        } catch (SQLException ex) {
            CCLogger.error(TAG, "runMigration", "Unable to run migration " + name + " due to sql error.", ex);
        } catch (IOException ex) {
            CCLogger.error(TAG, "runMigration", "Unable to run migration " + name + " due to I/O error.", ex);
        } catch (net.sqlcipher.database.SQLiteException ex) {
            CCLogger.error(TAG, "runMigration", "Unable to run migration " + name + " due to sqlcipher error.", ex);
        }
        return MigrationStatus.GENERAL_ERROR;
    }
    
    @SuppressLint("UsableSpace")
    public MigrationStatus makeBackup(File source, File copy) {
        if (source == null || copy == null) {
            return MigrationStatus.GENERAL_ERROR;
        }
        try {
            // check if we have space
            final File parent = copy.getParentFile();
            // Requires free space equal to the source size plus 1,000,000 bytes, so a
            // 50,000,000-byte database needs 51,000,000 usable bytes in the target directory. The
            // check is skipped when the copy has no parent directory.
            final long minimumMegabytesOfFreeSpaceNeeded = 1 * 1000000; // approx 1 mb in bytes
            if (parent != null && parent.getUsableSpace() < source.length() + minimumMegabytesOfFreeSpaceNeeded) { 
                return MigrationStatus.OUT_OF_SPACE_ERROR;
            }
            
            long bytesCopied = FileManager.copy(source, copy);
            // A copy of zero bytes, such as from an empty source file, counts as a failure.
            if (bytesCopied > 0) {
                return MigrationStatus.SUCCESS;
            }
        } catch (IOException ex) {
            // Only this exact message maps to OUT_OF_SPACE_ERROR; any other I/O error becomes
            // GENERAL_ERROR.
            if ("No space left on device".equals(ex.getMessage())) {
                return MigrationStatus.OUT_OF_SPACE_ERROR;
            }            
        }
        return MigrationStatus.GENERAL_ERROR;
    }

    private void logMessageInDebugModeOnly(String methodName, String message) {
        // logging is disabled
    }

    public static MigrationStatus migrate(@NonNull Context context, @NonNull String eventOid, @Nullable String databasePassword) {
        return EventDatabaseMigrationUtility.migrate(context, eventOid, databasePassword, new MigrationSpec.EventSchemaSpec());
    }

    /**
     * The backup must succeed before any script runs, because the restore step below replaces the
     * original with it.
     */
    public static MigrationStatus migrate(@NonNull Context context, @NonNull String eventOid, @Nullable String databasePassword, @NonNull MigrationSpec migrationSpec) {
        try {
            final EventDatabaseMigrationUtility migrationUtility = new EventDatabaseMigrationUtility(context, eventOid, databasePassword, migrationSpec);
            MigrationStatus status = MigrationStatus.GENERAL_ERROR;
            // The utility is constructed before this path lookup, so the database has already been
            // obtained by the time a null path returns GENERAL_ERROR.
            final String eventDBOriginalPath = DatabaseHelper.getEventDBFullPathForOid(eventOid);
            if (eventDBOriginalPath == null) {
                return status;
            }

            File eventDBOriginalFile = new File(eventDBOriginalPath);
            String backupDatabasePath = eventDBOriginalPath + ".copy";
            File backupDatabaseFile = new File(backupDatabasePath);

            // make a backup of the original db
            status = migrationUtility.makeBackup(eventDBOriginalFile, backupDatabaseFile);
            if (status != MigrationStatus.SUCCESS) {
                return status;
            }

            // run the migrations if we were able to back up the original
            final List<String> migrationsToRun = migrationUtility.getMigrationScriptsToRun();
            if (migrationsToRun == null) {
                return MigrationStatus.GENERAL_ERROR;
            }

            // stop running migrations as soon as one fails
            for (String migration : migrationsToRun) {
                // With an empty list the loop never runs and status keeps the SUCCESS from
                // makeBackup, so the migration counts as successful and the backup is removed.
                status = migrationUtility.runMigration(migration);
                if (status != MigrationStatus.SUCCESS) {
                    break;
                }
            }

            // if the status is not SUCCESS then something went wrong
            if (status != MigrationStatus.SUCCESS) {
                // restore the original db from the backup
                boolean deletedOriginal = eventDBOriginalFile.delete();
                // check if we were able to restore the database
                if (deletedOriginal && backupDatabaseFile.renameTo(eventDBOriginalFile)) {
                    // restored
                    backupDatabaseFile.delete();
                } else {
                    // not restored!
                    CCLogger.error(TAG, "migrateAndLaunchEvent", "Unable to restore backup = " + backupDatabasePath + " to source = " + eventDBOriginalPath);
                }

                // The failing script's status is returned whether or not the restore worked; a
                // failed restore is only logged.
                return status;
            }

            // everything went well so remove the backup copy
            backupDatabaseFile.delete();
            return status;
        } catch (IllegalStateException ex) {
            // Reached when the constructor finds no writable database for the event.
            CCLogger.error(TAG, "doInBackground: ", ex.getMessage());

            return MigrationStatus.GENERAL_ERROR;
        }
    }
}
