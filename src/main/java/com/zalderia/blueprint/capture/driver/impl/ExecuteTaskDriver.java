/*
 * Hands a background task description to BackgroundTaskController for the current user and server
 * domain. exec rejects a null context or input and a page without user and app information, then
 * gets the controller by user id and server id. With immediately true it waits for the
 * controller's Callback and reports through it; otherwise it hands the task over without a
 * callback and reports success at once. Any exception during these steps is reported as
 * onFailed(null).
 */
package com.zalderia.blueprint.capture.driver.impl;

import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.background.BackgroundTaskController;
import com.zalderia.blueprint.capture.driver.base.AbsDriver;
import com.zalderia.blueprint.capture.driver.base.DriverCallback;
import com.zalderia.blueprint.util.AppID;
import com.zalderia.blueprint.util.ExceptionHandler;
import com.zalderia.blueprint.util.JsonUtil;
import com.zalderia.blueprint.util.inter.Callback;

import org.json.JSONObject;

public class ExecuteTaskDriver extends AbsDriver {

    @Override
    public String getSign() {
        return "executeTask";
    }

    @Override
    public void exec(final IPageContext context, JSONObject input, final DriverCallback callback) {
        if (context == null || input == null) {
            callback.onFailed("参数为空");
            return;
        }

        if (!hasUserIdAndAppId(context)) {
            callback.onFailed("未登录或没有应用信息!");
            return;
        }

        // Defaults to false, so a missing key means the task is handed over without waiting for
        // it.
        boolean isImmediately = input.optBoolean("immediately", false);
        try {
            AppID appIdObj = context.getAppIdObj();
            String appIdWithDomainServer = appIdObj.getAppIdWithDomainServer();
            String domainId = appIdObj.getServerID();
            BackgroundTaskController controller = BackgroundTaskController.getInstance(context.getUserUniId(), domainId);
            if (isImmediately) {
                controller.executeTask(input, appIdWithDomainServer, new Callback() {
                    @Override
                    public void onSuccess(Object o) {
                        // The controller's result object is turned into JSON before it reaches the
                        // page.
                        JSONObject jsonObject = JsonUtil.toJSONObject(o);
                        callback.onSuccess(jsonObject);
                    }

                    @Override
                    public void onError(Throwable e) {
                        callback.onFailed(null);
                    }

                    @Override
                    public void onComplete() {
                        callback.onFailed(null);
                    }
                });
            } else {
                // With a null callback, the success below only means the task was handed over, not
                // that it finished.
                controller.executeTask(input, appIdWithDomainServer, null);
                callback.onSuccess();
            }
        } catch (Exception e) {
            ExceptionHandler.getInstance().handle(e);
            callback.onFailed(null);
        }
    }
}
