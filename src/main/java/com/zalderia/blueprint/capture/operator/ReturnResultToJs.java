/*
 * Subscriber that reports a single outcome to a DriverCallback: it delivers the first onNext or
 * onError and then clears the callback, so later events do nothing.
 */
package com.zalderia.blueprint.capture.operator;

import com.zalderia.blueprint.capture.driver.base.DriverCallback;

import org.json.JSONObject;

import rx.Subscriber;

/**
 * 处理链的终点: 结果以 success 返回页面, 错误以 fail 返回其文字。每个请求只回答一次。
 */
public class ReturnResultToJs extends Subscriber<JSONObject> {

    /**
     * This field is set to null after the first answer, and null turns every later event into a
     * no-op.
     */
    public DriverCallback callback;

    public ReturnResultToJs(DriverCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        if (callback != null) {
            callback.onFailed(e.getMessage());
            callback = null;
        }
    }

    @Override
    public void onNext(JSONObject result) {
        if (callback != null) {
            callback.onSuccess(result);
            callback = null;
        }
    }
}
