// Stand-in for SQLCipher for Android: the database file is corrupt (or not a database).
package net.sqlcipher.database;

public class SQLiteDatabaseCorruptException extends SQLiteException {
    public SQLiteDatabaseCorruptException() {
        super();
    }

    public SQLiteDatabaseCorruptException(String message) {
        super(message);
    }

    public SQLiteDatabaseCorruptException(String message, Throwable cause) {
        super(message, cause);
    }
}
