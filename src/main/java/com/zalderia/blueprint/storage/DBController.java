package com.zalderia.blueprint.storage;

import android.text.TextUtils;

import com.zalderia.blueprint.storage.wrapper.ISQLiteDatabase2;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out the app's databases, each opened once and then kept open:
 * <ul>
 * <li>the config database: the settings ({@link #getSettings()}, table _setting) and the data the
 * pages store with setGlobalData ({@link #getGlobalDataStore()}, table _globalData);</li>
 * <li>one database per user ({@link #getUserDatabase(String)}): the tables of the apps' data
 * models (AppDB) and the sync tables _dataModelStore and _downSyncControl, which are created
 * here when the database is opened.</li>
 * </ul>
 * The helpers that open the files come from the factory set with {@link #setOpenHelperFactory}.
 */
public class DBController {

	public static final String CONFIG_DB_NAME = "config";

	public static final String SETTING_TABLE = "_setting";

	public static final String GLOBAL_DATA_TABLE = "_globalData";

	/**
	 * Database of the user id null or "" (an app opened before anyone logged in).
	 */
	public static final String DEFAULT_USER_DB_NAME = "bp_user_default.db";

	public static DBController instance;

	public static synchronized DBController getInstance() {
		if (instance == null) {
			instance = new DBController();
		}
		return instance;
	}

	public ISqliteDataBaseOpenHelperFactory openHelperFactory;

	public ISQLiteDatabase2 configDatabase;

	public KeyValueStore settings;

	public KeyValueStore globalDataStore;

	public final Map<String, ISQLiteDatabase2> userDatabases = new HashMap<String, ISQLiteDatabase2>();

	public synchronized void setOpenHelperFactory(ISqliteDataBaseOpenHelperFactory factory) {
		this.openHelperFactory = factory;
	}

	public synchronized KeyValueStore getSettings() {
		if (settings == null) {
			settings = new KeyValueStore(getConfigDatabase(), SETTING_TABLE);
		}
		return settings;
	}

	public synchronized KeyValueStore getGlobalDataStore() {
		if (globalDataStore == null) {
			globalDataStore = new KeyValueStore(getConfigDatabase(), GLOBAL_DATA_TABLE);
		}
		return globalDataStore;
	}

	public synchronized ISQLiteDatabase2 getUserDatabase(String userId) {
		String dbName = getUserDatabaseName(userId);
		ISQLiteDatabase2 db = userDatabases.get(dbName);
		if (db == null) {
			db = requireFactory().createAppHelper(dbName, userId).openDatabase();
			createSyncTables(db);
			userDatabases.put(dbName, db);
		}
		return db;
	}

	public final synchronized ISQLiteDatabase2 getConfigDatabase() {
		if (configDatabase == null) {
			configDatabase = requireFactory().createConfigHelper(CONFIG_DB_NAME).openDatabase();
		}
		return configDatabase;
	}

	public final ISqliteDataBaseOpenHelperFactory requireFactory() {
		if (openHelperFactory == null) {
			throw new IllegalStateException("DBController: no open helper factory set");
		}
		return openHelperFactory;
	}

	/**
	 * File name of a user's database: "bp_user_" + the user id, with characters other than letters,
	 * digits, '.', '-', '_' and '@' replaced by '_'.
	 */
	public static String getUserDatabaseName(String userId) {
		if (TextUtils.isEmpty(userId)) {
			return DEFAULT_USER_DB_NAME;
		}
		return "bp_user_" + userId.replaceAll("[^A-Za-z0-9._@-]", "_") + ".db";
	}

	/**
	 * The columns are those DataModelStore.EasyIO and DownSyncControl read and write;
	 * _downSyncControl is read by column position, so its columns keep this order.
	 */
	public static void createSyncTables(ISQLiteDatabase2 db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS _dataModelStore (_guid TEXT PRIMARY KEY, _dataGuid TEXT, "
				+ "_appId TEXT, _appIdWithDomainServer TEXT, _serverId TEXT, _state INTEGER DEFAULT 0, "
				+ "_noCache INTEGER DEFAULT 0, _data TEXT, _createTime INTEGER)");
		db.execSQL("CREATE TABLE IF NOT EXISTS _downSyncControl (tableName TEXT PRIMARY KEY, "
				+ "pLogId INTEGER, parentTableName TEXT)");
	}
}
