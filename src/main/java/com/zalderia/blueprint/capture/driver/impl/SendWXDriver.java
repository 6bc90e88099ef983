/*
 * Sends a share message built from the page's request through Capture.sendWXMessage and reports
 * whether it went out; the whole call is synchronous, with no activity result or permission step.
 */
package com.zalderia.blueprint.capture.driver.impl;

import android.app.Activity;

import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.capture.capture.Capture;
import com.zalderia.blueprint.capture.driver.base.AbsDriver;
import com.zalderia.blueprint.capture.driver.base.DriverCallback;
import com.zalderia.blueprint.util.ExceptionHandler;
import com.zalderia.blueprint.util.FileUtil;

import org.json.JSONObject;

public class SendWXDriver extends AbsDriver {

    @Override
    public String getSign() {
        return "sendWX";
    }

    @Override
    public void exec(IPageContext iPageContext, JSONObject json, DriverCallback callback) {

        if (iPageContext==null || !(iPageContext.context() instanceof Activity)) {
            callback.onFailed(null);
            return;
        }
        // Both type selectors default to 0 when missing; "target" is passed as the preferred type.
        int preferType = json.optInt("target",0);
        int msgType = json.optInt("msgType",0);
        String title = json.optString("title");
        String description = json.optString("description");
        String thumbPath = json.optString("thumbPath");
        String content = json.optString("content");
        // The thumbnail is converted from an http url to a file url and then to a plain path; the
        // path step is skipped when the conversion gives null.
        thumbPath = FileUtil.httpUrl2FileUrl(thumbPath);
        if(thumbPath!=null){
            thumbPath = FileUtil.uriToPath(thumbPath);
        }

        try {
            boolean success = Capture.sendWXMessage(
                    iPageContext.context(),preferType, msgType, title, description, thumbPath, content);

            // A false return and a thrown exception both fail the call, but only the false return
            // comes with a message.
            if (success) {
                callback.onSuccess();
            } else {
                callback.onFailed("微信分享调用失败");
            }
        }catch (Exception e){
            ExceptionHandler.getInstance().handle(e);
            callback.onFailed(null);
        }
    }

}
