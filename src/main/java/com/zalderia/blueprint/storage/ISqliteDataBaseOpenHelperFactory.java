package com.zalderia.blueprint.storage;

import com.zalderia.blueprint.storage.wrapper.ISqliteDatabaseOpenHelper;

/**
 * Makes the helpers that open the databases {@link DBController} hands out. The host of the SDK
 * sets it once (BpInstance.init).
 */
public interface ISqliteDataBaseOpenHelperFactory {

	/**
	 * The helper of the config database (settings and global data).
	 */
	ISqliteDatabaseOpenHelper createConfigHelper(String dbname);

	/**
	 * The helper of one user's database (the app tables and the sync tables).
	 *
	 * @param dbname file name of that database
	 */
	ISqliteDatabaseOpenHelper createAppHelper(String dbname, String userId);
}
