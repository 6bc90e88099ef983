/*
 * Gives one user access to app data tables through a single wrapped database handle; forUser gets
 * that handle from DBController. Model tables are named by AppDBUtil.getTableName(appId, modelId),
 * while change events and hasTable use AppDBUtil.getMigrateName. The save methods wrap their row
 * writes in one transaction: beginTransaction, then setTransactionSuccessful once all writes are
 * done, with endTransaction in finally. An exception is logged and rethrown as the wrapper's
 * SQLException, so the transaction ends without being marked successful. saveDataModelStore,
 * saveDataModelStoreNotify and markAllRead post an AppDataChangeAction on RxBus afterwards, so
 * listeners hear of the change.
 */
package com.zalderia.blueprint.datamanager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalderia.blueprint.apppackage.model.AppDataModelInfo;
import com.zalderia.blueprint.database.AppDBUtil;
import com.zalderia.blueprint.database.AppDataChangeAction;
import com.zalderia.blueprint.database.DataModelStore;
import com.zalderia.blueprint.database.DataModelStoreDB;
import com.zalderia.blueprint.storage.DBController;
import com.zalderia.blueprint.storage.DBUtil;
import com.zalderia.blueprint.storage.wrapper.ISQLiteDatabase2;
import com.zalderia.blueprint.storage.wrapper.SQLException;
import com.zalderia.blueprint.util.CollectionUtil;
import com.zalderia.blueprint.util.ExceptionHandler;
import com.zalderia.blueprint.util.LogUtil;
import com.zalderia.blueprint.util.RxBus;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 应用数据库
 */
public class AppDB {

	public String userId;

	public ISQLiteDatabase2 db;

	public AppDB(String userId, ISQLiteDatabase2 db) {
		this.userId = userId;
		this.db = db;
	}
	
	/**
	 * Builds a new AppDB on every call, around the user's database from DBController.
	 */
	public static AppDB forUser(String userId){
		
		return new AppDB(userId, DBController.getInstance().getUserDatabase(userId));
		
	}

    public int updateJson(String tableName, JSONObject vData, String whereClause, String[] whereArgs){
        return DBUtil.updateJson(getDb(), tableName, vData, whereClause, whereArgs);
    }

	public void beginTransaction() {
		getDb().beginTransaction();
	}

	public ISQLiteDatabase2 getDb() {
		return db;
	}

	public int deleteWhere(String appId, String modelId, String whereString,String[] params){
		String tableName = AppDBUtil.getTableName(appId, modelId);
		ISQLiteDatabase2 db = getDb();
		return db.delete(tableName, whereString, params);
	}

    public int deleteRows(String tableName, String whereString,String[] params){
        ISQLiteDatabase2 db = getDb();
        return db.delete(tableName, whereString, params);
    }

	/**
	 * Returns the number of deleted rows, which saveDataModelStoreNotify uses to decide whether to
	 * notify.
	 */
	public int deleteByGuid(String appId, String modelId, String guid) {
		return deleteWhere(appId, modelId, "_guid = ? ",new String[]{guid});
	}

	public void endTransaction() {
		getDb().endTransaction();
	}

	public DataModelStoreDB getDataModelStoreDB() {
		// The new DataModelStoreDB uses the same handle on which the save methods begin their
		// transaction.
		return new DataModelStoreDB(db);
	}

	public long insertModel(String appId, String modelId, JSONObject data){
		return insertWithType(appId, modelId, data, SQLiteDatabase.CONFLICT_REPLACE);
	}

    public long insertRaw(String tableName, JSONObject data){
        return DBUtil.insertJson(db, tableName, data, SQLiteDatabase.CONFLICT_REPLACE);
    }

	/**
	 * 保存数据
	 * @param vData 存到本地数据库的数据
	 * @param ds 数据Store
	 */
	public void saveDataModelStore(String appId, JSONObject vData, DataModelStore ds) {
		if(ds == null || vData == null){
			return;
		}
		String modelId = vData.optString("_modelId");
        String migrateName = AppDBUtil.getMigrateName(appId, modelId);
        int status = vData.optInt("_status", 0);
		try {
			DataModelStoreDB dataModelStoreDB = getDataModelStoreDB();
			beginTransaction();
            // A synced store whose data has _status 1 deletes the local row by _guid. Otherwise
            // the row is upserted only when noCache is 0. For example, state synced with _status 0
            // and noCache 0 inserts with replace, while noCache 1 in that case writes no data row.
            if(ds.getState() == DataModelStore.STATE_SYNCED
                    && status == 1){
                deleteByGuid(appId, modelId, vData.optString("_guid"));
            }else if(ds.getNoCache() == 0){
				insertWithType(appId, modelId, vData,
						SQLiteDatabase.CONFLICT_REPLACE);
			}
			// Deleting by dataGuid first removes older store entries for the same data row, even
			// those that would not clash with ds on insert.
			dataModelStoreDB.deleteByDataGuid(ds.getDataGuid());
			dataModelStoreDB.save(ds);
			setTransactionSuccessful();
        } catch (Exception e) {
            LogUtil.error("BLUEPRINT", "AppDB", e);
            // Only the log keeps the original exception; callers get a bare SQLException, and the
            // finally block rolls the transaction back by ending it unmarked.
            throw new SQLException();
		} finally {
			endTransaction();
		}
        // Posted after endTransaction, and always, even when neither branch wrote a data row,
        // because the store entry has still been replaced.
        RxBus.getInstance().post(AppDataChangeAction.newInstance(this.userId, migrateName));
	}

