/*
 * Starts a host share flow and delivers its result later through onActivityResult. exec keeps the
 * callback in a field before handing param to Capture.shareMessage. onActivityResult answers only
 * for request code 11021. It turns the returned "data" extra into success, cancel or failure, then
 * clears the field so each stored callback is completed at most once.
 */
package com.zalderia.blueprint.capture.driver.impl;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.capture.capture.Capture;
import com.zalderia.blueprint.capture.driver.base.AbsDriver;
import com.zalderia.blueprint.capture.driver.base.DriverCallback;
import com.zalderia.blueprint.util.ExceptionHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareMessageDriver extends AbsDriver {
    /**
     * Non-null only while a share is pending. A second exec before the result arrives replaces the
     * earlier callback.
     */
    public DriverCallback callback;

    @Override
    public void exec(IPageContext env, JSONObject param, DriverCallback callback) {
        if (env == null || !(env.context() instanceof Activity)) {
            callback.onFailed(null);
            return;
        }
        try {
            // getJSONObject throws when "contentObject" is absent, so that case goes to the catch
            // below and is reported as a host failure. serverId is added to the nested object
            // inside param, so it travels with param to shareMessage.
            JSONObject jsonObject = param.getJSONObject("contentObject");
            if (jsonObject != null)
                jsonObject.put("serverId", env.getAppIdObj().getServerID());
            this.callback = callback;
            Capture.shareMessage(env.context(), param);
        } catch (Exception e) {
            ExceptionHandler.getInstance().handle(e);
            callback.onFailed("宿主不支持!");
            this.callback = null;
        }
    }

    @Override
    public boolean onActivityResult(IPageContext env, int requestCode, int resultCode,
                                    Intent data) {
        if (requestCode == 11021) {
            // With no pending callback the result is still reported as handled.
            if (callback == null) {
                return true;
            }
            String result = null;
            if (data != null)
                result = data.getStringExtra("data");

            // A null intent, a missing extra and an empty string all count as a cancellation;
            // resultCode is never consulted.
            if (TextUtils.isEmpty(result)) {
                callback.onCanceled();
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    callback.onSuccess(jsonObject);
                } catch (JSONException jsonException) {
                    ExceptionHandler.getInstance().handle(jsonException);
                    callback.onFailed("json解析失败！");
                }
            }
            callback = null;
            return true;
        }
        return false;
    }

    @Override
    public String getSign() {
        return "shareMessage";
    }
}
