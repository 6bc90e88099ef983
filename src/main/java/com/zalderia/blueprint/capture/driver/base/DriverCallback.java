/*
 * Wraps a CallBackFunction so drivers report each outcome as a payload plus a status string:
 * "success", "fail" or "cancel".
 */
package com.zalderia.blueprint.capture.driver.base;

import androidx.annotation.NonNull;

import com.zalderia.blueprint.util.WithoutProguard;
import com.zalderia.blueprint.webview.CallBackFunction;

import org.json.JSONObject;

/**
 * Api回调结构。
 *
 */
@WithoutProguard
public class DriverCallback {

    public final CallBackFunction function;

    public DriverCallback(@NonNull CallBackFunction function) {
        this.function = function;
    }

    public void onSuccess() {
        // With no result, an empty string is sent as the payload instead of null.
        this.function.onCallBack("", "success");
    }

    public void onSuccess(JSONObject object) {
        this.function.onCallBack(object, "success");
    }

    /**
     * Java picks the JSONObject or String overload when the argument has that static type. All
     * three overloads forward their argument the same way.
     */
    public void onSuccess(Object result) {
        this.function.onCallBack(result, "success");
    }

    public void onSuccess(String result) {
        this.function.onCallBack(result, "success");
    }

    public void onFailed(String errMsg) {
        this.function.onCallBack(errMsg, "fail");
    }

    public void onCanceled() {
        this.function.onCallBack(null, "cancel");
    }
}
