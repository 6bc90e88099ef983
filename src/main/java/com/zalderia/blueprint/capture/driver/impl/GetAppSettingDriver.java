/*
 * Reads the current app's settings from the signed-in user's database and returns them to the page
 * as an appSetting array. The user id and app id are read from the page context before the work
 * goes to ThreadUtil.execute as a producer/consumer pair. The producer does the lookup and builds
 * the JSON, and the consumer turns its result into the reply.
 */
package com.zalderia.blueprint.capture.driver.impl;

import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.appmanager.db.AppInfoDB;
import com.zalderia.blueprint.capture.driver.base.AbsDriver;
import com.zalderia.blueprint.capture.driver.base.DriverCallback;
import com.zalderia.blueprint.database.AppInfo;
import com.zalderia.blueprint.storage.DBController;
import com.zalderia.blueprint.util.ExceptionHandler;
import com.zalderia.blueprint.util.JsonUtil;
import com.zalderia.blueprint.util.ThreadUtil;
import com.zalderia.blueprint.util.inter.Consumer;
import com.zalderia.blueprint.util.inter.Producer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 当前应用的设置(应用信息同步下来的 appSettings)
 * <p>
 * 返回 {appSetting: [...]}; 没有应用信息时为 []
 */
public class GetAppSettingDriver extends AbsDriver {

    @Override
    public String getSign() {
        return "getAppSetting";
    }

    @Override
    public void exec(final IPageContext pageContext, JSONObject args, final DriverCallback callback) {
        // Both the user id and the app id are needed, one to open the database and the other to
        // find the record.
        if (!hasUserIdAndAppId(pageContext)) {
            callback.onFailed("未登录或没有应用信息!");
            return;
        }
        final String userUniId = pageContext.getUserUniId();
        final String appIdWithDomainServer = pageContext.getAppIdObj().getAppIdWithDomainServer();
        ThreadUtil.execute(new Producer<Object>() {
            @Override
            public Object produce() {
                try {
                    AppInfoDB appInfoDB = new AppInfoDB(DBController.getInstance().getUserDatabase(userUniId));
                    AppInfo appInfo = appInfoDB.getAppInfo(appIdWithDomainServer);
                    // A missing record or missing settings still succeed, with an empty array
                    // rather than a failure.
                    JSONArray settings = appInfo == null || appInfo.getAppSettings() == null
                            ? new JSONArray() : JsonUtil.toJSONArray(appInfo.getAppSettings());
                    JSONObject result = new JSONObject();
                    result.put("appSetting", settings);
                    return result;
                } catch (Exception e) {
                    ExceptionHandler.getInstance().handle(e);
                    return null;
                }
            }
        }, new Consumer<Object>() {
            @Override
            public void accept(Object result) {
                if (result instanceof JSONObject) {
                    callback.onSuccess((JSONObject) result);
                } else {
                    callback.onFailed("数据库异常！");
                }
            }
        });
    }
}
