/*
 * Manages one SQLCipher-encrypted SQLite database for subclasses that supply the context type, the
 * event oid and password storage; the database is either the single app database or a per-event
 * database found by an oid. Construction loads the cipher libraries and, when a name is given,
 * makes sure the file is present by copying the bundled app database or unzipping the event
 * package. It then checks that the schema is not empty and deletes the file if it is.
 * getWritableDatabase caches one open holder and, on a miss, tries a chain of keys, then re-keys
 * the file to the stored or a newly generated password. The isLoading flag, shared by
 * openWritableDatabase, close and copyDatabase, blocks recursive opens and closes during an open.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.db.database.SQLCipherDatabase;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.SecureRandom;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseCorruptException;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteException;

/**
 * ********************************************************************
 * DatabaseHelper: This is an abstract Database Helper class that
 * gives subclasses common data access methods (get/setDatabasePassword).
 */
@Deprecated
@Instrumented
public abstract class DatabaseHelper {
    private static final String TAG = "DatabaseHelper";
    /**
     * Built when the class is first loaded through ApplicationDelegate.getContext(), so the
     * application context must already be set by then; the result is the databases directory plus
     * "/tumbleweed.sqlite3".
     */
    public static final String APP_DB_FULL_PATH = String.format("%s/%s", getAbsoluteDatabaseStoragePath(), "tumbleweed.sqlite3");
    /**
     * Version passed by the short constructor; openWritableDatabase compares it with the file's
     * stored version to decide whether onUpgrade runs.
     */
    private static final int NEW_DATABASE_VERSION = 1125;
    private final DBContext dbContext;
    private final SQLiteDatabase.CursorFactory cursorFactory;
    private final int newVersion;
    /**
     * A null name makes openWritableDatabase create a database with no file path through
     * SQLiteDatabase.create; a null or empty name also skips the file check in init.
     */
    private String name;
    // Set while a database is being opened; guards against opening it recursively
    // and against closing it during initialization.
    private boolean isLoading = false;
    /**
     * The one cached open database; it is replaced on each successful open and set to null by
     * close or by a failed upgrade.
     */
    private SQLiteDatabaseHolder writableDatabase;
    /**
     * Becomes true only when the file was found or copied and its schema checked; nothing shown
     * sets it back to false, so the check runs at most once successfully.
     */
    private boolean databaseExists = false;

    /**
     * Fields are assigned before init because init reaches getFullDBPath and getWritableDatabase.
     * These call subclass overrides, which therefore run before the subclass constructor body and
     * must not depend on state it sets. A version below 1 is rejected with
     * IllegalArgumentException.
     */
    public DatabaseHelper(Context context, @Nullable String name,
                          SQLiteDatabase.CursorFactory factory, int version, DBContext dbContext) throws IllegalStateException {
        if (version < 1) {
            throw new IllegalArgumentException("Version must be >= 1, was " + version);
        }
        this.name = name;
        this.cursorFactory = factory;
        this.newVersion = version;
        this.dbContext = dbContext;
        init(context);
    }

    public DatabaseHelper(Context context, String appDbName,
                          DBContext dbContext) {
        this(context, appDbName, null, NEW_DATABASE_VERSION, dbContext);
    }

    /**
     * The cipher native libraries must be loaded before any SQLCipher call, including the opens
     * made by ensureDatabaseExists.
     */
    protected void init(Context context) {
        new CipherHelper().loadLibs(context);

        if (!TextUtils.isEmpty(name)) {
            ensureDatabaseExists();
        }
    }

    /**
     * Context.getDir creates the private databases directory if it is missing, so the returned
     * path always names an existing directory.
     */
    public static String getAbsoluteDatabaseStoragePath() {
        Context context = ApplicationDelegate.getContext();
        return context.getDir("databases", Context.MODE_PRIVATE).getAbsolutePath();
    }

    /**
     * Example: oid "abc" gives "<databases dir>/abc/abc.sqlite3", so each event gets its own
     * subdirectory; a null oid gives null.
     */
    @Nullable
    public static String getEventDBFullPathForOid(String oid) {
        if (oid == null) {
            return null;
        }

        return String.format("%s/%s/%s.sqlite3", getAbsoluteDatabaseStoragePath(), oid, oid);
    }

    /**
     * Example: oid "abc" gives "<databases dir>/abc", the parent of the path built by
     * getEventDBFullPathForOid.
     */
    public static String getEventDBDirForOid(String oid) {
        if (oid == null) {
            return null;
        }

        return String.format("%s/%s", getAbsoluteDatabaseStoragePath(), oid);
    }

