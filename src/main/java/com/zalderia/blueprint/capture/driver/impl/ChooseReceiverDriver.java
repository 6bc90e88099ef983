/*
 * Lets the host pick receiving users for the page and turns the chosen BpUser list into a users
 * JSON array. The host picker in Capture needs an Activity, so any other context fails at once.
 * The anonymous Callback keeps an answered flag so the page gets one reply: a success wins over a
 * later completion, and a completion without a success counts as a cancel.
 */
package com.zalderia.blueprint.capture.driver.impl;

import android.app.Activity;

import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.capture.capture.Capture;
import com.zalderia.blueprint.capture.driver.JsonConvertUtil;
import com.zalderia.blueprint.capture.driver.base.AbsDriver;
import com.zalderia.blueprint.capture.driver.base.DriverCallback;
import com.zalderia.blueprint.host.HostNotSupportException;
import com.zalderia.blueprint.host.model.BpUser;
import com.zalderia.blueprint.util.ExceptionHandler;
import com.zalderia.blueprint.util.JsonUtil;
import com.zalderia.blueprint.util.inter.Callback;

import java.util.List;

import org.json.JSONObject;

/**
 * 由宿主选择接收人, 返回 {users: [用户信息]}; 放弃选择时 cancel。
 */
public class ChooseReceiverDriver extends AbsDriver {

    @Override
    public String getSign() {
        return "chooseReceiver";
    }

    @Override
    public void exec(IPageContext pageContext, JSONObject args, final DriverCallback callback) {
        if (pageContext == null || !(pageContext.context() instanceof Activity)) {
            callback.onFailed(null);
            return;
        }
        try {
            Capture.chooseReceiver((Activity) pageContext.context(), args, new Callback<List<BpUser>>() {
                // Set by the first reply. onComplete and onError check it, so neither adds a
                // second reply after a success.
                public boolean answered = false;

                @Override
                public void onSuccess(List<BpUser> users) {
                    answered = true;
                    JSONObject result = new JSONObject();
                    JsonUtil.put(result, "users", JsonConvertUtil.toJsonArray(users));
                    callback.onSuccess(result);
                }

                @Override
                public void onComplete() {
                    if (!answered) {
                        answered = true;
                        callback.onCanceled();
                    }
                }

                @Override
                public void onError(Throwable error) {
                    if (!answered) {
                        answered = true;
                        callback.onFailed(error == null ? null : error.getMessage());
                    }
                }
            });
        } catch (HostNotSupportException e) {
            // Reached when Capture reports that the host cannot choose receivers; the exception is
            // logged before the page is told.
            ExceptionHandler.getInstance().handle(e);
            callback.onFailed("宿主不支持!");
        }
    }
}
