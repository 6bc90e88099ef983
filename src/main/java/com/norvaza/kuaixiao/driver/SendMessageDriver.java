/*
 * Forwards a JSON message from a page to the server over the session channel and returns the
 * server's reply to the page. The operation code is read from the message itself, the whole
 * message is sent as the body, and transport errors come back as a NetResponse rather than as a
 * failure.
 */
package com.norvaza.kuaixiao.driver;

import com.norvaza.kuaixiao.net.KXServerNetMaintainer;
import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.capture.driver.base.AbsDriver;
import com.zalderia.blueprint.capture.driver.base.DriverCallback;
import com.zalderia.blueprint.net.message.core.channelv2.IChannel;
import com.zalderia.blueprint.net.message.core.channelv2.IProtocolListener;
import com.zalderia.blueprint.net.message.core.protocol.GdpPackage;
import com.zalderia.blueprint.net.message.core.protocol.NetResponse;
import com.zalderia.blueprint.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SendMessageDriver extends AbsDriver {

    @Override
    public void exec(IPageContext pageContext,
                     JSONObject args,
                     final DriverCallback callback) {
        JSONObject message = args.optJSONObject("message");
        int optCode = message.optInt("OperateCode");
        // optInt gives 0 when the key is absent, so 0 means "try the lowercase key". For
        // {"operateCode":1204} the first read gives 0 and the second 1204. A real code of 0 can't
        // be told apart from a missing one.
        if (optCode == 0) {
            optCode = message.optInt("operateCode");
        }
        KXServerNetMaintainer.getInstance().sendJsonMessage(optCode, message.toString(), new IProtocolListener() {
            @Override
            public void onError(GdpPackage sent, int code, String msg) {
                // The error code and message are wrapped and sent through onSuccess, so the page
                // must inspect the result to notice the failure.
                NetResponse response = new NetResponse(code, msg);
                callback.onSuccess(JsonUtil.beanToJsonObject(response));
            }

            @Override
            public void onProcess(GdpPackage sent, double process) {

            }

            @Override
            public void onResponse(GdpPackage sent, GdpPackage responsePackage) {
                String responseString = responsePackage.getBodyText();
                try {
                    // A body that is not a JSON object ends in onFailed instead.
                    callback.onSuccess(new JSONObject(responseString));
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onFailed("服务端返回异常！");
                }
            }
        }, IChannel.Type.ChannelSession);
    }

    @Override
    public String getSign() {
        return "sendMessage";
    }
}
