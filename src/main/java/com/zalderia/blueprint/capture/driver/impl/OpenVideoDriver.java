/*
 * Plays a local video for "openVideo", handing it to the host's "playVideo" JS handler when one is
 * registered and to Capture.playVideo otherwise.
 */
package com.zalderia.blueprint.capture.driver.impl;

import android.app.Activity;
import android.net.Uri;

import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.capture.capture.Capture;
import com.zalderia.blueprint.capture.driver.base.AbsDriver;
import com.zalderia.blueprint.capture.driver.base.DriverCallback;
import com.zalderia.blueprint.host.Hoster;
import com.zalderia.blueprint.util.ExceptionHandler;
import com.zalderia.blueprint.util.FileUtil;
import com.zalderia.blueprint.util.JsonUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 打开视频
 */
public class OpenVideoDriver extends AbsDriver{

    @Override
    public String getSign() {
        return "openVideo";
    }

    @Override
    public void exec(final IPageContext pageContext, JSONObject args, final DriverCallback callback) {
        if (pageContext == null || !(pageContext.context() instanceof Activity)){
            callback.onFailed(null);
            return;
        }
        Activity activity = (Activity) pageContext.context();
        String url = args.optString("url");
        final Uri uri;
        if (url.startsWith("file://")) {
            uri = Uri.parse(url);
        } else if (url.startsWith("http://localhost/_app_file_")) {
            uri = Uri.parse(FileUtil.httpUrl2FileUrl(url));
        } else {
            uri = Uri.fromFile(new File(url));
        }
        try {
            if (Hoster.getJsApi() != null && Hoster.getJsApi().getHandleNames() != null && Hoster.getJsApi().getHandleNames().contains("playVideo")) {
                Map<String, Object> param = new HashMap<>();
                // The host handler gets the Uri string as localId and innerPlayer set to true,
                // with no callback of its own.
                param.put("localId", uri.toString());
                param.put("innerPlayer", true);
                Hoster.getJsApi().handle(pageContext, pageContext.getUserUniId(), "playVideo", JsonUtil.mapToJson(param), null);
            }else {
                Capture.playVideo(activity, uri);
            }
            // Success is reported once either hand-off returns without throwing.
            callback.onSuccess();
        } catch (Exception e) {
            ExceptionHandler.getInstance().handle(e);
            callback.onFailed(e.getMessage());
        }
    }

}
