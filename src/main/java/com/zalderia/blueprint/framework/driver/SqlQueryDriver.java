/*
 * Runs one read query on the app's local database for the page's user and returns every row as
 * JSON. The database is reached through the controller for the user and the app's server id. The
 * finally block closes the cursor after both success and failure.
 */
package com.zalderia.blueprint.framework.driver;

import android.app.Activity;
import android.database.Cursor;
import android.text.TextUtils;

import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.buz.ControllerHolder;
import com.zalderia.blueprint.capture.driver.base.AbsDriver;
import com.zalderia.blueprint.capture.driver.base.DriverCallback;
import com.zalderia.blueprint.datamanager.AppDB;
import com.zalderia.blueprint.storage.DBUtil;
import com.zalderia.blueprint.util.ExceptionHandler;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 在应用的本地数据库上执行一条查询
 * <p>
 * args: {sql: 查询语句, 值用 ? 占位; params: 占位符的值}; 返回 {data: [行]}
 */
public class SqlQueryDriver extends AbsDriver {

    @Override
    public String getSign() {
        return "sqlQuery";
    }

    @Override
    public void exec(IPageContext con, JSONObject data, DriverCallback onCallback) {
        if (con == null || !(con.context() instanceof Activity)) {
            onCallback.onFailed(null);
            return;
        }
        if (!hasUserIdAndAppId(con)) {
            onCallback.onFailed("未登录或没有应用信息!");
            return;
        }
        String sql = data.optString("sql");
        if (TextUtils.isEmpty(sql)) {
            onCallback.onFailed("参数为空!");
            return;
        }
        JSONArray params = data.optJSONArray("params");
        String[] args = null;
        // Each value is bound as text, so [1, "a", null] becomes {"1", "a", null}. A JSON null
        // stays a null argument rather than the text "null", and without params args stays null.
        if (params != null) {
            args = new String[params.length()];
            for (int i = 0; i < params.length(); i++) {
                args[i] = params.isNull(i) ? null : params.optString(i);
            }
        }

        Cursor cursor = null;
        try {
            AppDB appDB = ControllerHolder.getController(con.getUserUniId(), con.getAppIdObj().getServerID()).getAppDB();
            // A failing query, such as one with bad syntax, is caught below and its message is
            // returned.
            cursor = appDB.getDb().rawQuery(sql, args);
            JSONObject result = new JSONObject();
            // The rows are converted before the cursor is closed in the finally block.
            result.put("data", DBUtil.cursorToJson(cursor));
            onCallback.onSuccess(result);
        } catch (Exception e) {
            ExceptionHandler.getInstance().handle(e);
            onCallback.onFailed(e.getMessage());
        } finally {
            DBUtil.closeCursor(cursor);
        }
    }
}