    /**
     * Same delete-or-upsert choice as saveDataModelStore, but it does not touch the store table
     * and notifies only when the write reports a positive result.
     */
    public void saveDataModelStoreNotify(String appId, JSONObject vData, DataModelStore ds) {
        if(ds == null || vData == null){
            return;
        }
        String modelId = vData.optString("_modelId");
        String migrateName = AppDBUtil.getMigrateName(appId, modelId);
        int status = vData.optInt("_status", 0);
        long rowID = 0;
        try {
            beginTransaction();
            if(ds.getState() == DataModelStore.STATE_SYNCED
                    && status == 1){
                // rowID holds the deleted count here and the inserted row id in the next branch.
                // It stays 0 when neither branch runs, so deleting nothing, a failed insert
                // returning -1, or the noCache skip all suppress the event.
                rowID = deleteByGuid(appId, modelId, vData.optString("_guid"));
            }else if(ds.getNoCache() == 0){
                rowID = insertWithType(appId, modelId, vData, SQLiteDatabase.CONFLICT_REPLACE);
            }
            setTransactionSuccessful();
        } catch (Exception e) {
            LogUtil.error("BLUEPRINT", "AppDB", e);
            throw new SQLException();
        } finally {
            endTransaction();
        }
        if(rowID > 0){
            RxBus.getInstance().post(AppDataChangeAction.newInstance(this.userId, migrateName));
        }
    }

    public void setTransactionSuccessful() {
        getDb().setTransactionSuccessful();
    }

	/**
	 * 在同一事务中将数据Store标记为已同步，并按状态删除或保存本地数据
	 */
	public void applySyncedDataModelStore(JSONObject vData, DataModelStore ds) {
		if(ds == null){
			return;
		}
		try {
			beginTransaction();
			getDataModelStoreDB().markSynced(ds.getGuid());
			int status = vData.optInt("_status", 0);
			if(ds.getState() == DataModelStore.STATE_SYNCED
					&& status == 1){
				String guid = vData.optString("_guid");
				// The target table comes from ds itself, not from vData's _modelId.
				deleteByGuid(ds.getAppIdWithDomainServer(), ds.doGetDataModelId(), guid);
			}else if(ds.getNoCache() == 0){
				insertWithType(ds.getAppIdWithDomainServer(), ds.doGetDataModelId(), vData,
						SQLiteDatabase.CONFLICT_REPLACE);
			}
			setTransactionSuccessful();
		} catch (Exception e) {
			LogUtil.error("BLUEPRINT", "AppDB", e);
			throw new SQLException();
		} finally {
			endTransaction();
		}
	}

	/**
	 * Returns the row id reported by DBUtil.insertJson for the model's table.
	 */
	public long insertWithType(String appId, String modelId, JSONObject vData, int insertType){

		String tableName = AppDBUtil.getTableName(appId, modelId);
		ISQLiteDatabase2 db = getDb();
		return DBUtil.insertJson(db,tableName,  vData, insertType);
	}

	public int updateValues(String appId, String modelId, ContentValues values, String whereClause, String[] whereParams){
		String tableName = AppDBUtil.getTableName(appId, modelId);
		return getDb().update(tableName, values,  whereClause, whereParams);
	}

	/**
	 * 从本地查询数据
	 */
	public Cursor queryModel(String appId, String dataModelId,
			String[] columns, String whereClause,
			String[] selectionArgs, String groupBy, String orderBy,
			String limit) {
		
		String tableName = AppDBUtil.getTableName(appId, dataModelId);
		ISQLiteDatabase2 db = getDb();
		return db.select(tableName, columns, whereClause, selectionArgs, 
				groupBy, orderBy, limit);
	}

