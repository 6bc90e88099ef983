package com.zalderia.blueprint.capture.capture;

import android.content.Context;

import com.zalderia.blueprint.util.WithoutProguard;

/**
 * 微信分享(由宿主提供)
 */
@WithoutProguard
public interface ISendWXCapture {

    /**
     * @return true 表示已交给微信
     */
    boolean sendWX(Context context, int type, int msgType, String title, String contentText, String url, String filePath);
}
