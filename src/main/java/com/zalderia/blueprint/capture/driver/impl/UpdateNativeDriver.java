/*
 * Checks the server for a newer package of the current app, downloads it through
 * AppUtil.downloadApp, and maps the resulting status to a reply. The download runs as the producer
 * of ThreadUtil.execute, and the consumer builds the answer. The user and app ids are read from
 * the page context first.
 */
package com.zalderia.blueprint.capture.driver.impl;

import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.appmanager.AppUtil;
import com.zalderia.blueprint.capture.driver.base.AbsDriver;
import com.zalderia.blueprint.capture.driver.base.DriverCallback;
import com.zalderia.blueprint.framework.R;
import com.zalderia.blueprint.util.ExceptionHandler;
import com.zalderia.blueprint.util.JsonUtil;
import com.zalderia.blueprint.util.ThreadUtil;
import com.zalderia.blueprint.util.inter.Consumer;
import com.zalderia.blueprint.util.inter.Producer;

import org.json.JSONObject;

/**
 * 从服务器更新本应用的应用包: 服务器上有更新的版本时下载并校验它, 下次打开应用时使用新版本。
 * <p>
 * 返回 {updated: 是否下载了新版本, version: 本地最新版本}
 */
public class UpdateNativeDriver extends AbsDriver {

    @Override
    public String getSign() {
        return "updateNative";
    }

    @Override
    public void exec(final IPageContext pageContext, JSONObject args, final DriverCallback callback) {
        if (!hasUserIdAndAppId(pageContext)) {
            callback.onFailed("未登录或没有应用信息!");
            return;
        }
        final String userId = pageContext.getUserUniId();
        final String appIdWithDomainServer = pageContext.getAppIdObj().getAppIdWithDomainServer();
        ThreadUtil.execute(new Producer<Integer>() {
            @Override
            public Integer produce() {
                try {
                    return AppUtil.downloadApp(userId, appIdWithDomainServer, false);
                } catch (Exception e) {
                    ExceptionHandler.getInstance().handle(e);
                    // Any exception is logged and treated like a network failure, so the page gets
                    // the download-failed message.
                    return AppUtil.STATUS_NET_ERROR;
                }
            }
        }, new Consumer<Integer>() {
            @Override
            public void accept(Integer status) {
                // Signature and network failures become messages. Every other status counts as
                // success, with updated true only for STATUS_DOWNLOADED.
                if (status == AppUtil.STATUS_SIGN_ERROR) {
                    // The messages come from the page context's resources and are read when the
                    // reply is built.
                    callback.onFailed(pageContext.context().getString(R.string.bp_app_check_sign_fail));
                } else if (status == AppUtil.STATUS_NET_ERROR) {
                    callback.onFailed(pageContext.context().getString(R.string.bp_app_download_fail));
                } else {
                    JSONObject result = new JSONObject();
                    JsonUtil.put(result, "updated", status == AppUtil.STATUS_DOWNLOADED);
                    // Read after the download, so it reports the new version when one was just
                    // fetched.
                    JsonUtil.put(result, "version", AppUtil.getLocalVersion(userId, appIdWithDomainServer));
                    callback.onSuccess(result);
                }
            }
        });
    }
}
