/*
 * Reads one value from the global data store by the "key" argument and returns it to the page as a
 * string. An empty or missing key fails at once. Otherwise the lookup runs inside an RxJava Single
 * subscribed on the io scheduler, and its success or error action calls the driver callback.
 */
package com.zalderia.blueprint.capture.driver.impl;

import android.text.TextUtils;

import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.capture.driver.base.AbsDriver;
import com.zalderia.blueprint.capture.driver.base.DriverCallback;
import com.zalderia.blueprint.storage.DBController;
import com.zalderia.blueprint.util.JsonUtil;
import com.zalderia.blueprint.util.LogUtil;

import org.json.JSONObject;

import rx.Single;
import rx.SingleSubscriber;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class GetGlobalDataDriver extends AbsDriver {

    @Override
    public String getSign() {
        return "getGlobalData";
    }

    @Override
    public void exec(IPageContext pageContext, JSONObject args, final DriverCallback callback) {
        final String key = JsonUtil.getString(args, "key", null);
        LogUtil.info("BLUEPRINT_JS", "getGlobalData key=" + key);
        if (TextUtils.isEmpty(key)) {
            callback.onFailed("key为空！");
            return;
        }
        Single.create(new Single.OnSubscribe<String>() {
            @Override
            public void call(SingleSubscriber<? super String> singleSubscriber) {
                // null is passed as the default, so a key with no stored value is reported through
                // onSuccess with that default rather than through onFailed.
                String result = DBController.getInstance().getGlobalDataStore().getString(key, null);
                singleSubscriber.onSuccess(result);
            }
        }).subscribeOn(Schedulers.io()).subscribe(new Action1<String>() {
            @Override
            public void call(String s) {
                LogUtil.info("BLUEPRINT_JS", "getGlobalData value=" + s);
                callback.onSuccess(s);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                callback.onFailed("数据库异常！");
            }
        });
    }

}
