/*
 * Implements the capture layer's WeChat send hook: each call first initialises WXSender with the
 * given context, then returns whatever WXSender.send reports for the share.
 */
package com.norvaza.kuaixiao.driver;

import android.content.Context;

import blueprint.capturewx.WXSender;

import com.zalderia.blueprint.capture.capture.ISendWXCapture;

public class DefaultSendWXCapture implements ISendWXCapture{
    @Override
    public boolean sendWX(Context context, int target, int msgType, String title, String description, String thumbPath, String content) {
        WXSender.init(context);

        return WXSender.send(target,msgType,title,description,thumbPath,content);
    }
}
