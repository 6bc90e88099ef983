package com.zalderia.blueprint.capture.capture;

import android.content.Context;

import com.zalderia.blueprint.util.WithoutProguard;

import org.json.JSONObject;

/**
 * 分享消息(由宿主提供)。结果以 Intent extra "data"(JSON 文本) 返回到 requestCode。
 */
@WithoutProguard
public interface IShareMessageCapture {

    void shareMessage(Context context, JSONObject message, int requestCode);
}