    /**
     * The && short-circuits, so the schema is validated only when the file exists or was copied;
     * the method is synchronized so concurrent callers do not copy twice.
     */
    private synchronized void ensureDatabaseExists() {
        if (!databaseExists) {
            databaseExists = (createDatabase() && validateSchemaExists());
        }
    }

    public boolean isDatabaseValidated() {
        return databaseExists;
    }

    /**
     * Simple validation check to make sure our database doesn't have an empty schema.
     *
     * @return true if our db is OK, false otherwise.
     */
    private boolean validateSchemaExists() {
        // Checks the database to see if it has any schema. If it doesn't, assume it is
        // invalid and delete it
        SQLiteDatabaseHolder test_validity_db = null;
        // ret stays false on every early exit, so a missing database or an empty schema both
        // report failure.
        boolean ret = false;
        Cursor cursor = null;
        try {
            test_validity_db = getWritableDatabase();
            if (test_validity_db == null) {
                return false;
            }

            // A holder that is a platform SQLiteDatabase is queried through SQLiteInstrumentation;
            // any other holder is queried directly. The same query runs either way.
            if (!((Object) test_validity_db instanceof android.database.sqlite.SQLiteDatabase)){
                 cursor = test_validity_db.rawQuery("select * from sqlite_master", null);
            }else{
                cursor = SQLiteInstrumentation.rawQuery((android.database.sqlite.SQLiteDatabase) (Object) test_validity_db,"select * from sqlite_master", null);
            }

            // sqlite_master lists every table, index, view and trigger, so zero rows means no
            // schema at all.
            if (cursor != null && cursor.getCount() == 0) {
                CCLogger.error(TAG, "validateSchemaExists: ", "schema is empty!");
                cursor.close();

                // Delete the invalid event db
                String db_path = getFullDBPath();
                if (db_path == null) {
                    return false;
                }
                // Removing the file lets a later createDatabase call find it missing and copy a
                // fresh one.
                new File(db_path).delete();

                return false;
            }

            // A null cursor counts as invalid.
            ret = cursor != null && cursor.getCount() > 0;

        } finally {
            if (cursor != null)
                cursor.close();
            // This also closes the holder cached in writableDatabase, so the next
            // getWritableDatabase call reopens it.
            if (test_validity_db != null)
                test_validity_db.close();
        }

        return ret;
    }

    /**
     * Only checks for the file; an existing file is never replaced here, and only a missing one
     * triggers copyDatabase.
     */
    private boolean createDatabase() {
        boolean dbExists = checkDatabase();

        if (!dbExists) {

            dbExists = copyDatabase();
            if (!dbExists) {
                CCLogger.error(TAG, "createDatabase", "writableDatabase does not exist after copy");
            }
        }

        return dbExists;
    }

    /**
     * Returns false for a null oid, otherwise reports whether that event's database file is on
     * disk.
     */
    public static boolean databaseFileExists(@Nullable String eventOid) {
        String eventDbFullPath = getEventDBFullPathForOid(eventOid);
        if (eventDbFullPath == null) {
            return false;
        }

        File eventDbFile = new File(eventDbFullPath);

        return eventDbFile.exists();
    }

    /**
     * Checks only that the file exists and never opens it; an empty path counts as missing.
     */
    private boolean checkDatabase() {
        boolean exists = false;

        try {
            String dbPath = getFullDBPath();

            if (TextUtils.isEmpty(dbPath)) {
                return false;
            }

            File dbFile = new File(dbPath);
            exists = dbFile.exists();
        } catch (SQLiteException e) {
            // Database doesn't exist yet.
            CCLogger.error(TAG, "checkDatabase", "database doesn't exist yet", e);
        }

        return exists;
    }

    /**
     * The app context always uses the fixed app path. Other contexts use the event oid, which is
     * null by default, so event subclasses must override getEventOid or this returns null.
     */
    @Nullable
    protected String getFullDBPath() {
        // Path to the app or event db
        return getDBContextType() == com.pelnenix.bearing.client.annotation.DBContext.DBContextType.APP ? APP_DB_FULL_PATH : getEventDBFullPathForOid(getEventOid());
    }

