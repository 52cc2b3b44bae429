// Stand-in for SQLCipher for Android: reading or writing the database file failed.
package net.sqlcipher.database;

public class SQLiteDiskIOException extends SQLiteException {
    public SQLiteDiskIOException() {
        super();
    }

    public SQLiteDiskIOException(String message) {
        super(message);
    }

    public SQLiteDiskIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
