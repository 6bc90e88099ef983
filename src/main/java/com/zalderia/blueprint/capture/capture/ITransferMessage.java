/*
 * Hook supplied by the host that receives a JSON message together with the activity; it returns
 * nothing.
 */
package com.zalderia.blueprint.capture.capture;

import android.app.Activity;

import com.zalderia.blueprint.util.WithoutProguard;

import org.json.JSONObject;

/**
 * 传递消息给宿主处理, 不等待结果
 */
@WithoutProguard
public interface ITransferMessage {

    void transferMessage(Activity activity, JSONObject message);
}
