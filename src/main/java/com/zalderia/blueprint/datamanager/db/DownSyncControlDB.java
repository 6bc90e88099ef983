/*
 * Keeps a per-table download position in the local table "_downSyncControl": each row pairs a
 * table name with a pLogId. Schema and EasyIO turn cursor rows into DownSyncControl objects, and
 * easyIOArray does the same for every row of a cursor. The lookups read rows by exact table name,
 * by table-name suffix, or by the server id encoded in that suffix. save writes a row back and
 * replaces any row it conflicts with. Every method goes through the one ISQLiteDatabase2 passed to
 * the constructor.
 */
package com.zalderia.blueprint.datamanager.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalderia.blueprint.database.AppDBUtil;
import com.zalderia.blueprint.database.DownSyncControl;
import com.zalderia.blueprint.storage.DBUtil;
import com.zalderia.blueprint.storage.wrapper.ISQLiteDatabase2;
import com.zalderia.blueprint.util.AppID;
import com.zalderia.blueprint.util.CloseUtil;
import com.zalderia.blueprint.util.IDatabaseDAO;
import com.zalderia.blueprint.util.JsonUtil;
import com.zalderia.blueprint.util.StringUtil;
import com.zalderia.blueprint.util.WithoutProguard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownSyncControlDB {
    public ISQLiteDatabase2 db;

    public DownSyncControlDB(ISQLiteDatabase2 db) {
        this.db = db;
    }

    /**
     * Gives the column order that EasyIO assumes when reading a cursor.
     */
    public static class Schema {
        public static final String[] columns = {
                "tableName", "pLogId"};

        /**
         * Maps each column name to its position in columns, so "tableName" maps to 0 and "pLogId"
         * maps to 1.
         */
        public static final Map<String, Integer> columnIndex = new HashMap<String, Integer>();

        static {
            for (int i = 0; i < columns.length; ++i) {
                columnIndex.put(columns[i], i);
            }
        }
    }
    @WithoutProguard
    public static final IDatabaseDAO.IEasyDBIO<DownSyncControl> EasyIO = new IDatabaseDAO.IEasyDBIO<DownSyncControl>() {

        // Reads column 0 as tableName and column 1 as pLogId, so the cursor must list its columns
        // in that order. A null target is skipped without touching the cursor.
        @Override
        public void fromCursor(Cursor cursor, DownSyncControl obj) {
            if (obj == null) {
                return;
            }
            obj.setTableName(cursor.getString(Schema.columnIndex.get("tableName")));
            obj.setPLogId(cursor.getLong(Schema.columnIndex.get("pLogId")));
        }

        @Override
        public void toContentValues(ContentValues values, DownSyncControl obj) {
            if (obj == null) {
                return;
            }
            values.put("tableName", obj.getTableName());
            values.put("pLogId", obj.getPLogId());

        }
    };
    /**
     * At each call it is given DownSyncControl.class, and it builds one object for every row of
     * the cursor.
     */
    public static IDatabaseDAO.IEasyDBIOArray<DownSyncControl> easyIOArray = new IDatabaseDAO.EasyDBIOArray<DownSyncControl>() {};

    /**
     * Returns the first row whose tableName equals the argument, or null when no row matches. The
     * cursor is closed in finally on both paths.
     */
    public DownSyncControl findByTableName(String tableName) {
        Cursor c = null;
        try {
            DownSyncControl downSyncControl = new DownSyncControl();
            c = db.query("_downSyncControl", null, "tableName = ? ",
                    new String[]{
                            tableName
                    }, null, null, null);
            if (!c.moveToFirst()) {
                return null;
            }
            EasyIO.fromCursor(c, downSyncControl);
            return downSyncControl;
        } finally {
            CloseUtil.close(c);
        }
    }


    /**
     * Loads every row and keeps only those whose server id, as parsed from the table-name suffix,
     * matches serverUniId.
     */
    public List<DownSyncControl> queryByServerId(String serverUniId) {
        Cursor cursor = null;
        try {
            cursor = db.query("_downSyncControl", null, null, null, null, null,
                    null);
            List<DownSyncControl> downSyncControls = easyIOArray.fromCursor(cursor, DownSyncControl.class);
            List<DownSyncControl> filteredResult = new ArrayList<>();
            for (DownSyncControl downSyncControl: downSyncControls) {
                String tableNameSuffix = AppDBUtil.getTableNameSuffix(downSyncControl.getTableName());
                AppID appID = AppID.fromFormatString(tableNameSuffix);
                String downTableServerId = appID.getServerID();
                // A row is kept when both ids are empty or when they are equal. Any exception,
                // whether in the query or while parsing a row, returns an empty list instead of
                // the rows matched so far.
                if ((StringUtil.isEmpty(serverUniId) && StringUtil.isEmpty(downTableServerId)) || downTableServerId.equals(serverUniId)) {
                    filteredResult.add(downSyncControl);
                }
            }
            return  filteredResult;

        }  catch (Exception e) {
            return new ArrayList<>();
        } finally {
            CloseUtil.close(cursor);
        }
    }

    /**
     * For example, suffix "abc" gives the pattern "%&abc", which matches table names that end in
     * "&abc". The suffix is put into a LIKE pattern, so any % or _ inside it acts as a wildcard,
     * and SQLite's LIKE ignores case for ASCII letters. Errors return an empty list.
     */
    public List<DownSyncControl> queryByTableNameSuffix(String tableNameSuffix) {
        Cursor cursor = null;
        try {
            cursor = db.query("_downSyncControl", null,
                    "tableName like ?",
                    new String[]{"%&" + tableNameSuffix}, null, null, null);
            return easyIOArray.fromCursor(cursor, DownSyncControl.class);
        } catch (Exception e) {
            return new ArrayList<>();
        } finally {
            CloseUtil.close(cursor);
        }
    }

    /**
     * Builds the column values from the object's JSON form rather than through EasyIO.
     * CONFLICT_REPLACE deletes a row that clashes on a unique key and then inserts this one. A
     * null argument writes nothing.
     */
    public void save(DownSyncControl downSyncControl) {
        if (downSyncControl == null) {
            return;
        }
        ContentValues values = new ContentValues();
        DBUtil.jsonToContentValues(JsonUtil.toJSONObject(downSyncControl), values);
        db.insertWithOnConflict("_downSyncControl", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }


}
