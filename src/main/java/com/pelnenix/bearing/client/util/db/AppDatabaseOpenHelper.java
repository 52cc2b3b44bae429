/*
 * Supplies the APP context type and the database name to DatabaseHelper, and handles the database
 * password. The password is encrypted with an Android Keystore key, and the ciphertext is kept in
 * the preferences under the owner "app". Reading and writing must use the same owner and key
 * alias, or a stored value can no longer be decrypted.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.Context;
import android.text.TextUtils;

import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.util.KeyStoreHelper;

/**
 * Helper of the app database (tumbleweed.sqlite3, schema version 1125), copied from the bundled
 * asset databases/tumbleweed.sqlite3 on first use. Its key is kept like an event database's:
 * encrypted with a Keystore key and stored in the preferences.
 */
public class AppDatabaseOpenHelper extends DatabaseHelper {

    static final String APP_DB_NAME = "tumbleweed.sqlite3";
    /** Name under which the app database's key is stored (in place of an event oid). */
    private static final String APP_DB_KEY_OWNER = "app";

    public AppDatabaseOpenHelper(Context context) {
        super(context, APP_DB_NAME, DBContext.AppDb.INSTANCE);
    }

    @Override
    public com.pelnenix.bearing.client.annotation.DBContext.DBContextType getDBContextType() {
        return com.pelnenix.bearing.client.annotation.DBContext.DBContextType.APP;
    }

    @Override
    public String getDBName() {
        return APP_DB_NAME;
    }

    @Override
    String getDatabasePassword() {
        final String encryptedDbPasswordValue = PreferencesHelper.getDbEncryptedPassword(APP_DB_KEY_OWNER);
        if (!TextUtils.isEmpty(encryptedDbPasswordValue)) {
            final String keyAlias = String.format("db-encrypted-password-%s", APP_DB_KEY_OWNER);
            KeyStoreHelper keyStoreHelper = new KeyStoreHelper();
            // Null is returned when nothing is stored or the Keystore key is gone, because the
            // stored text cannot be decrypted without that key.
            if (keyStoreHelper.isKeyExisting(keyAlias)) {
                return keyStoreHelper.decryptData(keyAlias, encryptedDbPasswordValue);
            }
        }
        return null;
    }

    @Override
    boolean setDatabasePassword(String password) {
        // An empty password is refused with false.
        if (!TextUtils.isEmpty(password)) {
            final String keyAlias = String.format("db-encrypted-password-%s", APP_DB_KEY_OWNER);
            KeyStoreHelper keyStoreHelper = new KeyStoreHelper();
            // The key must exist before encryptData can use its alias; any failed step returns
            // false and stores nothing.
            if (keyStoreHelper.createKey(keyAlias)) {
                final String encrypted = keyStoreHelper.encryptData(keyAlias, password);
                if (!TextUtils.isEmpty(encrypted)) {
                    PreferencesHelper.setDbEncryptedPassword(APP_DB_KEY_OWNER, encrypted);
                    return true;
                }
            }
        }
        return false;
    }
}
