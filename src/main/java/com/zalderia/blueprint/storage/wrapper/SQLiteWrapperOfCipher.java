/*
 * Adapts an open SQLCipher database to ISQLiteDatabase2, passing most calls straight to the
 * wrapped db. The two execute methods compile the SQL into a statement, bind each argument by its
 * runtime type, run it and close the statement in a finally block, so no statement outlives the
 * call. Transaction calls are forwarded unchanged, so callers must keep the begin, mark
 * successful, end order themselves.
 */
package com.zalderia.blueprint.storage.wrapper;

import android.content.ContentValues;
import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

/**
 * {@link ISQLiteDatabase2} over an open SQLCipher database.
 */
public class SQLiteWrapperOfCipher implements ISQLiteDatabase2 {

	/**
	 * Public and not final, so it can be replaced after construction; every method reads it at
	 * call time.
	 */
	public SQLiteDatabase db;

	public SQLiteWrapperOfCipher(SQLiteDatabase db) {
		this.db = db;
	}

	@Override
	public void beginTransaction() {
		db.beginTransaction();
	}

	@Override
	public void setTransactionSuccessful() {
		db.setTransactionSuccessful();
	}

	@Override
	public void endTransaction() {
		db.endTransaction();
	}

	@Override
	public void execSQL(String sql) {
		db.execSQL(sql);
	}

	@Override
	public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
		return db.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
	}

	@Override
	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return db.update(table, values, whereClause, whereArgs);
	}

	@Override
	public int delete(String table, String whereClause, String[] whereArgs) {
		return db.delete(table, whereClause, whereArgs);
	}

	@Override
	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy) {
		return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	}

	@Override
	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy, String limit) {
		return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
	}

	@Override
	public Cursor select(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String orderBy, String limit) {
		// Passing null as having makes this the same as the eight-argument query with no HAVING
		// clause.
		return db.query(table, columns, selection, selectionArgs, groupBy, null, orderBy, limit);
	}

	@Override
	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return db.rawQuery(sql, selectionArgs);
	}

	@Override
	public long executeInsert(String sql, Object[] bindArgs) {
		// If binding throws, compile has already closed the statement; once it returns, the
		// finally below closes it even when executeInsert throws.
		SQLiteStatement statement = compile(sql, bindArgs);
		try {
			return statement.executeInsert();
		} finally {
			statement.close();
		}
	}

	@Override
	public int executeUpdateDelete(String sql, Object[] bindArgs) {
		SQLiteStatement statement = compile(sql, bindArgs);
		try {
			return statement.executeUpdateDelete();
		} finally {
			statement.close();
		}
	}

	/**
	 * SQLite placeholders are numbered from 1, so bindArgs[0] binds ?1 and bindArgs[2] binds ?3; a
	 * null bindArgs binds nothing.
	 */
	private SQLiteStatement compile(String sql, Object[] bindArgs) {
		SQLiteStatement statement = db.compileStatement(sql);
		try {
			if (bindArgs != null) {
				for (int i = 0; i < bindArgs.length; i++) {
					bind(statement, i + 1, bindArgs[i]);
				}
			}
		} catch (RuntimeException e) {
			// The caller never receives the statement when binding fails, so it must be closed
			// here before rethrowing.
			statement.close();
			throw e;
		}
		return statement;
	}

	/**
	 * Double and Float are tested before Number, or 2.5f would reach longValue and bind as 2;
	 * Boolean is not a Number, so true gets its own branch and binds 1, and anything else, such as
	 * a Character 'x', binds its toString text "x".
	 */
	private static void bind(SQLiteStatement statement, int index, Object value) {
		if (value == null) {
			statement.bindNull(index);
		} else if (value instanceof Double || value instanceof Float) {
			statement.bindDouble(index, ((Number) value).doubleValue());
		} else if (value instanceof Number) {
			statement.bindLong(index, ((Number) value).longValue());
		} else if (value instanceof Boolean) {
			statement.bindLong(index, ((Boolean) value) ? 1 : 0);
		} else {
			statement.bindString(index, value.toString());
		}
	}
}
