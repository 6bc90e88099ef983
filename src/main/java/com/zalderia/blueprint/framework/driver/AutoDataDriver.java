/*
 * Answers a data query from one of two drivers, chosen by isLocal: the local database driver for
 * data that is synced to the device, the remote driver for everything else. Both drivers are
 * created once per instance and receive the caller's callback, so the shape of the answer is
 * whatever the chosen driver returns.
 */
package com.zalderia.blueprint.framework.driver;

import android.text.TextUtils;

import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.apppackage.model.AppDataModelInfo;
import com.zalderia.blueprint.capture.driver.base.AbsDriver;
import com.zalderia.blueprint.capture.driver.base.DriverCallback;
import com.zalderia.blueprint.util.ExceptionHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查询数据, 自动选择数据来源: 下行同步到本机的数据(集合, 或 downSync 的模型)查本地数据库 (同 data 的 SELECT),
 * 其他模型查服务器 (同 remoteData)。
 * <p>
 * args 与 data 的 SELECT 相同 (不需要 operateType)。
 */
public class AutoDataDriver extends AbsDriver {

    public final DatabaseDriver localDriver = new DatabaseDriver();
    public final RemoteDataDriver remoteDriver = new RemoteDataDriver();

    @Override
    public String getSign() {
        return "autoData";
    }

    @Override
    public void exec(IPageContext con, JSONObject params, DriverCallback onCallback) {
        if (!hasUserIdAndAppId(con)) {
            onCallback.onFailed("未登录或没有应用信息!");
            return;
        }
        if (isLocal(con, params)) {
            JSONObject select;
            try {
                // Copying through the JSON text leaves the caller's params untouched, while the
                // copy gets the SELECT operateType that the database driver needs. The remote path
                // receives the original params.
                select = new JSONObject(params.toString());
                select.put("operateType", DatabaseDriver.OperateType.SELECT.name());
            } catch (JSONException e) {
                ExceptionHandler.getInstance().handle(e);
                onCallback.onFailed(e.getMessage());
                return;
            }
            localDriver.exec(con, select, onCallback);
        } else {
            remoteDriver.exec(con, params, onCallback);
        }
    }

    /**
     * Collections always come down with the sync; a model only when it is marked downSync.
     */
    public static boolean isLocal(IPageContext con, JSONObject params) {
        // A non-empty collectionName decides for local before tableName is looked at.
        if (!TextUtils.isEmpty(params.optString("collectionName"))) {
            return true;
        }
        String tableName = params.optString("tableName");
        if (con.getAppResManager() == null || con.getAppResManager().getDataModelInfo() == null
                || con.getAppResManager().getDataModelInfo().getModels() == null) {
            return false;
        }
        // The first model whose name or id equals tableName decides. For example, a model named
        // "orders" that is not downSync sends the query to the server. Missing model info, or no
        // matching model, also sends it to the server.
        for (AppDataModelInfo.ModelInfo model : con.getAppResManager().getDataModelInfo().getModels()) {
            if (TextUtils.equals(model.getModelName(), tableName) || TextUtils.equals(model.getModelId(), tableName)) {
                return model.isDownSync();
            }
        }
        return false;
    }
}
