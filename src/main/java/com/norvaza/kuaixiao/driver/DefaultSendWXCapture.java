package com.norvaza.kuaixiao.driver;

import android.content.Context;

import blueprint.capturewx.WXSender;

import com.zalderia.blueprint.capture.capture.ISendWXCapture;

/**
 * Bridges the capture interface to WXSender; init runs on every call so a send never reaches an
 * uninitialised sender.
 */
public class DefaultSendWXCapture implements ISendWXCapture{
    @Override
    public boolean sendWX(Context context, int sdkAppId, int sdkAppSecret, String appKey, String qquin, String code, String orderId) {
        WXSender.init(context);

        return WXSender.send(sdkAppId,sdkAppSecret,appKey,qquin,code,orderId);
    }
}