    /**
     * Copies a fresh database into place, then opens it. It returns true when the copy step
     * reports a location, even if the later open fails.
     */
    protected synchronized boolean copyDatabase() {
        boolean dbExists = false;
        String dbLocationString;

        try {
            //Force init not in progress, so that we close the current database without dying
            boolean isLoadingHolder = isLoading;
            isLoading = false;

            close();

            isLoading = isLoadingHolder;

            // Put the DB in place. The process is different depending on
            // whether the DBHelper represents the App DB or an Event DB
            if (getDBContextType() == com.pelnenix.bearing.client.annotation.DBContext.DBContextType.APP) {

                File dbLocation = getDatabaseFileDirectory();
                File appDb = new File(dbLocation, "tumbleweed.sqlite3");
                // createNewFile returns false when the file already exists; that is only logged,
                // and the copy below overwrites it either way.
                if(!appDb.createNewFile()){
                    CCLogger.warn(TAG, "copyDatabase", "Failed to create new app db");
                }

                FileManager.copyFromBundle("databases/tumbleweed.sqlite3", getAbsoluteDatabaseStoragePath() +
                        "/" + "tumbleweed.sqlite3");

                // The app branch sets the location without checking the copy, so it reports
                // success whenever copyFromBundle does not throw.
                dbLocationString = APP_DB_FULL_PATH;
            } else {
                String dbName = getEventDBFullPathForOid(getEventOid());
                if (dbName == null) {
                    return false;
                }
                // The event database is unzipped from the package named by StorageManager into the
                // event asset directory; a null result from the unzip means the copy failed.
                String eventDBSourceName = StorageManager.getEventDBSourceName(getEventOid());
                dbLocationString = FileManager.getInstance().unzipZipArchiveFromPathToPathWithTargetFilename(
                        eventDBSourceName,
                        FileManager.getEventAssetAbsolutePath(),
                        StorageManager.getEventDBName());
            }

            // See if the requested db got copied.
            if (dbLocationString != null) {
                dbExists = true;
            }

            // A failed copy is only logged. The open below still runs and its result is discarded;
            // it is there so onUpgrade and any re-keying happen right after the copy.
            if (!dbExists) {
                CCLogger.error(TAG, ":copyDatabase failed");
            }

            // Open the copied database so it gets upgraded if needed
            getWritableDatabase();
        } catch (IOException e) {
            // Only IOException is caught, and the method then returns false; other exceptions
            // reach the caller.
            CCLogger.error(TAG, "copyDatabase", ":copyDatabase copy failed - " +
                    e.getCause() + ", " + e.getMessage() +
                    " (" + e.getClass() + ")", e);
        }

        return dbExists;
    }

    /**
     * Same directory as getAbsoluteDatabaseStoragePath, returned as a File.
     */
    private File getDatabaseFileDirectory() {
        Context context = ApplicationDelegate.getContext();
        return context.getDir("databases", Context.MODE_PRIVATE);
    }

    /**
     * Chooses between the fixed app path and the per-event path in every path decision in this
     * class.
     */
    public abstract com.pelnenix.bearing.client.annotation.DBContext.DBContextType getDBContextType();

    /**
     * Null or empty means the database was never keyed; getWritableDatabase then generates and
     * stores a new key.
     */
    abstract String getDatabasePassword();

    /**
     * Returning false stops getWritableDatabase from re-keying, so the file keeps whatever key
     * opened it.
     */
    abstract boolean setDatabasePassword(String newPassword);

    public abstract String getDBName();

    /**
     * Called inside a transaction on the raw database, after writableDatabase already holds the
     * new holder. An exception closes the database and clears the cache; the empty default only
     * stamps the new version.
     */
    public void onUpgrade(SQLiteDatabaseHolder db, int oldVersion, int newVersion) {}

    /**
     * Null by default, which makes the event paths null and makes event opens fail with
     * DatabaseException.
     */
    @Nullable
    protected String getEventOid() {
        return null;
    }

