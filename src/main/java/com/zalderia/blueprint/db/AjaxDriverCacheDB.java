/*
 * Stores AjaxDriverCache objects as rows of the _ajaxDriverCache table through the supplied
 * database wrapper. saveCache writes one object, loadAllCaches reads every row back, and
 * deleteById removes one row by its id column. The AjaxDriverCache EasyIO helpers handle the
 * column mapping in both directions.
 */
package com.zalderia.blueprint.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalderia.blueprint.storage.DBUtil;
import com.zalderia.blueprint.storage.wrapper.ISQLiteDatabase2;
import com.zalderia.blueprint.syncmanager.AjaxDriverCache;
import com.zalderia.blueprint.util.ExceptionHandler;

import java.util.ArrayList;
import java.util.List;

public class AjaxDriverCacheDB {

    public ISQLiteDatabase2 database;

    public AjaxDriverCacheDB(ISQLiteDatabase2 database) {
        this.database = database;
    }

    public void deleteById(long id) {
        database.delete("_ajaxDriverCache", "id=?", new String[]{id + ""});
    }

    public boolean saveCache(AjaxDriverCache cache) {
        if (cache == null) {
            return false;
        }

        ContentValues cv = new ContentValues();
        AjaxDriverCache.EasyIO.toContentValues(cv, cache);
        // CONFLICT_REPLACE makes saving an existing key overwrite the old row instead of failing;
        // a negative row id is reported as false.
        long rowId = database.insertWithOnConflict("_ajaxDriverCache", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        return rowId >= 0;
    }

    public List<AjaxDriverCache> loadAllCaches() {
        Cursor cursor = null;
        try {
            cursor = database.query("_ajaxDriverCache", null, null, null, null, null, null);
            return AjaxDriverCache.EasyIOArray.fromCursor(cursor, AjaxDriverCache.class);
        } catch (Exception e) {
            ExceptionHandler.getInstance().handleException(e);
        } finally {
            DBUtil.closeCursor(cursor);
        }
        // Reached only after an exception was handled, so callers get an empty list instead of
        // null; the finally block has already closed the cursor.
        return new ArrayList<>();
    }
}
