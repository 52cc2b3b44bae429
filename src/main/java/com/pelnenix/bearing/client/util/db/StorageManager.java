package com.pelnenix.bearing.client.util.db;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;
import com.cvent.oss.android.util.ThreadUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide owner of the app database helper and one cached helper per event oid. Event helpers
 * are guarded by EVENT_DB_MUTEX and the app helper by APP_DB_MUTEX, so work on one database kind
 * does not block the other.
 */
public class StorageManager {
	public static final String TAG = StorageManager.class.getSimpleName();

	private static volatile StorageManager instance;

	private static final Object EVENT_DB_MUTEX = new Object();
	private static final Object APP_DB_MUTEX = new Object();

	/**
	 * Keyed by event oid. It only ever holds helpers that had a database name and passed
	 * validation; closeEventDatabase removes the entry after closing it.
	 */
	private final Map<String, DatabaseHelper> eventDatabases = new HashMap<>();

	private DatabaseHelper appDatabaseHelper;
	/**
	 * Static, so every caller shares one active event. Null or empty means there is no active
	 * event database.
	 */
	protected static String activeEventOid;
	private static DBContext.EventDb activeEventDbContext;

	private DatabaseQueryHelper queryHelper;

	private StorageManager() {
	}

	public static synchronized StorageManager getInstance() {
		if (instance == null) {
			instance = new StorageManager();
		}
		return instance;
	}

	/**
	 * Any type other than APP maps to the event mutex, including a null type.
	 */
	public static Object getMutexObject(final com.pelnenix.bearing.client.annotation.DBContext.DBContextType dbContextType) {
		return (dbContextType == com.pelnenix.bearing.client.annotation.DBContext.DBContextType.APP) ? APP_DB_MUTEX : EVENT_DB_MUTEX;
	}

    /**
     * Utility function for getting the complete event SQLite database's name.
     * Note that this is just the file name and doesn't include a directory path.
     *
     * @return The database file name.
     */
	public static @Nullable String getEventDBName() {
		return getEventDBName(null);
	}

    /**
     * Utility function for getting a complete event SQLite database's name for a given event.
     * If eventOid is null, then this will default to {@link #getEventDBName()}
     * Note that this is just the file name and doesn't include a directory path.
     *
     * @return The database file name.
     */
    public static @Nullable String getEventDBName(@Nullable String eventOid) {
        // An explicit oid takes priority over the active one. For example, "abc" gives
        // "abc.sqlite3", and null with no active event gives null.
        String databaseEventOid = eventOid != null ? eventOid : activeEventOid;
        if (databaseEventOid == null) {
            return null;
        }
        return databaseEventOid + ".sqlite3";
    }

    public static String getEventDBSourceName(@Nullable String eventOid) {
        if (eventOid == null) {
            return null;
        }

        // The source name uses a different pattern from the open database name: "abc" gives
        // "database-abc.db".
        return "database-" + eventOid + ".db";
    }

    /**
     * Sets the active event database oid.
     *
     * @param eventOid The new event oid to set to the active event database oid.
     */
    public static void setActiveEventDatabaseOid(String eventOid) {
        // The raw oid is stored even when it is empty, but the context is only built for a
        // non-empty oid. An empty oid therefore makes getEventDBName return ".sqlite3" while event
        // lookups return null.
        StorageManager.activeEventOid = eventOid;
		if (!TextUtils.isEmpty(eventOid)) {
			activeEventDbContext = new DBContext.EventDb(eventOid);
		} else {
			activeEventDbContext = null;
		}
    }

    public static String getActiveEventDatabaseOid() {
		return StorageManager.activeEventOid;
	}

	private @Nullable DBContext getActiveEventDbContext() {
		return activeEventDbContext;
	}

	public static void initAssetFileSystem() {
		final String assetPath = FileManager.getAssetAbsolutePath();

		try {
			final File assetDirectoryFile = new File(assetPath);

			// If the asset directory doesn't exist, create it.
			if (!assetDirectoryFile.exists() && !assetDirectoryFile.mkdirs()) {
				CCLogger.error("StorageManager failed to make asset file path directory");
			}

			// Add .nomedia file
			(new File(assetPath + ".nomedia")).createNewFile();

		} catch (final Exception e) {
			CCLogger.error(TAG, "initAssetFileSystem", String.format("Error - failed to create .nomedia file. assetPath = %s Error message = %s", assetPath, e.getLocalizedMessage()), e);
		}
	}

    /**
     * @return A lazily created, shared {@link DatabaseQueryHelper}.
     */
    public DatabaseQueryHelper getDatabaseQueryHelper() {
    	// This is not synchronized, so two threads racing here can each build a separate helper.
    	if(queryHelper == null) {
    	    queryHelper = new DatabaseQueryHelper();
        }

        return queryHelper;
    }

	@Nullable protected SQLiteDatabaseHolder getWritableDatabaseForDBContext(@NonNull DBContext context) {
		uiThreadCheck();
		// This locks the event mutex even when the context is AppDb, and the app helper then also
		// takes APP_DB_MUTEX, in event-then-app order.
		synchronized (getMutexObject(com.pelnenix.bearing.client.annotation.DBContext.DBContextType.EVENT)) {
			DatabaseHelper helper = getDatabaseOpenHelper(context);
			if (helper == null) {
				return null;
			}
			return helper.getWritableDatabase();
		}
	}

