/*
 * Sends a named event from one page to others by posting a NotifyAppAction, tagged with the user
 * and the app id, on the shared RxBus.
 */
package com.zalderia.blueprint.capture.driver.impl;

import android.text.TextUtils;

import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.capture.driver.base.AbsDriver;
import com.zalderia.blueprint.capture.driver.base.DriverCallback;
import com.zalderia.blueprint.host.model.NotifyAppAction;
import com.zalderia.blueprint.util.AppID;
import com.zalderia.blueprint.util.RxBus;

import org.json.JSONObject;

/**
 * 向同一用户同一应用的所有页面发送事件, 页面以 window.ltn[type](data) 收到。
 * <p>
 * args: {type: 事件名, data: 事件数据(可选)}
 */
public class NotifyEventDriver extends AbsDriver {

    @Override
    public String getSign() {
        return "notifyEvent";
    }

    @Override
    public void exec(IPageContext pageContext, JSONObject args, DriverCallback callback) {
        // The event is addressed by app id, so a page without a valid one cannot send.
        if (pageContext == null || AppID.isInValid(pageContext.getAppIdObj())) {
            callback.onFailed(null);
            return;
        }
        String type = args.optString("type");
        if (TextUtils.isEmpty(type)) {
            callback.onFailed("参数为空！");
            return;
        }
        // data may be any JSON value, or null when it is absent.
        Object data = args.opt("data");
        RxBus.getInstance().post(NotifyAppAction.newInstance(pageContext.getUserUniId(),
                pageContext.getAppIdObj().getAppIdWithDomainServer(), type, data));
        // Success means the event was posted; it does not wait for any page to receive it.
        callback.onSuccess();
    }
}
