/*
 * Signs the user out by removing all stored accounts, clearing the page's user id and resetting
 * the shared network maintainer.
 */
package com.norvaza.kuaixiao.driver;

import com.norvaza.kuaixiao.net.KXServerNetMaintainer;
import com.zalderia.blueprint.BpSDKInstance;
import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.capture.driver.base.AbsDriver;
import com.zalderia.blueprint.capture.driver.base.DriverCallback;

import org.json.JSONObject;

public class LogoutDriver extends AbsDriver {

    @Override
    public void exec(IPageContext pageContext, JSONObject args, DriverCallback callback) {

        try {
            BpSDKInstance.getInstance().removeAllAccount();
            pageContext.setUserUniId("");
            KXServerNetMaintainer.getInstance().logout();
            callback.onSuccess(new JSONObject());
        } catch (Exception e) {
            e.printStackTrace();
            // The caller is told success even when a step throws, so the page proceeds as logged
            // out either way.
            callback.onSuccess(new JSONObject());
        }
    }

    @Override
    public String getSign() {
        return "logout";
    }
}
