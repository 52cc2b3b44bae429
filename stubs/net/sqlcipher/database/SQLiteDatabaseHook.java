// Stand-in for SQLCipher for Android: callbacks run around keying a database when it is opened.
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {
    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