    /**
     * Returns the cached holder only if it is open and writable. Otherwise it tries keys in order:
     * the stored password, the event package key, the legacy password, then an empty key.
     */
    @Nullable
    synchronized SQLiteDatabaseHolder getWritableDatabase() {
        if (writableDatabase != null && writableDatabase.get() != null && writableDatabase.isOpen() && !writableDatabase.isReadOnly()) {
            return writableDatabase;
        }

        SQLiteDatabaseHolder ret = null;
        String encryptionKey = getDatabasePassword();

        try {

            // Open the database
            boolean needsPasswordChange;
            // needsPasswordChange is true whenever the stored key is empty or failed to open the
            // file. Example: stored key "k" fails and the legacy key opens, so updatePassword("k")
            // runs below.
            if (TextUtils.isEmpty(encryptionKey) ||
                    (ret = openWritableDatabase(encryptionKey)) == null) {
                needsPasswordChange = true;
            } else {
                needsPasswordChange = false;
            }

            // The package key is tried only for event contexts, and only when it is non-empty.
            if (ret == null && dbContext instanceof DBContext.EventDb) {
                DBContext.EventDb eventDbContext = (DBContext.EventDb) dbContext;
                if (!TextUtils.isEmpty(eventDbContext.getPackageEncryptionKey())) {
                    ret = openWritableDatabase(eventDbContext.getPackageEncryptionKey());
                }
            }

            if (ret == null) {
                ret = openWritableDatabase(getLegacyDatabasePassword());
            }
            if (ret == null) {
                CCLogger.warn(String.format("Couldn't open DB with key, trying to open DB as unencrypted for db = %s", getDBName()));
                CCLogger.error(TAG, "getWritableDatabase", "Can not open DB with legacy and generated keys.",
                        new DatabaseEncryptionException("Unable to open db as encrypted"));
                // An empty key is the last attempt and opens the file as unencrypted.
                ret = openWritableDatabase("");
            }
            if (ret == null) {
                CCLogger.error(TAG, "getWriteableDatabase", "Failed to open a database holder for the database", new DatabaseEncryptionException("Failed to open a database for context " + dbContext));
            } else {
                // If the database was never set up with a key before reencrypt it
                if (TextUtils.isEmpty(encryptionKey)) {
                    // Example: with no stored key, a file opened by the empty key gets a new
                    // 30-character key. That key is stored first and then applied through
                    // updatePassword.
                    encryptionKey = generateRandomDatabasePassword();
                    if (setDatabasePassword(encryptionKey)) {
                        needsPasswordChange = true;
                    } else {
                        CCLogger.error(TAG, "getWriteableDatabase", "Unable to reencrypt the db", new DatabaseEncryptionException("Unable to re-encrypt the db"));
                        // If storing the new key fails, the database is returned under its old key
                        // so the stored password and the file do not disagree.
                        return ret;
                    }
                }
                if (needsPasswordChange) {
                    ret.updatePassword(encryptionKey);
                }
            }

        } catch (DatabaseException exception) {
            // A missing file surfaces here as DatabaseException from the first
            // openWritableDatabase call, ending the key chain with null. IllegalStateException
            // from a recursive open is not caught.
            CCLogger.warn(TAG, "getWriteableDatabase", "Unable to open database", exception);
        }

        return ret;
    }

