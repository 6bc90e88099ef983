package com.zalderia.blueprint.storage.wrapper;

/**
 * Opens one database file (creating or upgrading its schema as needed).
 */
public interface ISqliteDatabaseOpenHelper {

	ISQLiteDatabase2 openDatabase();
}
