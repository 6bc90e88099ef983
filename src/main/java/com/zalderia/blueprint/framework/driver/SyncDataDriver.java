/*
 * Starts a sync of the page user's data on the app's server and answers exactly once. The
 * controller's sync stream is observed on the main thread. The subscriber turns it into a single
 * callback from whichever comes first: the first failed response, an error or completion.
 */
package com.zalderia.blueprint.framework.driver;

import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.capture.driver.base.AbsDriver;
import com.zalderia.blueprint.capture.driver.base.DriverCallback;
import com.zalderia.blueprint.net.message.core.protocol.NetResponse;
import com.zalderia.blueprint.syncmanager.LantuController;
import com.zalderia.blueprint.util.ExceptionHandler;

import org.json.JSONObject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

/**
 * 同步当前用户在本应用服务器上的数据到本地数据库, 同步完成后回答。
 */
public class SyncDataDriver extends AbsDriver {
    @Override
    public String getSign() {
        return "syncData";
    }

    @Override
    public void exec(IPageContext con, JSONObject data, final DriverCallback onCallback) {
        if (!hasUserIdAndAppId(con)) {
            onCallback.onFailed("未登录或没有应用信息!");
            return;
        }
        try {
            LantuController.getInstance(con.getUserUniId(), con.getAppIdObj().getServerID()).sync()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<NetResponse>() {
                        // Guards the single answer. Observing on the main thread serializes the
                        // three methods, so a plain field is enough.
                        public boolean answered = false;

                        @Override
                        public void onCompleted() {
                            if (!answered) {
                                answered = true;
                                onCallback.onSuccess(new JSONObject());
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            if (!answered) {
                                answered = true;
                                onCallback.onFailed("同步失败！");
                            }
                        }

                        @Override
                        public void onNext(NetResponse netResponse) {
                            // Successful responses are ignored. A failed one answers with its
                            // state description, and the completion that follows is then dropped.
                            if (!answered && !netResponse.isSuccess()) {
                                answered = true;
                                onCallback.onFailed(netResponse.getStateDesc());
                            }
                        }
                    });
        } catch (Exception e) {
            // Only failures while getting the controller or subscribing land here; errors in the
            // stream itself go to onError.
            ExceptionHandler.getInstance().handle(e);
            onCallback.onFailed("同步失败！");
        }
    }
}
