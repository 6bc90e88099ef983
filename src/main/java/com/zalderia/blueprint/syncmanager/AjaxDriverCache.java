/*
 * Holds one row of the _ajaxDriverCache table as a plain bean, together with the SQL that creates
 * the table and the EasyIO mapper that copies fields between a Cursor or ContentValues and the
 * bean. Reads look up each of the seven columns by name, so the query's column order does not
 * matter but every column must be in its projection. Writes leave out the id while it is 0 or
 * less, so the AUTOINCREMENT key assigns one on insert.
 */
package com.zalderia.blueprint.syncmanager;

import android.content.ContentValues;
import android.database.Cursor;

import com.zalderia.blueprint.util.IDatabaseDAO;
import com.zalderia.blueprint.util.WithoutProguard;

/**
 * An ajax request kept in the user's database (_ajaxDriverCache) while it cannot be sent, so it
 * can be sent again later. id 0 means "not stored yet": the table then assigns one.
 */
@WithoutProguard
public class AjaxDriverCache {

    /**
     * IF NOT EXISTS lets this run each time the database is created without failing when the table
     * is already there.
     */
    public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS _ajaxDriverCache "
            + "(id INTEGER PRIMARY KEY AUTOINCREMENT, appId TEXT, url TEXT, method TEXT, headers TEXT, "
            + "data TEXT, createTime INTEGER)";

    public long id;
    /**
     * appIdWithDomainServer of the page that made the request
     */
    public String appId;
    public String url;
    public String method;
    /**
     * JSON text of the request headers
     */
    public String headers;
    /**
     * request body
     */
    public String data;
    public long createTime;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getHeaders() {
        return headers;
    }

    public void setHeaders(String headers) {
        this.headers = headers;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    @WithoutProguard
    public static final IDatabaseDAO.IEasyDBIO<AjaxDriverCache> EasyIO = new IDatabaseDAO.IEasyDBIO<AjaxDriverCache>() {

        @Override
        public void fromCursor(Cursor cursor, AjaxDriverCache object) {
            // A null target is ignored and the cursor is not read; the caller must have the cursor
            // positioned on a row.
            if (object == null) {
                return;
            }
            // Columns are found by name, so every one of the seven must be in the cursor's
            // projection.
            object.setId(cursor.getLong(cursor.getColumnIndex("id")));
            object.setAppId(cursor.getString(cursor.getColumnIndex("appId")));
            object.setUrl(cursor.getString(cursor.getColumnIndex("url")));
            object.setMethod(cursor.getString(cursor.getColumnIndex("method")));
            object.setHeaders(cursor.getString(cursor.getColumnIndex("headers")));
            object.setData(cursor.getString(cursor.getColumnIndex("data")));
            object.setCreateTime(cursor.getLong(cursor.getColumnIndex("createTime")));
        }

        @Override
        public void toContentValues(ContentValues values, AjaxDriverCache object) {
            if (object == null) {
                return;
            }
            // An id of 0 or below is left out so the table assigns a new one; an id such as 5 is
            // put, so the write targets the row with key 5.
            if (object.getId() > 0) {
                values.put("id", object.getId());
            }
            values.put("appId", object.getAppId());
            values.put("url", object.getUrl());
            values.put("method", object.getMethod());
            values.put("headers", object.getHeaders());
            values.put("data", object.getData());
            // createTime is always written, even when it is still 0.
            values.put("createTime", object.getCreateTime());
        }
    };

    public static final IDatabaseDAO.IEasyDBIOArray<AjaxDriverCache> EasyIOArray = new IDatabaseDAO.EasyDBIOArray<AjaxDriverCache>() {};
}
