package com.zalderia.blueprint.db;

import android.database.Cursor;

import com.zalderia.blueprint.storage.DBController;
import com.zalderia.blueprint.storage.DBUtil;
import com.zalderia.blueprint.storage.wrapper.ISQLiteDatabase2;

import java.util.ArrayList;
import java.util.List;

public class ClearCacheUtil {

    /**
     * Empties the user's local copies of server data: the rows of every app data table (those
     * named "name&amp;AppID", AppDBUtil) and the down-sync checkpoints, so the next sync loads
     * everything again. Records not yet uploaded (_dataModelStore) and the app records stay.
     */
    public void clearCache(String userId) {
        ISQLiteDatabase2 db = DBController.getInstance().getUserDatabase(userId);
        List<String> tables = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name LIKE ?",
                    new String[]{"%&%"});
            while (cursor.moveToNext()) {
                tables.add(cursor.getString(0));
            }
        } finally {
            DBUtil.closeCursor(cursor);
        }
        db.beginTransaction();
        try {
            for (String table : tables) {
                db.delete(DBUtil.quoteName(table), null, null);
            }
            db.delete("_downSyncControl", null, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
