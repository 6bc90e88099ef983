/*
 * Stand-in for SQLCipher for Android (net.sqlcipher): only the members this app calls.
 * SQLCipher loads a native library that does not run on the JVM, so this stand-in hands every
 * call on to android.database.sqlite (Robolectric's SQLite at run time). The key is NOT applied:
 * databases are plain, unencrypted SQLite files.
 */
package net.sqlcipher;

/**
 * Thrown when a database cannot be opened or a statement fails.
 */
public class SQLException extends RuntimeException {

    public SQLException() {
        super();
    }

    public SQLException(String error) {
        super(error);
    }

    public SQLException(String error, Throwable cause) {
        super(error, cause);
    }
}
