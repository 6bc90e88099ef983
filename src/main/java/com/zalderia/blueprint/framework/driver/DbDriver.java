/*
 * Runs a batch of raw SQL statements sent by a page against the user's AppDB connection and
 * returns the batch result under "data". exec reads the "sqls" array of {sql, params} objects into
 * two parallel arrays with matching indexes. It passes them to SQLiteAndroidDatabase.executeBatch
 * on the AppDB's underlying database and reports the outcome through the callback.
 */
package com.zalderia.blueprint.framework.driver;

import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.buz.ControllerHolder;
import com.zalderia.blueprint.capture.driver.base.AbsDriver;
import com.zalderia.blueprint.capture.driver.base.DriverCallback;
import com.zalderia.blueprint.datamanager.AppDB;
import com.zalderia.blueprint.storage.SQLiteAndroidDatabase;
import com.zalderia.blueprint.util.ExceptionHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DbDriver extends AbsDriver {

    @Override
    public String getSign() {
        return "database";
    }

    @Override
    public void exec(IPageContext con, JSONObject data, DriverCallback onCallback) {
        super.exec(con, data, onCallback);
        JSONArray sqls = data.optJSONArray("sqls");
        String authServerId = con.getAppIdObj().getServerID();
        AppDB appDB = ControllerHolder.getController(con.getUserUniId(), authServerId).getAppDB();
        String[] sqlArg = new String[sqls.length()];
        JSONArray[] argsArg = new JSONArray[sqls.length()];
        // Index i in sqlArg and argsArg belongs to the same statement. A missing "params" leaves a
        // null entry, and a missing "sql" becomes an empty string through optString.
        for (int i = 0; i < sqls.length(); i++) {
            JSONObject o = sqls.optJSONObject(i);
            String sql = o.optString("sql");
            JSONArray params = o.optJSONArray("params");
            sqlArg[i] = sql;
            argsArg[i] = params;
        }
        SQLiteAndroidDatabase sqLiteAndroidDatabase = new SQLiteAndroidDatabase(appDB.getDb());
        JSONArray result = sqLiteAndroidDatabase.executeBatch(sqlArg, argsArg);
        JSONObject response = new JSONObject();
        // Only a JSONException from building the response is caught here; it is reported with a
        // fixed message.
        try {
            response.put("data", result);
            onCallback.onSuccess(response);
        } catch (JSONException e) {
            ExceptionHandler.getInstance().handle(e);
            onCallback.onFailed("result json parse error");
        }
    }
}
