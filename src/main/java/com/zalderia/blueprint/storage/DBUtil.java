package com.zalderia.blueprint.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Base64;

import com.zalderia.blueprint.storage.wrapper.ISQLiteDatabase2;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers between the databases and org.json. A table name may be given plain or quoted ("a&b"
 * must be quoted in SQL; plain names that need it are quoted here).
 */
public class DBUtil {

	public static void closeCursor(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	/**
	 * @return true when the file is gone afterwards
	 */
	public static boolean deleteFile(File file) {
		return file == null || !file.exists() || file.delete();
	}

	/**
	 * Every row of the cursor (from the first, whatever its position) as a JSON object of column
	 * name to value: null as JSONObject.NULL, integers as long, floats as double, text as string,
	 * blobs as Base64 text. A null cursor gives an empty array.
	 */
	public static JSONArray cursorToJson(Cursor cursor) {
		JSONArray rows = new JSONArray();
		if (cursor == null || !cursor.moveToFirst()) {
			return rows;
		}
		String[] names = cursor.getColumnNames();
		do {
			JSONObject row = new JSONObject();
			for (int i = 0; i < names.length; i++) {
				try {
					row.put(names[i], getValue(cursor, i));
				} catch (JSONException e) {
					// only thrown for a null name or a non-finite number, neither of which SQLite gives
				}
			}
			rows.put(row);
		} while (cursor.moveToNext());
		return rows;
	}

	public static Object getValue(Cursor cursor, int index) {
		switch (cursor.getType(index)) {
			case Cursor.FIELD_TYPE_NULL:
				return JSONObject.NULL;
			case Cursor.FIELD_TYPE_INTEGER:
				return cursor.getLong(index);
			case Cursor.FIELD_TYPE_FLOAT:
				return cursor.getDouble(index);
			case Cursor.FIELD_TYPE_BLOB:
				return Base64.encodeToString(cursor.getBlob(index), Base64.NO_WRAP);
			default:
				return cursor.getString(index);
		}
	}

	/**
	 * Runs a query and returns its rows as {@link #cursorToJson} gives them.
	 */
	public static JSONArray queryJsonArray(ISQLiteDatabase2 db, String sql, String[] args) {
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql, args);
			return cursorToJson(cursor);
		} finally {
			closeCursor(cursor);
		}
	}

	/**
	 * Puts every member of json into values: null and JSONObject.NULL as null, booleans as 1/0,
	 * numbers as numbers, objects and arrays as their JSON text, anything else as text.
	 */
	public static void jsonToContentValues(JSONObject json, ContentValues values) {
		if (json == null || values == null) {
			return;
		}
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			putValue(values, key, json.opt(key));
		}
	}

	public static void putValue(ContentValues values, String key, Object value) {
		if (value == null || value == JSONObject.NULL) {
			values.putNull(key);
		} else if (value instanceof Boolean) {
			values.put(key, ((Boolean) value) ? 1 : 0);
		} else if (value instanceof Integer || value instanceof Long
				|| value instanceof Short || value instanceof Byte) {
			values.put(key, ((Number) value).longValue());
		} else if (value instanceof Number) {
			values.put(key, ((Number) value).doubleValue());
		} else {
			values.put(key, value.toString());
		}
	}

	/**
	 * Inserts json as one row. Members that are not columns of an existing table are left out.
	 *
	 * @return the row id, -1 on failure
	 */
	public static long insertJson(ISQLiteDatabase2 db, String table, JSONObject json, int conflictAlgorithm) {
		ContentValues values = toColumnValues(db, table, json);
		return db.insertWithOnConflict(quoteName(table), null, values, conflictAlgorithm);
	}

	/**
	 * Updates the rows matching where with json's members (those that are columns of the table).
	 *
	 * @return the number of rows changed
	 */
	public static int updateJson(ISQLiteDatabase2 db, String table, JSONObject json,
			String where, String[] whereArgs) {
		ContentValues values = toColumnValues(db, table, json);
		return db.update(quoteName(table), values, where, whereArgs);
	}

	public static ContentValues toColumnValues(ISQLiteDatabase2 db, String table, JSONObject json) {
		ContentValues values = new ContentValues();
		jsonToContentValues(json, values);
		List<String> columns = getColumnNames(db, table);
		if (!columns.isEmpty()) {
			for (String key : new ArrayList<String>(values.keySet())) {
				if (!columns.contains(key)) {
					values.remove(key);
				}
			}
		}
		return values;
	}

	/**
	 * @return the table's column names in order; empty when there is no such table
	 */
	public static List<String> getColumnNames(ISQLiteDatabase2 db, String table) {
		List<String> names = new ArrayList<String>();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("PRAGMA table_info(" + quoteName(table) + ")", null);
			int nameIndex = cursor.getColumnIndex("name");
			while (cursor.moveToNext()) {
				names.add(cursor.getString(nameIndex));
			}
		} finally {
			closeCursor(cursor);
		}
		return names;
	}

	public static boolean tableExists(ISQLiteDatabase2 db, String table) {
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT count(*) FROM sqlite_master WHERE type='table' AND name=?",
					new String[]{unquote(table)});
			return cursor.moveToFirst() && cursor.getInt(0) > 0;
		} finally {
			closeCursor(cursor);
		}
	}

	/**
	 * Builds a WHERE clause from a JSON condition. Each member is one condition and all must hold:
	 * <ul>
	 * <li>{"col": value} — col = value; {"col": null} — col IS NULL;
	 * {"col": [v1, v2]} — col IN (v1, v2);</li>
	 * <li>{"col": {"$op": value, ...}} with $eq, $ne, $gt, $gte, $lt, $lte, $like, $in (an array);</li>
	 * <li>{"$or": [cond, ...]} and {"$and": [cond, ...]} with nested conditions.</li>
	 * </ul>
	 * Values go into selectionArgs (booleans as 1/0). A null or empty condition gives null
	 * selection and args.
	 */
	public static SqlWhere parseWhere(JSONObject where) {
		List<String> args = new ArrayList<String>();
		String selection = buildCondition(where, args);
		if (selection == null) {
			return new SqlWhere(null, null);
		}
		return new SqlWhere(selection, args.toArray(new String[args.size()]));
	}

	public static String buildCondition(JSONObject where, List<String> args) {
		if (where == null || where.length() == 0) {
			return null;
		}
		List<String> parts = new ArrayList<String>();
		Iterator<String> keys = where.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = where.opt(key);
			if ("$or".equals(key) || "$and".equals(key)) {
				String group = buildGroup(value, "$or".equals(key) ? " OR " : " AND ", args);
				if (group != null) {
					parts.add(group);
				}
			} else if (value instanceof JSONObject) {
				JSONObject ops = (JSONObject) value;
				Iterator<String> opKeys = ops.keys();
				while (opKeys.hasNext()) {
					String op = opKeys.next();
					parts.add(buildComparison(key, op, ops.opt(op), args));
				}
			} else {
				parts.add(buildComparison(key, "$eq", value, args));
			}
		}
		if (parts.isEmpty()) {
			return null;
		}
		return join(parts, " AND ");
	}

	public static String buildGroup(Object value, String separator, List<String> args) {
		if (!(value instanceof JSONArray)) {
			throw new IllegalArgumentException("$or/$and needs an array of conditions");
		}
		JSONArray array = (JSONArray) value;
		List<String> parts = new ArrayList<String>();
		for (int i = 0; i < array.length(); i++) {
			String part = buildCondition(array.optJSONObject(i), args);
			if (part != null) {
				parts.add(part);
			}
		}
		return parts.isEmpty() ? null : "(" + join(parts, separator) + ")";
	}

	public static String buildComparison(String column, String op, Object value, List<String> args) {
		String name = quoteName(column);
		if ("$in".equals(op) || ("$eq".equals(op) && value instanceof JSONArray)) {
			if (!(value instanceof JSONArray)) {
				throw new IllegalArgumentException("$in needs an array: " + column);
			}
			JSONArray array = (JSONArray) value;
			if (array.length() == 0) {
				return "0";
			}
			StringBuilder sb = new StringBuilder(name).append(" IN (");
			for (int i = 0; i < array.length(); i++) {
				sb.append(i == 0 ? "?" : ",?");
				args.add(toArg(array.opt(i)));
			}
			return sb.append(')').toString();
		}
		boolean isNull = value == null || value == JSONObject.NULL;
		if ("$eq".equals(op)) {
			if (isNull) {
				return name + " IS NULL";
			}
			args.add(toArg(value));
			return name + " = ?";
		}
		if ("$ne".equals(op)) {
			if (isNull) {
				return name + " IS NOT NULL";
			}
			args.add(toArg(value));
			return name + " <> ?";
		}
		String sqlOp;
		if ("$gt".equals(op)) {
			sqlOp = " > ?";
		} else if ("$gte".equals(op)) {
			sqlOp = " >= ?";
		} else if ("$lt".equals(op)) {
			sqlOp = " < ?";
		} else if ("$lte".equals(op)) {
			sqlOp = " <= ?";
		} else if ("$like".equals(op)) {
			sqlOp = " LIKE ?";
		} else {
			throw new IllegalArgumentException("unknown operator " + op + " on " + column);
		}
		args.add(toArg(value));
		return name + sqlOp;
	}

	public static String toArg(Object value) {
		if (value == null || value == JSONObject.NULL) {
			return null;
		}
		if (value instanceof Boolean) {
			return ((Boolean) value) ? "1" : "0";
		}
		return value.toString();
	}

	/**
	 * Quotes a table or column name for SQL; a name already quoted, "*" and null stay as they are.
	 */
	public static String quoteName(String name) {
		if (name == null || "*".equals(name)
				|| (name.length() > 1 && name.startsWith("\"") && name.endsWith("\""))) {
			return name;
		}
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * The plain name of a possibly quoted name.
	 */
	public static String unquote(String name) {
		if (name != null && name.length() > 1 && name.startsWith("\"") && name.endsWith("\"")) {
			return name.substring(1, name.length() - 1).replace("\"\"", "\"");
		}
		return name;
	}

	public static String join(List<String> parts, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.size(); i++) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(parts.get(i));
		}
		return sb.toString();
	}
}