	/**
	 * The EVENT branch uses the active event. Any other type falls through to the app database,
	 * whose helper is never null.
	 */
	@Nullable protected SQLiteDatabaseHolder getWritableDatabaseForDBContext(@NonNull com.pelnenix.bearing.client.annotation.DBContext.DBContextType contextType) {
		if (com.pelnenix.bearing.client.annotation.DBContext.DBContextType.EVENT.equals(contextType)) {
			DatabaseHelper helper = getDatabaseOpenHelper(contextType);
			if (helper == null) {
				return null;
			}
			return helper.getWritableDatabase();
		} else {
			return getAppDatabaseOpenHelper().getWritableDatabase();
		}
	}

	/**
	 * Call this method only to get the writable database of the active event.
	 * If your event of Interest is different from active event, use getWritableDatabaseForDBContext(DBContext) instead
	 */
	public @Nullable SQLiteDatabaseHolder getWritableDatabase() {
		uiThreadCheck();
		return getWritableDatabaseForDBContext(com.pelnenix.bearing.client.annotation.DBContext.DBContextType.EVENT);
	}

	@NonNull protected DatabaseHelper getAppDatabaseOpenHelper() {
		synchronized (APP_DB_MUTEX) {
			if (appDatabaseHelper == null) {
				appDatabaseHelper = new AppDatabaseOpenHelper(ApplicationDelegate.getContext());
			}
			return appDatabaseHelper;
		}
	}

	/**
	 * Returns a database open helper for an event, or null if its database can't be opened.
	 *
	 * @param eventDb
	 * @return
	 */
	public @Nullable DatabaseHelper getEventDatabaseOpenHelper(@NonNull DBContext.EventDb eventDb) {
		synchronized (EVENT_DB_MUTEX) {
			final DatabaseHelper helper;
			// The get-check-put sequence runs under EVENT_DB_MUTEX, so concurrent callers for the
			// same oid share a single helper.
			if (eventDatabases.get(eventDb.getEventOid()) == null) {
				helper = new EventDatabaseOpenHelper(ApplicationDelegate.getContext(), eventDb);
				// A helper without a database name or with an unvalidated database is closed and not cached.
				if (helper.getDBName() == null || !helper.isDatabaseValidated()) {
					helper.close();
					CCLogger.warn(TAG, "getEventDatabaseOpenHelper: ", "attempted to open event database without event");
					return null;
				}
				eventDatabases.put(eventDb.getEventOid(), helper);
			} else {
				helper = eventDatabases.get(eventDb.getEventOid());
			}
			return helper;
		}
	}

	@Nullable protected  DatabaseHelper getDatabaseOpenHelper(@NonNull com.pelnenix.bearing.client.annotation.DBContext.DBContextType contextType) {
		if (com.pelnenix.bearing.client.annotation.DBContext.DBContextType.APP == contextType) {
			return getAppDatabaseOpenHelper();
		} else {
			// With no active event this returns null instead of throwing, so callers must handle a
			// null helper.
			final DBContext dbContext = getActiveEventDbContext();
			if (dbContext == null) {
				return null;
			}
			return getDatabaseOpenHelper(dbContext);
		}
	}

	private @Nullable DatabaseHelper getDatabaseOpenHelper(@NonNull DBContext dbContext) {
		if (dbContext instanceof DBContext.AppDb) {
			return getAppDatabaseOpenHelper();
		} else {
			return getEventDatabaseOpenHelper((DBContext.EventDb) dbContext);
		}
	}

	// *********************************************************
	// Utility methods
	// ---------------------------------------------------------

	/*
		Closes the database of the given event and releases its cached helper.
	 */
	public void closeEventDatabase(final @Nullable String eventOid) {
		if (eventOid == null) {
			CCLogger.warn(TAG, "event oid is null");
			return;
		}
		synchronized (getMutexObject(com.pelnenix.bearing.client.annotation.DBContext.DBContextType.EVENT)) {
			DatabaseHelper dbOpenHelper = eventDatabases.get(eventOid);
			if (dbOpenHelper != null) {
				// The helper is closed before removal so no open helper is left without a
				// reference. The next request reopens it and validates it again.
				dbOpenHelper.close();
				eventDatabases.remove(eventOid);
			}
		}
	}

	public void closeAppDatabase() {
		synchronized (getMutexObject(com.pelnenix.bearing.client.annotation.DBContext.DBContextType.APP)) {
			if (appDatabaseHelper != null) {
				appDatabaseHelper.close();
				// Clearing the field lets getAppDatabaseOpenHelper lazily create a new helper
				// afterwards.
				appDatabaseHelper = null;
			}
		}
	}

	/**
	 * A null or unknown context does nothing. The database reloads lazily on its next access.
	 */
	public void forceReloadDatabase(@Nullable DBContext dbContext) {
		if (dbContext instanceof DBContext.EventDb) {
			closeEventDatabase(((DBContext.EventDb) dbContext).getEventOid());
		} else if (dbContext instanceof DBContext.AppDb) {
			closeAppDatabase();
		}
	}

	/**
	 * This only logs a DatabaseException for its stack trace; it does not throw, so access from
	 * the main thread still goes ahead.
	 */
	private static void uiThreadCheck() {
		if (ThreadUtil.isOnMainThread()) {
			CCLogger.error(TAG, "query: ", "database access from UI thread.  This is known to cause lockups.  In the future this will throw an exception.", new DatabaseException("Database access from UI thread"));
		}
	}
}
