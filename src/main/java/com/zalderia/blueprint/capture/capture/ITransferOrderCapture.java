package com.zalderia.blueprint.capture.capture;

import android.content.Context;

import com.zalderia.blueprint.util.WithoutProguard;

import org.json.JSONObject;

/**
 * 订单交给宿主处理。结果以 Intent extras "stateCode"(int), "stateDesc", "id", "domain" 返回到 requestCode。
 */
@WithoutProguard
public interface ITransferOrderCapture {

    void transferOrders(Context context, int requestCode, JSONObject body);
}
