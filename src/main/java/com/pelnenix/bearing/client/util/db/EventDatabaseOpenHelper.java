/*
 * Opens an event's database at schema version 4, naming and locating it by the event's oid, and
 * upgrades older schemas in place. The database password is kept encrypted in preferences under a
 * per-event Android keystore key. For that reason getDatabasePassword and setDatabasePassword must
 * build the same key alias. onUpgrade falls through from the old version to apply every later
 * step, and it guards each step with a probe so that a step already applied is skipped.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.KeyStoreHelper;
import com.newrelic.agent.android.instrumentation.Instrumented;

@Deprecated
@Instrumented
public class EventDatabaseOpenHelper extends DatabaseHelper {

    public EventDatabaseOpenHelper(Context context, @NonNull DBContext.EventDb dbContext) {
        // The file name comes from the event oid, derived the same way as in getDBName.
        super(context, StorageManager.getEventDBName(dbContext.getEventOid()), null, 4, dbContext);
        init(context);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
    }

    @Override
    public com.pelnenix.bearing.client.annotation.DBContext.DBContextType getDBContextType() {
        return com.pelnenix.bearing.client.annotation.DBContext.DBContextType.EVENT;
    }

    @Override
    public String getDBName() {
        return StorageManager.getEventDBName(getEventContext().getEventOid());
    }

    @Override
    @Nullable
    protected String getFullDBPath() {
        return DatabaseHelper.getEventDBFullPathForOid(getEventContext().getEventOid());
    }

    @Override
    @Nullable
    protected String getEventOid() {
        return getEventContext().getEventOid();
    }

    /**
     * Returns null when no ciphertext is stored or the per-event key is no longer in the keystore;
     * otherwise returns the decrypted password.
     */
    @Override
    protected String getDatabasePassword() {
        final String encryptedDbPasswordValue = PreferencesHelper.getDbEncryptedPassword(getEventContext().getEventOid());
        if (!TextUtils.isEmpty(encryptedDbPasswordValue)) {
            final String keyAlias = String.format("db-encrypted-password-%s", getEventContext().getEventOid());
            KeyStoreHelper keyStoreHelper = new KeyStoreHelper();
            if (keyStoreHelper.isKeyExisting(keyAlias)) {
                return keyStoreHelper.decryptData(keyAlias, encryptedDbPasswordValue);
            }
        }
        return null;
    }

    /**
     * Returns false, writing nothing, for an empty password, a key that cannot be created, or an
     * empty ciphertext. The alias format must stay identical to the one in getDatabasePassword, or
     * the stored value can no longer be decrypted.
     */
    @Override
    protected boolean setDatabasePassword(String password) {
        if (!TextUtils.isEmpty(password)) {
            final String keyAlias = String.format("db-encrypted-password-%s", getEventContext().getEventOid());
            KeyStoreHelper keyStoreHelper = new KeyStoreHelper();
            if (keyStoreHelper.createKey(keyAlias)) {
                if (!TextUtils.isEmpty(keyStoreHelper.encryptData(keyAlias, password))) {
                    PreferencesHelper.setDbEncryptedPassword(getEventContext().getEventOid(), keyStoreHelper.encryptData(keyAlias, password));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Cases have no break, so execution falls through from oldVersion to the end: oldVersion 2
     * adds sort_index, then lead_retrieval_survey_oid, then updates message_history. Each column
     * step first selects the column and alters the table only when that select throws
     * SQLiteException, so a repeated run adds nothing twice. Values above 4 match no case and
     * change nothing.
     */
    @Override
    public void onUpgrade(@NonNull SQLiteDatabaseHolder db, int oldVersion, int newVersion) {
        switch (oldVersion) {
            case 0:
            case 1:
                try {
                    // Check if the column already exists
                    db.rawQuery("SELECT visible_on_attendee_list FROM Attendees", null);
                } catch (SQLiteException exception) {
                    // So this is a migration -> meaning schema change
                    // Add the column
                    db.execSQL("ALTER TABLE Attendees ADD COLUMN 'visible_on_attendee_list' boolean DEFAULT ('t')");

                    // Clear all the data
                    final String deleteAllAttendeesRecords = String.format("DELETE FROM %s", "attendees");
                    // Once the column is added, all attendee rows are deleted, and the stored
                    // attendeesLastSyncDate setting is removed with them.
                    db.execSQL(deleteAllAttendeesRecords);
                    // Clear the last attendees sync date
                    final String deleteLastAttendeeSyncDate = String.format("DELETE FROM %s where %s = '%s'", "event_settings", "attribute_name", "attendeesLastSyncDate");
                    db.execSQL(deleteLastAttendeeSyncDate);
                }
            case 2:
                try {
                    // Check if the column already exists
                    db.rawQuery("SELECT sort_index FROM Attendees", null);
                } catch (SQLiteException exception) {
                    // Add the column
                    db.execSQL("ALTER TABLE Attendees ADD COLUMN 'sort_index' varchar(255)");
                }
            case 3:
                try {
                    // Check if the column already exists
                    db.rawQuery("SELECT lead_retrieval_survey_oid FROM organizations", null);
                } catch (SQLiteException exception) {
                    // Add the column
                    db.execSQL("ALTER TABLE organizations ADD COLUMN 'lead_retrieval_survey_oid' varchar(255)");
                }
            case 4:
                updateEncryptionTable(db);
        }
    }

    /**
     * Counts how many of key_name, key_value and iv_value exist in message_history. A count of 0
     * creates the table, a count of 2 adds iv_value, and 1 or 3 leave the columns as they are. The
     * unique index on key_name is created whenever the count could be read.
     */
    private void updateEncryptionTable(@NonNull SQLiteDatabaseHolder db) {
        // Check if the columns already exists
        Cursor verificationCursor = db.rawQuery("SELECT COUNT(name) FROM pragma_table_info('message_history') WHERE name IN ('key_name', 'key_value', 'iv_value')", null);
        if (verificationCursor != null && verificationCursor.moveToFirst()) {
            int columnResultCount = verificationCursor.getInt(0);
            switch (columnResultCount) {
                case 0:
                    // Create the table if it doesn't exist
                    try {
                        db.execSQL("CREATE TABLE IF NOT EXISTS 'message_history' ('key_name' VARCHAR(255) NOT NULL, 'key_value' BLOB NOT NULL, 'iv_value' BLOB DEFAULT NULL);");
                    } catch (SQLiteException ex) {
                        CCLogger.warn("SQLite exception: " + ex.getMessage());
                    }
                    break;
                case 2:
                    // Column iv_value doesn't exist
                    try {
                        db.execSQL("ALTER TABLE 'message_history' ADD COLUMN 'iv_value' BLOB DEFAULT NULL;");
                    } catch (SQLiteException ex) {
                        CCLogger.warn("SQLite exception: " + ex.getMessage());
                    }
                    break;
            }

            // Add unique index
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_message_history ON 'message_history' ('key_name')");
            verificationCursor.close();
        }
    }

    /**
     * Every event-specific getter goes through this cast of the context that the constructor
     * receives as a DBContext.EventDb.
     */
    private DBContext.EventDb getEventContext() {
        return (DBContext.EventDb)super.getDbContext();
    }
}
