/*
 * Starts a WeChat OAuth login for a page. The result is handed later to the callback that
 * AbsWXEntryActivity keeps in a static field.
 */
package com.norvaza.kuaixiao.driver;

import com.norvaza.kuaixiao.wxapi.AbsWXEntryActivity;
import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.capture.driver.base.AbsDriver;
import com.zalderia.blueprint.capture.driver.base.DriverCallback;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

public class KXWXOauthCodeDriver extends AbsDriver {
    public IWXAPI wxApi;

    @Override
    public void exec(IPageContext pageContext, JSONObject args, DriverCallback callback) {
        // The API object is built and registered with the key from AbsWXEntryActivity only on the
        // first run; later runs reuse it.
        if (wxApi == null) {
            String appId = AbsWXEntryActivity.getKey(pageContext.context());
            wxApi = WXAPIFactory.createWXAPI(pageContext.context(), appId, false);
            wxApi.registerApp(appId);
        }


        AbsWXEntryActivity.callback = callback;
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wechat_sdk_demo_test";
        // If the request never reaches WeChat, the static callback is cleared so no later result
        // can reach it, and the caller fails at once.
        if (!wxApi.sendReq(req)) {
            AbsWXEntryActivity.callback = null;
            callback.onFailed("微信授权调用失败");
        }
    }

    @Override
    public String getSign() {
        return "wxOauthCode";
    }
}