	public Cursor queryTable(String table,
			String[] columns, String whereClause,
			String[] selectionArgs, String groupBy, String having, String orderBy,
			String limit) {
		ISQLiteDatabase2 db = getDb();
		return db.query(table,
				columns, whereClause, selectionArgs, groupBy, having, orderBy, limit);
	}

	public List<String> getColumns(String appId, String modelId){
		String tableName = AppDBUtil.getTableName(appId, modelId);
		return DBUtil.getColumnNames(getDb(), tableName);
	}

	public List<DataModelStore> getDataModelStores() {
		return getDataModelStoreDB().findUnsynced();
	}

    public boolean hasTable(String appId, String modelId){
        // Checks the name from getMigrateName, not the getTableName form used for reads and
        // writes.
        String tableName = AppDBUtil.getMigrateName(appId, modelId);
        return DBUtil.tableExists(getDb(), tableName);
    }

	public JSONObject getLastModel(String appId,
			AppDataModelInfo.ModelInfo modelInfo) {
		if (modelInfo == null) {
			return null;
		}
		String tableName = AppDBUtil.getTableName(appId, modelInfo.getModelId());
		Cursor cursor = null;
		JSONObject ret = null;
		try {
			// Ordering by _updateTime descending with limit "1" fetches only the newest row. Any
			// exception, such as a missing table, is logged, and null is returned.
			cursor = getDb().query(
					tableName, null, null, null,
					null, null, "_updateTime DESC ", "1");
			if (cursor.moveToFirst()) {
                // Takes element 0 of the JSON array built from the cursor.
                ret = DBUtil.cursorToJson(cursor).optJSONObject(0);
			}
        } catch (Exception e) {
            LogUtil.error("BLUEPRINT", "AppDB", e);
		} finally {
			DBUtil.closeCursor(cursor);
		}
		return ret;
	}

    /**
     * 统计未读记录数
     */
    public int countUnread(String appId, String modelId) {
        int ret = 0;
        String tableName = AppDBUtil.getTableName(appId, modelId);
        ISQLiteDatabase2 db = getDb();
        // Counts rows with _read = 0 by fetching them and taking getCount. The select is outside
        // the try, so a failure there reaches the caller.
        Cursor cursor = db.select(tableName, new String[] {"_read"},
                "_read=?", new String[]{ Integer
                        .toString(0)}, null, null,
                        null);
        try {
            ret = cursor.getCount();
        } finally {
            cursor.close();
        }
        return ret;
    }

    public JSONArray queryJsonArray(String sql, String[] args){
        return DBUtil.queryJsonArray(getDb(), sql, args);
    }

    /**
     * Returns column 0 of the first result row as an int, so "SELECT COUNT(*) ..." gives the
     * count. An empty result, or an error while reading, gives 0.
     */
    public int rawQueryCount(String sql){
        int count = 0;
        Cursor cursor = getDb().rawQuery(sql, null);
        try{
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        }catch (Exception e){
            LogUtil.error("BLUEPRINT", "rawQueryCount", e);
        }finally{
            cursor.close();
        }
        return count;
    }

    /**
     * Sets _read to 1 on unread rows in each dynamic or static model table of app "name", and
     * skips other model types. A failure on one model is handled and the loop continues. The
     * return value is the total number of rows updated.
     */
    public int markAllRead(String appId, String name, List<AppDataModelInfo.ModelInfo> modelInfos) {
        if(CollectionUtil.isEmpty(modelInfos)){
            return 0;
        }
        ContentValues values = new ContentValues();
        values.put("_read", 1);
        int succNum = 0;
        for (AppDataModelInfo.ModelInfo modelInfo : modelInfos) {
            if(modelInfo.getType() != AppDataModelInfo.MODEL_TYPE_DYNAMIC
                    && modelInfo.getType() != AppDataModelInfo.MODEL_TYPE_STATIC){
                continue;
            }
            try{
                succNum += updateValues(name, modelInfo
                        .getModelId(), values, "_read=?", new String[]{Integer
                        .toString(0)});
            }catch(Exception e){
                ExceptionHandler.getInstance().handle(e);
            }
        }
        if(succNum > 0){
            // If any model had updates, every dynamic or static model gets an event, even those
            // where no row changed.
            for (AppDataModelInfo.ModelInfo modelInfo : modelInfos) {
                if(modelInfo.getType() == AppDataModelInfo.MODEL_TYPE_DYNAMIC || modelInfo.getType() == AppDataModelInfo.MODEL_TYPE_STATIC){
                    RxBus.getInstance().post(AppDataChangeAction.newInstance(this.userId, AppDBUtil.getMigrateName(name, modelInfo.getModelId())));
                }
            }
        }
        return succNum;
    }

}
