/*
 * Reads and writes rows of the "_dataModelStore" table through the database handle given at
 * construction. save turns a DataModelStore into column values with DataModelStore.EasyIO and
 * inserts it. findByGuid and findUnsynced query the table and map each cursor row back through the
 * same EasyIO. markSynced changes one row's "_state", and deleteByDataGuid removes rows by
 * "_dataGuid". The two finders pass exceptions to ExceptionHandler and close the cursor in
 * finally, so they return null or the rows read so far instead of throwing.
 */
package com.zalderia.blueprint.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalderia.blueprint.storage.DBUtil;
import com.zalderia.blueprint.storage.wrapper.ISQLiteDatabase2;
import com.zalderia.blueprint.util.ExceptionHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据库存储方面的一些操作
 */
public class DataModelStoreDB {

	public ISQLiteDatabase2 db;

	public DataModelStoreDB(ISQLiteDatabase2 db) {
		this.db = db;
	}

	public void deleteByDataGuid(String dataGuid) {
		db.delete("_dataModelStore",
				"_dataGuid=?", new String[] { dataGuid });
	}

	/**
	 * 插入数据
	 *
	 * @return true if executed successfully
	 */
	public boolean save(DataModelStore dataModelStore) {
		if (dataModelStore == null) {
			return false;
		}
		ContentValues cv = new ContentValues();
		DataModelStore.EasyIO.toContentValues(cv, dataModelStore);
		// With replace-on-conflict, a row that clashes with cv on a unique key is replaced rather
		// than rejected.
		long result = db.insertWithOnConflict(
				"_dataModelStore", null, cv,
				SQLiteDatabase.CONFLICT_REPLACE);
		// A negative row id from the insert counts as failure, so the caller gets false.
		return result >= 0;
	}

	public DataModelStore findByGuid(String guid) {
		DataModelStore ret = null;
		Cursor cursor = null;
		try {
            String[] params = new String[] { guid };
            cursor = db.query(
                    "_dataModelStore", null,
                    "_guid =? ", params, null, null, null, null);
            // Only the first matching row is mapped, and any further rows with the same guid are
            // ignored.
            if (cursor.moveToFirst()) {
                ret = new DataModelStore();
                DataModelStore.EasyIO.fromCursor(cursor, ret);
            }
        } catch (Exception e) {
			ExceptionHandler.getInstance().handle(e);
        } finally {
            DBUtil.closeCursor(cursor);
        }
		return ret;
	}

	public List<DataModelStore> findUnsynced() {
		List<DataModelStore> retList = new ArrayList<DataModelStore>();
		Cursor cursor = null;
		try {
            // The state constant is passed as a string because selection arguments are strings.
            String[] params = new String[] { Integer
					.toString(DataModelStore.STATE_UNSYNCED) };
            cursor = db.query(
					"_dataModelStore", null,
					"_state =? ", params, null, null, null, null);
			while (cursor.moveToNext()) {
				DataModelStore ret = new DataModelStore();
				DataModelStore.EasyIO.fromCursor(cursor, ret);
				retList.add(ret);
            }
        } catch (Exception e) {
			ExceptionHandler.getInstance().handle(e);
        } finally {
            DBUtil.closeCursor(cursor);
        }
		return retList;
	}

	public void markSynced(String guid) {
		ContentValues values = new ContentValues();
		values.put("_state", DataModelStore.STATE_SYNCED);
		// The number of updated rows is not checked, so an unknown guid silently changes nothing.
		db.update("_dataModelStore",
				values, "_guid = ? ", new String[] { guid });
	}

}