    @Nullable
    private synchronized SQLiteDatabaseHolder openWritableDatabase(String encryptionKey) {
        SQLiteDatabase db = null;

        // Null keys are skipped without an open attempt, so the chain moves on to the next key.
        if (encryptionKey == null) {
            return null;
        }

        // isLoading is still set if an open re-enters this method, for example from onUpgrade
        // through getWritableDatabase, so that case throws instead of opening twice.
        if (isLoading) {
            CCLogger.error(TAG, "getWritableDatabase", "Error - getWritableDatabase called recursively. Throwing IllegalStateException. ");
            throw new IllegalStateException("getWritableDatabase called recursively");
        }

        boolean success = false;
        String path = null;
        try {
            isLoading = true;
            if (name == null) {
                db = SQLiteDatabase.create(cursorFactory, encryptionKey);
                success = db != null;
            } else {
                if (getDBContextType() == com.pelnenix.bearing.client.annotation.DBContext.DBContextType.APP) {
                    path = APP_DB_FULL_PATH;
                } else {
                    // Event DB path
                    path = getEventDBFullPathForOid(getEventOid());
                }

                if (path == null || !new File(path).exists()) {
                    // Raised for both app and event contexts when the file is absent; the message
                    // always names the event oid.
                    throw new DatabaseException("Unable to find event DB for event oid " + getEventOid(), new FileNotFoundException());
                }

                // preKey runs before the key is applied, setting the default KDF iteration count
                // to 4000 so key derivation uses that count for this open.
                SQLiteDatabaseHook hook = new SQLiteDatabaseHook() {

                    @Override
                    public void preKey(SQLiteDatabase database) {
                        if (!((Object) database instanceof android.database.sqlite.SQLiteDatabase)) {

                            String query = "PRAGMA cipher_default_kdf_iter = 4000;";
                            database.execSQL(query);
                        } else {
                            String query = "PRAGMA cipher_default_kdf_iter = 4000;";
                            SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) database, query);
                        }
                    }

                    @Override
                    public void postKey(SQLiteDatabase database) {

                    }
                };
                // Opened read-write with localized collators turned off; the hook is applied to
                // this open.
                db = SQLiteDatabase.openDatabase(path, encryptionKey, cursorFactory, SQLiteDatabase.NO_LOCALIZED_COLLATORS, hook);

                success = db != null;
            }

        } catch (SQLException x) {
            // A wrong key or a corrupt file both end in null, which makes getWritableDatabase try
            // its next key; the finally still clears isLoading.
            if (x instanceof SQLiteDatabaseCorruptException) {
                CCLogger.error(TAG, "getWritableDatabase", "database corrupt!", x);
            } else {
                String localizedMessage = x.getLocalizedMessage();
                CCLogger.error(TAG, "getWritableDatabase", String.format("Couldn't get a writableDatabase. Bad encryption key? path = %s. Error message = %s", path, localizedMessage), x);
            }
            return null;
        } finally {
            isLoading = false;
        }

        if (success) {
            // The previous handle is closed before it is replaced, so this helper keeps at most
            // one open database.
            if (writableDatabase != null && writableDatabase.get() != null) {
                writableDatabase.get().close();
            }

            // This is an SQLCipherDatabase object that implements SQLiteDatabaseHolder
            // and will wrap the database that we open in this method, hiding implementation
            // details from the rest of the methods that use it.
            writableDatabase = new SQLCipherDatabase(db);
        } else {
            // If we can not open database, then close it and set it to null
            if (db != null) {
                db.close();
            }
            db = null;
        }

        if (db != null) {
            // Example: a freshly copied file with version 0 and newVersion 1125 runs
            // onUpgrade(holder, 0, 1125) and is then stamped 1125 in the same transaction.
            int version = db.getVersion();
            if (version != newVersion) {
                boolean upgraded = false;
                try {
                    db.beginTransaction();
                    onUpgrade(writableDatabase, version, newVersion);
                    db.setVersion(newVersion);
                    db.setTransactionSuccessful();
                    upgraded = true;
                } finally {
                    if (db.inTransaction()) {
                        db.endTransaction();
                    }
                    // If onUpgrade or setVersion throws, the transaction ends without being marked
                    // successful and the database is closed and uncached. The exception then
                    // propagates to the caller.
                    if (!upgraded) {
                        db.close();
                        writableDatabase = null;
                    }
                }
            }
        }

        return writableDatabase;
    }

    /**
     * Throws while an open is in progress. After it returns, the cache is empty, so the next
     * getWritableDatabase call reopens the file with the full key chain.
     */
    public synchronized void close() {
        if (isLoading) {
            throw new IllegalStateException("Closed during initialization");
        }

        if (writableDatabase != null) {
            SQLiteDatabase database = writableDatabase.get();
            if (database != null && database.isOpen()){
                database.close();
            }
            writableDatabase = null;
        }
    }

    /**
     * Gets the static legacy database password
     *
     * @return the password if applicable
     */
    public static String getLegacyDatabasePassword() {
        // Decoded through StringUtility on every call; getWritableDatabase tries it after the
        // stored and package keys.
        return StringUtility.convertBase64String("YzYwMjQyYzYzOTQ5YzQ3ZDJjMzFjM2M1NjczZDFiMDQzN2Y1N2ExYjI3ODE3MzMyYmYwNWI0YTI2OGJjZDBjNgo");
    }

    /**
     * Generates a random database password
     *
     * @return a randomly generated password, or null on error
     */
    public static String generateRandomDatabasePassword() {
        try {
            // 32 random bytes encode under DEFAULT to 44 Base64 characters (43 data characters and
            // one '=') plus a newline; keeping 30 characters leaves 180 random bits.
            byte keyBytes[] = new byte[32];
            SecureRandom secureRandom = new SecureRandom();
            secureRandom.nextBytes(keyBytes);
            String encryptionKey = Base64.encodeToString(keyBytes,
                    Base64.DEFAULT);
            return encryptionKey.substring(0, 30); // keep the first 30 characters, dropping padding and the trailing newline
        } catch (Exception e) {
            // On failure null is returned, and getWritableDatabase passes it to
            // setDatabasePassword unchanged.
            CCLogger.error(TAG, "generateRandomDatabasePassword", "failed to generate random password", e);
            return null;
        }
    }

    /**
     * Used only as the throwable attached to CCLogger.error calls in getWritableDatabase; it is
     * never thrown.
     */
    static class DatabaseEncryptionException extends Exception {
        DatabaseEncryptionException(String message) {
            super(message);
        }
    }

    /**
     * Gives subclasses the context passed at construction, which getWritableDatabase also reads
     * for the event package key.
     */
    protected DBContext getDbContext() {
        return dbContext;
    }
}
