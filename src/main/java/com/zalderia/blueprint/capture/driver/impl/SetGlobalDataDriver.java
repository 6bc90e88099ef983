/*
 * Writes or deletes one string in the global data store and reports the outcome through the
 * callback. exec checks the key synchronously, then makes the store change on the RxJava io
 * scheduler, so the callback fires on an io thread rather than on the caller's thread. A null
 * value removes the key instead of storing it.
 */
package com.zalderia.blueprint.capture.driver.impl;

import android.text.TextUtils;

import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.capture.driver.base.AbsDriver;
import com.zalderia.blueprint.capture.driver.base.DriverCallback;
import com.zalderia.blueprint.storage.DBController;
import com.zalderia.blueprint.util.JsonUtil;

import org.json.JSONObject;

import rx.Single;
import rx.SingleSubscriber;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * 存储数据到全局空间
 */
public class SetGlobalDataDriver extends AbsDriver {
    @Override
    public void exec(final IPageContext env, JSONObject param, final DriverCallback callback) {
        final String key = JsonUtil.getString(param, "key", null);
        final String value = JsonUtil.getString(param, "value", null);
        // An empty or missing key fails at once without touching the store. An empty-string value
        // is still written, because only null leads to removal.
        if (TextUtils.isEmpty(key)) {
            callback.onFailed("key为空！");
            return;
        }
        Single.create(new Single.OnSubscribe<String>() {
            @Override
            public void call(SingleSubscriber<? super String> singleSubscriber) {
                if (value == null) {
                    DBController.getInstance().getGlobalDataStore().remove(key);
                } else {
                    DBController.getInstance().getGlobalDataStore().putString(key, value);
                }
                // The emitted empty string is only a completion signal; the success action ignores
                // it and reports an empty JSON object.
                singleSubscriber.onSuccess("");
            }
        }).subscribeOn(Schedulers.io()).subscribe(new Action1<String>() {
            @Override
            public void call(String s) {
                callback.onSuccess(new JSONObject());
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // Any exception thrown by remove or putString ends up in this action, so every
                // store failure gets the same message.
                callback.onFailed("数据库异常！");
            }
        });
    }

    @Override
    public String getSign() {
        return "setGlobalData";
    }
}
