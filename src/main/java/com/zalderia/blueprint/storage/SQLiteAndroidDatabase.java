package com.zalderia.blueprint.storage;

import android.database.Cursor;

import com.zalderia.blueprint.storage.wrapper.ISQLiteDatabase2;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the SQL statements a page sends (the "database" driver), one after another, each with its
 * own parameters. No transaction is added: a page that wants one sends BEGIN/COMMIT itself.
 */
public class SQLiteAndroidDatabase {

	public ISQLiteDatabase2 db;

	public SQLiteAndroidDatabase(ISQLiteDatabase2 db) {
		this.db = db;
	}

	/**
	 * @param sqls   the statements
	 * @param params for each statement its "?" values (or null): null, boolean, number, text
	 * @return one entry per statement, in order: {"type":"success","result":{"rows":[..],
	 * "rowsAffected":n[,"insertId":id]}}, or {"type":"error","result":{"message":".."}} when it
	 * failed (the statements after it still run)
	 */
	public JSONArray executeBatch(String[] sqls, JSONArray[] params) {
		JSONArray results = new JSONArray();
		for (int i = 0; i < sqls.length; i++) {
			JSONArray args = params != null && i < params.length ? params[i] : null;
			JSONObject entry = new JSONObject();
			try {
				try {
					JSONObject result = execute(sqls[i], args);
					entry.put("type", "success");
					entry.put("result", result);
				} catch (RuntimeException e) {
					JSONObject error = new JSONObject();
					error.put("message", e.getMessage() == null ? e.toString() : e.getMessage());
					entry.put("type", "error");
					entry.put("result", error);
				}
			} catch (JSONException e) {
				// put only fails on a null key or a non-finite number; neither occurs here
			}
			results.put(entry);
		}
		return results;
	}

	public final JSONObject execute(String sql, JSONArray args) throws JSONException {
		String verb = firstWord(sql);
		JSONObject result = new JSONObject();
		if ("select".equals(verb) || "pragma".equals(verb) || "with".equals(verb)
				|| "explain".equals(verb) || "values".equals(verb)) {
			Cursor cursor = null;
			try {
				cursor = db.rawQuery(sql, toStringArgs(args));
				result.put("rows", DBUtil.cursorToJson(cursor));
			} finally {
				DBUtil.closeCursor(cursor);
			}
			result.put("rowsAffected", 0);
		} else if ("insert".equals(verb) || "replace".equals(verb)) {
			long insertId = db.executeInsert(sql, toBindArgs(args));
			result.put("rows", new JSONArray());
			result.put("rowsAffected", insertId == -1 ? 0 : 1);
			if (insertId != -1) {
				result.put("insertId", insertId);
			}
		} else if ("update".equals(verb) || "delete".equals(verb)) {
			result.put("rows", new JSONArray());
			result.put("rowsAffected", db.executeUpdateDelete(sql, toBindArgs(args)));
		} else {
			db.executeUpdateDelete(sql, toBindArgs(args));
			result.put("rows", new JSONArray());
			result.put("rowsAffected", 0);
		}
		return result;
	}

	/**
	 * The statement's first keyword in lower case (leading blanks and "--" comment lines skipped).
	 */
	public static String firstWord(String sql) {
		if (sql == null) {
			return "";
		}
		String s = sql.trim();
		while (s.startsWith("--")) {
			int end = s.indexOf('\n');
			s = end < 0 ? "" : s.substring(end + 1).trim();
		}
		int i = 0;
		while (i < s.length() && Character.isLetter(s.charAt(i))) {
			i++;
		}
		return s.substring(0, i).toLowerCase(Locale.US);
	}

	public static Object[] toBindArgs(JSONArray args) {
		if (args == null) {
			return null;
		}
		Object[] values = new Object[args.length()];
		for (int i = 0; i < values.length; i++) {
			Object value = args.opt(i);
			if (value == JSONObject.NULL) {
				value = null;
			} else if (value instanceof JSONObject || value instanceof JSONArray) {
				value = value.toString();
			}
			values[i] = value;
		}
		return values;
	}

	/**
	 * Query parameters are bound as text (android binds query arguments only as strings); SQLite's
	 * column affinity still compares them as numbers against numeric columns.
	 */
	public static String[] toStringArgs(JSONArray args) {
		if (args == null) {
			return null;
		}
		String[] values = new String[args.length()];
		for (int i = 0; i < values.length; i++) {
			values[i] = DBUtil.toArg(args.opt(i));
		}
		return values;
	}
}
