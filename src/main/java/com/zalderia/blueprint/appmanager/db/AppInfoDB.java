/*
 * Reads and writes one user's app records in the _appInfo table through the given
 * ISQLiteDatabase2, one row per appIdWithDomainServer. save keeps pin state across updates,
 * updateTop changes only pin state, and getApps turns rows into BpApp objects for the app list.
 */
package com.zalderia.blueprint.appmanager.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zalderia.blueprint.apppackage.model.BpApp;
import com.zalderia.blueprint.database.AppInfo;
import com.zalderia.blueprint.storage.DBUtil;
import com.zalderia.blueprint.storage.wrapper.ISQLiteDatabase2;
import com.zalderia.blueprint.util.ExceptionHandler;
import com.zalderia.blueprint.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 用户已安装（已同步）的应用信息，存在用户数据库的 _appInfo 表中：
 * 以 appIdWithDomainServer 为键，data 为 AppInfo 的 JSON，另有置顶信息。
 */
public class AppInfoDB {

	public static final String TABLE = "_appInfo";

	/**
	 * version is copied out of the JSON into its own column. isTop and topTime live only here, not
	 * in data.
	 */
	public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE
			+ " (appIdWithDomainServer TEXT PRIMARY KEY, version INTEGER DEFAULT 0, "
			+ "isTop INTEGER DEFAULT 0, topTime INTEGER DEFAULT 0, data TEXT)";

	public ISQLiteDatabase2 db;

	public AppInfoDB(ISQLiteDatabase2 db) {
		this.db = db;
	}

	/**
	 * 没有记录或记录无法解析时返回 null
	 */
	public AppInfo getAppInfo(String appIdWithDomainServer) {
		if (TextUtils.isEmpty(appIdWithDomainServer)) {
			return null;
		}
		Cursor cursor = null;
		try {
			cursor = db.query(TABLE, new String[]{"data"}, "appIdWithDomainServer=?",
					new String[]{appIdWithDomainServer}, null, null, null);
			// The primary key allows at most one row, so only the first is read.
			if (cursor.moveToFirst()) {
				return JsonUtil.fromJson(cursor.getString(0), AppInfo.class);
			}
		} catch (Exception e) {
			// Query and parse errors are reported and end in the same null as a missing row.
			ExceptionHandler.getInstance().handle(e);
		} finally {
			DBUtil.closeCursor(cursor);
		}
		return null;
	}

	/**
	 * 保存（新增或替换）应用信息，原有的置顶信息保留。没有 appIdWithDomainServer 的不保存。
	 */
	public boolean save(AppInfo info) {
		if (info == null || TextUtils.isEmpty(info.getAppIdWithDomainServer())) {
			return false;
		}
		String key = info.getAppIdWithDomainServer();
		ContentValues values = new ContentValues();
		values.put("version", info.getVersion());
		values.put("data", JsonUtil.toJson(info));
		// Updating first keeps an existing row's isTop and topTime, which a replace-insert would
		// reset to the column defaults. The insert runs only when no row matched.
		int updated = db.update(TABLE, values, "appIdWithDomainServer=?", new String[]{key});
		if (updated > 0) {
			return true;
		}
		values.put("appIdWithDomainServer", key);
		// insertWithOnConflict returns -1 on failure, hence the >= 0 test.
		return db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE) >= 0;
	}

	public boolean delete(String appIdWithDomainServer) {
		return db.delete(TABLE, "appIdWithDomainServer=?", new String[]{appIdWithDomainServer}) > 0;
	}

	/**
	 * 设置或取消置顶。没有该应用时返回 false。
	 */
	public boolean updateTop(String appIdWithDomainServer, boolean isTop, long topTime) {
		ContentValues values = new ContentValues();
		values.put("isTop", isTop ? 1 : 0);
		// Unpinning stores 0 instead of the given time.
		values.put("topTime", isTop ? topTime : 0);
		return db.update(TABLE, values, "appIdWithDomainServer=?", new String[]{appIdWithDomainServer}) > 0;
	}

	/**
	 * 全部应用（未排序）
	 */
	public List<BpApp> getApps() {
		List<BpApp> apps = new ArrayList<>();
		Cursor cursor = null;
		try {
			cursor = db.query(TABLE, new String[]{"appIdWithDomainServer", "version", "isTop", "topTime", "data"},
					null, null, null, null, null);
			// Only id, version, pin state, name and isHidden are filled. name is the raw stored
			// value, which may still be language JSON for getAppName.
			while (cursor.moveToNext()) {
				BpApp app = new BpApp();
				app.setAppId(cursor.getString(0));
				app.setVersion(cursor.getInt(1));
				app.setTop(cursor.getInt(2) == 1);
				app.setTopTime(cursor.getLong(3));
				JSONObject data = JsonUtil.toJSONObject(cursor.getString(4));
				if (data != null) {
					app.setName(data.optString("name", null));
					app.setIsHidden(data.optInt("isHidden", 0));
				}
				apps.add(app);
			}
		} catch (Exception e) {
			// On an error, the apps read so far are returned.
			ExceptionHandler.getInstance().handle(e);
		} finally {
			DBUtil.closeCursor(cursor);
		}
		return apps;
	}
}
