/*
 * Reports the result of Capture.captureWifi, converted through JsonUtil.toJsonObject, to the
 * callback. Only an Activity context is accepted. Any exception from the capture or the conversion
 * is reported with one fixed message.
 */
package com.zalderia.blueprint.capture.driver.impl;

import android.app.Activity;

import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.capture.capture.Capture;
import com.zalderia.blueprint.capture.driver.base.AbsDriver;
import com.zalderia.blueprint.capture.driver.base.DriverCallback;
import com.zalderia.blueprint.util.ExceptionHandler;
import com.zalderia.blueprint.util.JsonUtil;

import org.json.JSONObject;

/**
 * 获取WiFi热点设备集合信息
 */

public class WifiDeviceInfoDriver extends AbsDriver {
    @Override
    public void exec(IPageContext env, JSONObject param, DriverCallback callback) {
        if (env == null || !(env.context() instanceof Activity)) {
            callback.onFailed(null);
            return;
        }
        try {
            JSONObject jsonObject = JsonUtil.toJsonObject(Capture.captureWifi((Activity) env.context()));
            callback.onSuccess(jsonObject);
        } catch (Exception e) {
            // The callback is told of the failure before the exception is passed to the handler.
            callback.onFailed("获取wifi信息失败");
            ExceptionHandler.getInstance().handle(e);
        }
    }

    @Override
    public String getSign() {
        return "wifiDeviceInfo";
    }

}
