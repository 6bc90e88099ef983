/*
 * Asks the host, through Capture, to open a card whose content is the page's whole argument object
 * as JSON text. It reports the host as unsupported when Capture throws HostNotSupportException.
 */
package com.zalderia.blueprint.capture.driver.impl;

import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.capture.capture.Capture;
import com.zalderia.blueprint.capture.driver.base.AbsDriver;
import com.zalderia.blueprint.capture.driver.base.DriverCallback;
import com.zalderia.blueprint.host.HostNotSupportException;
import com.zalderia.blueprint.util.ExceptionHandler;

import org.json.JSONObject;

/**
 * 请宿主打开名片, 名片内容为整个 args(JSON 文本)。
 */
public class OpenCardDriver extends AbsDriver {

    @Override
    public String getSign() {
        return "openCard";
    }

    @Override
    public void exec(IPageContext pageContext, JSONObject args, DriverCallback callback) {
        // Only a context is needed here, not an Activity.
        if (pageContext == null || pageContext.context() == null) {
            callback.onFailed(null);
            return;
        }
        try {
            // Success is reported as soon as openCard returns without throwing.
            Capture.openCard(pageContext.context(), args.toString());
            callback.onSuccess();
        } catch (HostNotSupportException e) {
            ExceptionHandler.getInstance().handle(e);
            callback.onFailed("宿主不支持!");
        }
    }
}
