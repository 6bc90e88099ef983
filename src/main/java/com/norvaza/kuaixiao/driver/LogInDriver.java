/*
 * Takes login parameters from a page, stores them on the shared KXServerNetMaintainer and starts
 * authentication.
 */
package com.norvaza.kuaixiao.driver;

import com.norvaza.kuaixiao.net.KXServerNetMaintainer;
import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.capture.driver.base.AbsDriver;
import com.zalderia.blueprint.capture.driver.base.DriverCallback;
import com.zalderia.blueprint.net.message.model.LoginParams;
import com.zalderia.blueprint.util.JsonUtil;

import org.json.JSONObject;

public class LogInDriver extends AbsDriver {

    @Override
    public void exec(IPageContext pageContext, JSONObject args, DriverCallback callback) {

        try {
            LoginParams loginParams=JsonUtil.jsonObjectToBean(args,LoginParams.class);
            KXServerNetMaintainer.getInstance().setLoginParams(loginParams);
            KXServerNetMaintainer.getInstance().startOauth();
            // Success is reported as soon as authentication has started, not when it finishes; the
            // real outcome arrives later through onOauthSuccess or onOauthFailed on the
            // maintainer. A parse or start error goes to the catch block.
            callback.onSuccess(new JSONObject());
        } catch (Exception e) {
            e.printStackTrace();
            callback.onFailed("登录失败");
        }
    }

    @Override
    public String getSign() {
        return "login";
    }
}
