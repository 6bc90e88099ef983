/*
 * Forwards the page's param to the host through Capture.sendTransferMessage and reports an empty
 * success object as soon as that call returns without throwing. Only an Activity context is
 * accepted.
 */
package com.zalderia.blueprint.capture.driver.impl;

import android.app.Activity;

import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.capture.capture.Capture;
import com.zalderia.blueprint.capture.driver.base.AbsDriver;
import com.zalderia.blueprint.capture.driver.base.DriverCallback;
import com.zalderia.blueprint.host.HostNotSupportException;
import com.zalderia.blueprint.util.ExceptionHandler;

import org.json.JSONObject;

/**
 * 传递消息给其他节点处理
 */
public class TransferMessageDriver extends AbsDriver {
    @Override
    public void exec(IPageContext env, JSONObject param, DriverCallback callback) {
        if (env == null || !(env.context() instanceof Activity)) {
            callback.onFailed(null);
            return;
        }
        try {
            Capture.sendTransferMessage((Activity) env.context(), param);
            callback.onSuccess(new JSONObject());
        } catch (HostNotSupportException e) {
            ExceptionHandler.getInstance().handle(e);
            callback.onFailed("宿主不支持!");
        }
    }

    @Override
    public String getSign() {
        return "transferMess";
    }
}
