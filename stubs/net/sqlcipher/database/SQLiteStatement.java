/*
 * Stand-in for SQLCipher for Android (net.sqlcipher): only the members this app calls.
 * SQLCipher loads a native library that does not run on the JVM, so this stand-in hands every
 * call on to android.database.sqlite (Robolectric's SQLite at run time). The key is NOT applied:
 * databases are plain, unencrypted SQLite files.
 */
package net.sqlcipher.database;

/**
 * A compiled statement; every call goes to the android.database.sqlite.SQLiteStatement it wraps.
 * Bind indexes start at 1.
 */
public class SQLiteStatement {

    private final android.database.sqlite.SQLiteStatement statement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        this.statement = statement;
    }

    public void bindNull(int index) {
        statement.bindNull(index);
    }

    public void bindLong(int index, long value) {
        statement.bindLong(index, value);
    }

    public void bindDouble(int index, double value) {
        statement.bindDouble(index, value);
    }

    public void bindString(int index, String value) {
        statement.bindString(index, value);
    }

    /**
     * @return the row id of the inserted row, -1 when nothing was inserted
     */
    public long executeInsert() {
        return statement.executeInsert();
    }

    /**
     * @return the number of rows the statement changed
     */
    public int executeUpdateDelete() {
        return statement.executeUpdateDelete();
    }

    public void close() {
        statement.close();
    }
}
