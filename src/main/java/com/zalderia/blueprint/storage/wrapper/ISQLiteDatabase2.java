package com.zalderia.blueprint.storage.wrapper;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * An open SQLite database. Table names are used as given, so a name that is not a plain
 * identifier (the app tables' names hold "&") must come quoted (AppDBUtil.getTableName).
 */
public interface ISQLiteDatabase2 {

	void beginTransaction();

	void setTransactionSuccessful();

	void endTransaction();

	/**
	 * Runs one statement that returns no rows (DDL and the like).
	 */
	void execSQL(String sql);

	/**
	 * @return the row id of the new row, -1 on failure
	 */
	long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm);

	/**
	 * @return the number of rows changed
	 */
	int update(String table, ContentValues values, String whereClause, String[] whereArgs);

	/**
	 * @return the number of rows deleted
	 */
	int delete(String table, String whereClause, String[] whereArgs);

	Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy);

	Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy, String limit);

	/**
	 * A query without a HAVING clause.
	 */
	Cursor select(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String orderBy, String limit);

	Cursor rawQuery(String sql, String[] selectionArgs);

	/**
	 * Runs an INSERT with its arguments bound (null, Long/Integer, Double/Float, Boolean as 1/0, else
	 * text).
	 *
	 * @return the row id of the inserted row, -1 when nothing was inserted
	 */
	long executeInsert(String sql, Object[] bindArgs);

	/**
	 * Runs an UPDATE or DELETE with its arguments bound as in {@link #executeInsert}.
	 *
	 * @return the number of rows changed
	 */
	int executeUpdateDelete(String sql, Object[] bindArgs);
}
