/*
 * Closes the calling page on request. It reports success first and only then calls finish on the
 * page context, and it fails with no message when there is no context.
 */
package com.zalderia.blueprint.capture.driver.impl;

import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.capture.driver.base.AbsDriver;
import com.zalderia.blueprint.capture.driver.base.DriverCallback;

import org.json.JSONObject;

/**
 * 关闭当前页面
 */
public class CloseWindowDriver extends AbsDriver {

    @Override
    public String getSign() {
        return "closeWindow";
    }

    @Override
    public void exec(IPageContext pageContext, JSONObject args, DriverCallback callback) {
        if (pageContext == null) {
            callback.onFailed(null);
            return;
        }
        // The page is answered before it goes away.
        callback.onSuccess();
        pageContext.finish();
    }
}
