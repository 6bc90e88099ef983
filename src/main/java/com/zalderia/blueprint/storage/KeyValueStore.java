package com.zalderia.blueprint.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalderia.blueprint.storage.wrapper.ISQLiteDatabase2;

/**
 * String values by key, kept in one table (key TEXT PRIMARY KEY, value TEXT) of a database.
 */
public class KeyValueStore {

	public final ISQLiteDatabase2 db;

	public final String table;

	/**
	 * Creates the table when it is missing.
	 *
	 * @param table a plain table name
	 */
	public KeyValueStore(ISQLiteDatabase2 db, String table) {
		this.db = db;
		this.table = table;
		db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (key TEXT PRIMARY KEY, value TEXT)");
	}

	/**
	 * @return the value stored under key, or defaultValue when there is none
	 */
	public String getString(String key, String defaultValue) {
		Cursor cursor = null;
		try {
			cursor = db.query(table, new String[]{"value"}, "key=?", new String[]{key},
					null, null, null);
			if (cursor.moveToFirst() && !cursor.isNull(0)) {
				return cursor.getString(0);
			}
			return defaultValue;
		} finally {
			DBUtil.closeCursor(cursor);
		}
	}

	/**
	 * Stores value under key, replacing the old one; a null value removes the key.
	 */
	public void putString(String key, String value) {
		if (value == null) {
			remove(key);
			return;
		}
		ContentValues values = new ContentValues();
		values.put("key", key);
		values.put("value", value);
		db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void remove(String key) {
		db.delete(table, "key=?", new String[]{key});
	}
}
