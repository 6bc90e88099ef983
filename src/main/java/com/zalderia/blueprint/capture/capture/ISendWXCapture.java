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
    boolean sendWX(Context context, int target, int msgType, String title, String description, String thumbPath, String content);
}
