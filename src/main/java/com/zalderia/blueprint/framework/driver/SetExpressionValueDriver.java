/*
 * Stores a value for a variable expression in ExpressionFactory under the page's user-and-app
 * scope. Later reads of that variable on any page of the same user and app return it. Only text
 * that ExpressionFactory parses into a VExpression is accepted.
 */
package com.zalderia.blueprint.framework.driver;

import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.capture.driver.base.AbsDriver;
import com.zalderia.blueprint.capture.driver.base.DriverCallback;
import com.zalderia.blueprint.framework.contract.IExpression;
import com.zalderia.blueprint.framework.core.ExpressionFactory;
import com.zalderia.blueprint.framework.expression.VExpression;
import com.zalderia.blueprint.util.ExceptionHandler;
import com.zalderia.blueprint.util.LogUtil;

import org.json.JSONObject;

/**
 * 设置变量表达式 [v$name] 的值, 之后 getExpressionValue 和参数中的 [v$name] 取到该值。
 * <p>
 * args: {expression: "[v$name]", value: 值, 没有 value 时删除}
 */
public class SetExpressionValueDriver extends AbsDriver {
    @Override
    public String getSign() {
        return "setExpressionValue";
    }

    @Override
    public void exec(IPageContext con, JSONObject data, DriverCallback onCallback) {
        LogUtil.debug("BLUEPRINT", SetExpressionValueDriver.class.getSimpleName() + " : " + data);
        if (con == null) {
            onCallback.onFailed("没有页面信息!");
            return;
        }

        try {
            IExpression expression = ExpressionFactory.getInstance().createExpression(data.optString("expression"));
            // Plain text, unknown types, the other expression types and a missing expression all
            // fail here.
            if (!(expression instanceof VExpression)) {
                onCallback.onFailed("表达式不可设置!");
                return;
            }
            // isNull is true both for a missing value and for JSON null. Either case removes the
            // variable instead of storing JSONObject.NULL.
            Object value = data.isNull("value") ? null : data.opt("value");
            ExpressionFactory.getInstance().setValue(con, ((VExpression) expression).name, value);
            onCallback.onSuccess();
        } catch (Exception e) {
            ExceptionHandler.getInstance().handle(e);
            onCallback.onFailed("设置失败");
        }
    }
}
