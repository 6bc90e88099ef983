/*
 * Sends a query straight to the server and answers with the rows it returns. exec picks the
 * request from the args. A collectionName builds a command query that is answered with a total;
 * otherwise a tableName builds a model query that is answered with a version. Both responses go
 * through answer, which wraps the rows as data plus that one number. A failed or unexpected
 * response reports the response's state description, and toModelId maps a model name of the page's
 * app to its id before the model query.
 */
package com.zalderia.blueprint.framework.driver;

import android.text.TextUtils;

import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.apppackage.model.AppDataModelInfo;
import com.zalderia.blueprint.capture.driver.base.AbsDriver;
import com.zalderia.blueprint.capture.driver.base.DriverCallback;
import com.zalderia.blueprint.datamanager.protocol.model.QueryDataByCommandRequest;
import com.zalderia.blueprint.datamanager.protocol.model.QueryDataByCommandResponse;
import com.zalderia.blueprint.datamanager.protocol.model.QueryDataRequest;
import com.zalderia.blueprint.datamanager.protocol.model.QueryDataResponse;
import com.zalderia.blueprint.net.message.core.MessageSendHelper;
import com.zalderia.blueprint.net.message.core.protocol.NetResponse;
import com.zalderia.blueprint.util.ExceptionHandler;
import com.zalderia.blueprint.util.JsonUtil;
import com.zalderia.blueprint.util.inter.Consumer;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查询服务器上的数据(不经过本地数据库)
 * <p>
 * args 与 data 的 SELECT 相同:
 * 集合 {collectionName, columns, calcColumns, groupColumns, sortColumns, whereClause 或 command, offset, limit, limitId}
 * 查询 3104, 返回 {data: [行], total};
 * 模型 {tableName (模型名或模型Id), whereClause, limitId} 查询 3101, 返回 {data: [行], version}。
 */
public class RemoteDataDriver extends AbsDriver {
    @Override
    public String getSign() {
        return "remoteData";
    }

    @Override
    public void exec(IPageContext con, JSONObject params, final DriverCallback onCallback) {
        if (!hasUserIdAndAppId(con)) {
            onCallback.onFailed("未登录或没有应用信息!");
            return;
        }
        String userId = con.getUserUniId();
        String serverId = con.getAppIdObj().getServerID();

        // whereClause serves both paths. The model query sends it as a JSON object, and the
        // collection query sends its JSON text when no command string is given.
        JSONObject whereClause = params.optJSONObject("whereClause");
        String command = params.optString("command");
        // A command string takes precedence over whereClause. For example, an empty command with
        // whereClause {"a":1} sends the text {"a":1} as the command.
        if (TextUtils.isEmpty(command) && whereClause != null) {
            command = whereClause.toString();
        }
        String collectionName = params.optString("collectionName");
        try {
            if (!TextUtils.isEmpty(collectionName)) {
                QueryDataByCommandRequest request = new QueryDataByCommandRequest();
                request.setAccountId(userId);
                request.setServerId(serverId);
                request.setCollectionName(collectionName);
                request.setColumns(params.optJSONArray("columns"));
                request.setCalcColumns(params.optJSONArray("calcColumns"));
                request.setGroupColumns(params.optJSONArray("groupColumns"));
                request.setSortColumns(params.optJSONArray("sortColumns"));
                request.setCommand(command);
                // A missing offset or limit is sent as 0.
                request.setOffset(params.optInt("offset", 0));
                request.setLimit(params.optInt("limit", 0));
                // limitId is sent only when the args contain it; otherwise it is null.
                request.setLimitId(JsonUtil.getString(params, "limitId", null));
                // Sending returns at once and the answer arrives later through the consumer. The
                // return below therefore only ends exec, and exceptions thrown inside the consumer
                // are not caught by this try.
                MessageSendHelper.sendRequest(request, QueryDataByCommandResponse.class, new Consumer<NetResponse>() {
                    @Override
                    public void accept(NetResponse res) {
                        // The instanceof check keeps a successful response of another class from
                        // being cast.
                        if (res.isSuccess() && res instanceof QueryDataByCommandResponse) {
                            QueryDataByCommandResponse response = (QueryDataByCommandResponse) res;
                            answer(onCallback, response.getResult(), "total", response.getTotal());
                        } else {
                            onCallback.onFailed(res.getStateDesc());
                        }
                    }
                });
                return;
            }

            // Reached only without a collectionName. A model query needs tableName, which may be a
            // model name or a model id.
            String tableName = params.optString("tableName");
            if (TextUtils.isEmpty(tableName)) {
                onCallback.onFailed("参数为空!");
                return;
            }
            QueryDataRequest request = new QueryDataRequest();
            request.setAccountId(userId);
            request.setServerId(serverId);
            request.setAppId(con.getAppId());
            request.setDomain(con.getDomain());
            request.setModelId(toModelId(con, tableName));
            // Null when the args have no whereClause object.
            request.setConditions(whereClause);
            request.setLimitId(JsonUtil.getString(params, "limitId", null));
            MessageSendHelper.sendRequest(request, QueryDataResponse.class, new Consumer<NetResponse>() {
                @Override
                public void accept(NetResponse res) {
                    if (res.isSuccess() && res instanceof QueryDataResponse) {
                        QueryDataResponse response = (QueryDataResponse) res;
                        answer(onCallback, response.getResult(), "version", response.getVersion());
                    } else {
                        onCallback.onFailed(res.getStateDesc());
                    }
                }
            });
        } catch (Exception e) {
            ExceptionHandler.getInstance().handle(e);
            onCallback.onFailed(e.getMessage());
        }
    }

    /**
     * Example: two rows and a total of 5 give {"data":[row1,row2],"total":5}. Null rows give an
     * empty data array, and because value is an int, the total or version is answered as a number.
     */
    public static void answer(DriverCallback onCallback, List<Map<String, Object>> rows, String key, int value) {
        try {
            JSONObject result = new JSONObject();
            result.put("data", rows == null ? new JSONArray() : JsonUtil.toJSONArray(rows));
            result.put(key, value);
            onCallback.onSuccess(result);
        } catch (JSONException e) {
            ExceptionHandler.getInstance().handle(e);
            onCallback.onFailed("操作失败!");
        }
    }

    /**
     * The model id of a model name of the page's app; a name no model has is taken as the id.
     */
    public static String toModelId(IPageContext con, String tableName) {
        // Only the model name is compared, unlike AutoDataDriver, which also compares ids. A model
        // named "orders" with id "m01" gives "m01", while "m01" itself matches no name and is
        // returned unchanged, so ids pass through.
        if (con.getAppResManager() != null && con.getAppResManager().getDataModelInfo() != null
                && con.getAppResManager().getDataModelInfo().getModels() != null) {
            for (AppDataModelInfo.ModelInfo model : con.getAppResManager().getDataModelInfo().getModels()) {
                if (TextUtils.equals(model.getModelName(), tableName)) {
                    return model.getModelId();
                }
            }
        }
        return tableName;
    }
}
