// Stand-in for SQLCipher for Android (net.zetetic:android-database-sqlcipher), whose native engine
// does not load on the host JVM. Root of the SQLCipher exceptions, as in the library.
package net.sqlcipher;

public class SQLException extends RuntimeException {
    public SQLException() {
        super();
    }

    public SQLException(String message) {
        super(message);
    }

    public SQLException(String message, Throwable cause) {
        super(message, cause);
    }
}
