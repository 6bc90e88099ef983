/*
 * Holds a table name, a pLogId and a parent table name, with a static EasyIO that copies those
 * three fields into ContentValues and back from a Cursor. fromCursor reads by position, using
 * Schema.columnIndex, which maps tableName to 0, pLogId to 1 and parentTableName to 2. The cursor
 * must therefore have been queried with those columns in exactly that order. Both mappers return
 * without doing anything when the object is null.
 */
package com.zalderia.blueprint.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.zalderia.blueprint.util.IDatabaseDAO;
import com.zalderia.blueprint.util.WithoutProguard;

import java.util.HashMap;
import java.util.Map;

/**
 * 下载中断续传控制类
 */
@WithoutProguard
public class DownSyncControl {

    public static final int NO_DATA = 0;

    public String tableName;
    public long pLogId;
    public String parentTableName;

    public DownSyncControl() {
    }

    public DownSyncControl(String tableName, long pLogId){
        this.tableName = tableName;
        this.pLogId = pLogId;
    }

    public DownSyncControl(String tableName, long pLogId, String parentTableName){
        this.tableName = tableName;
        this.pLogId = pLogId;
        this.parentTableName = parentTableName;
    }

    public long getPLogId(){
        return pLogId;
    }

    public String getParentTableName() {
        return parentTableName;
    }

    public String getTableName(){
        return tableName;
    }

    public void setPLogId(long pLogId) {
        this.pLogId = pLogId;
    }

    public void setParentTableName(String parentTableName) {
        this.parentTableName = parentTableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }


    @WithoutProguard
    public static final IDatabaseDAO.IEasyDBIO<DownSyncControl> EasyIO = new IDatabaseDAO.IEasyDBIO<DownSyncControl>() {
        @Override
        public void toContentValues(ContentValues values,
                DownSyncControl object) {
            if (object == null) {
                return;
            }
            // Keys match the names in Schema.columns, so a row written here reads back through
            // fromCursor when it is queried with Schema.columns.
            values.put("tableName", object.getTableName());
            values.put("pLogId", object.getPLogId());
            values.put("parentTableName", object.getParentTableName());
        }


        @Override
        public void fromCursor(Cursor cursor, DownSyncControl object) {
            if (object == null) {
                return;
            }
            // Indexes come from Schema, not from cursor.getColumnIndex, so a cursor with a
            // different column order yields wrong values.
            object.setTableName(cursor.getString(Schema.columnIndex.get("tableName")));
            object.setPLogId(cursor.getLong(Schema.columnIndex.get("pLogId")));
            object.setParentTableName(cursor.getString(Schema.columnIndex.get("parentTableName")));
        }

    };

    /**
     * The empty body makes an anonymous subclass of EasyDBIOArray that overrides nothing.
     */
    public static IDatabaseDAO.IEasyDBIOArray<DownSyncControl> EasyIOArray = new IDatabaseDAO.EasyDBIOArray<DownSyncControl>(){};

    /**
     * The position of each name in columns is the cursor index that fromCursor reads from.
     */
    public static class Schema{

        public static final Map<String, Integer> columnIndex = new HashMap<String, Integer>();

        public static final String[] columns = {
                "tableName", "pLogId", "parentTableName"
        };
        static {
            // The static block fills columnIndex once, when the class is loaded, before any
            // EasyIO.fromCursor call can use it.
            for (int i = 0; i < columns.length; i++) {
                columnIndex.put(columns[i], i);
            }
        }
    }

}
