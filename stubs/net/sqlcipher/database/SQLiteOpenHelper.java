/*
 * Stand-in for SQLCipher for Android (net.sqlcipher): only the members this app calls.
 * SQLCipher loads a native library that does not run on the JVM, so this stand-in hands every
 * call on to android.database.sqlite (Robolectric's SQLite at run time). The key is NOT applied:
 * databases are plain, unencrypted SQLite files.
 */
package net.sqlcipher.database;

import android.content.Context;

import net.sqlcipher.SQLException;

import java.io.File;

/**
 * Opens one database file and creates or upgrades its schema to the version given, as SQLCipher's
 * helper does: onCreate for a new file (version 0), onUpgrade for an older version, both inside
 * one transaction, after which the file carries the new version.
 */
public abstract class SQLiteOpenHelper {

    private final Context context;
    private final String name;
    private final SQLiteDatabase.CursorFactory factory;
    private final int newVersion;

    private SQLiteDatabase database;

    /**
     * @param name a file name in the app's database folder, or an absolute path
     */
    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        if (version < 1) {
            throw new IllegalArgumentException("Version must be >= 1, was " + version);
        }
        this.context = context;
        this.name = name;
        this.factory = factory;
        this.newVersion = version;
    }

    /**
     * Opens the database (once; later calls return the same open database). The password is not
     * applied.
     *
     * @throws SQLException when the file cannot be opened as a database or its schema not made
     */
    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        if (database != null && database.isOpen()) {
            return database;
        }
        File file = context.getDatabasePath(name);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, password, factory);
        try {
            int version = db.getVersion();
            if (version != newVersion) {
                db.beginTransaction();
                try {
                    if (version == 0) {
                        onCreate(db);
                    } else {
                        onUpgrade(db, version, newVersion);
                    }
                    db.setVersion(newVersion);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        } catch (android.database.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        }
        database = db;
        return db;
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
