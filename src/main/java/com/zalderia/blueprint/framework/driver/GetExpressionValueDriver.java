/*
 * Evaluates one expression string from the page through ExpressionFactory in the current page
 * context and passes the raw result, whatever its type, to onSuccess.
 */
package com.zalderia.blueprint.framework.driver;

import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.capture.driver.base.AbsDriver;
import com.zalderia.blueprint.capture.driver.base.DriverCallback;
import com.zalderia.blueprint.framework.core.ExpressionFactory;
import com.zalderia.blueprint.util.ExceptionHandler;
import com.zalderia.blueprint.util.LogUtil;

import org.json.JSONObject;

public class GetExpressionValueDriver extends AbsDriver {
    @Override
    public String getSign() {
        return "getExpressionValue";
    }

    @Override
    public void exec(IPageContext con, JSONObject data, DriverCallback onCallback) {
        LogUtil.debug("BLUEPRINT", GetExpressionValueDriver.class.getSimpleName() + " : " + data);
        if (con == null) {
            onCallback.onFailed("没有页面信息!");
            return;
        }

        try {
            // A missing "expression" becomes an empty string. A null data makes this line throw,
            // and the catch reports that as a generic failure.
            String expression = data.optString("expression");
            onCallback.onSuccess(ExpressionFactory.getInstance().evaluate(con, expression));
        } catch (Exception e) {
            ExceptionHandler.getInstance().handle(e);
            onCallback.onFailed("获取失败");
        }

    }
}
