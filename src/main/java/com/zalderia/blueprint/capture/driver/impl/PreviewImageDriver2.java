/*
 * Starts PhotoPreview2Activity with the page's raw request and passes whatever JSON that screen
 * returns straight back to the page. exec serializes the whole request as the "args" extra,
 * together with the page's server id and user id, and keeps the callback for onActivityResult,
 * which recognizes request code 11022. Params and Result are public-field holders with no logic of
 * their own.
 */
package com.zalderia.blueprint.capture.driver.impl;

import android.app.Activity;
import android.content.Intent;

import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.base.NativeFile;
import com.zalderia.blueprint.capture.activity.PhotoPreview2Activity;
import com.zalderia.blueprint.capture.driver.base.AbsDriver;
import com.zalderia.blueprint.capture.driver.base.DriverCallback;
import com.zalderia.blueprint.util.AppID;
import com.zalderia.blueprint.util.JsonUtil;
import com.zalderia.blueprint.util.WithoutProguard;

import java.util.List;

import org.json.JSONObject;

public class PreviewImageDriver2 extends AbsDriver {

    public DriverCallback callback = null;

    @Override
    public String getSign() {
        return "previewImage2";
    }

    @Override
    public void exec(IPageContext iPageContext, JSONObject json, DriverCallback callback) {
        if (iPageContext == null || !(iPageContext.context() instanceof Activity)) {
            callback.onFailed(null);
            return;
        }
        this.callback = callback;
        Intent intent = new Intent();
        intent.setClass(iPageContext.context(), PhotoPreview2Activity.class);

        intent.putExtra("args", JsonUtil.toJsonString(json));
        // Defaults to an empty string so the extra is always present, even when the page has no
        // AppID or the AppID has no server id.
        String serverId = "";
        AppID appID = iPageContext.getAppIdObj();
        if (appID != null && appID.getServerID() != null) {
            serverId = appID.getServerID();
        }
        intent.putExtra("serverId", serverId);
        intent.putExtra("userId", iPageContext.getUserUniId());

        ((Activity) iPageContext.context())
                .startActivityForResult(intent, 11022);
    }

    @Override
    public boolean onActivityResult(IPageContext pageContext, int requestCode, int resultCode, Intent data) {
        boolean ret = false;

        if (requestCode == 11022) {
            try {
                if (resultCode == Activity.RESULT_OK) {

                    // The "result" extra is a JSON string; it is parsed back into a JSONObject and
                    // forwarded unchanged.
                    String result = data.getStringExtra("result");
                    JSONObject json = JsonUtil.fromJson(result, JSONObject.class);
                    if (this.callback != null) {
                        this.callback.onSuccess(json);
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    this.callback.onSuccess(new JSONObject());
                }
            } catch (Exception e) {
                // Any exception while reading or parsing the result turns into a failure carrying
                // the exception message.
                this.callback.onFailed(e.getMessage());
            }
            // Request code 11022 is claimed with true whatever the result code; other codes return
            // false.
            ret = true;
        }

        return ret;
    }

    /**
     * Holds a list of NativeFile images, a start index and a deletion flag as public fields.
     */
    @WithoutProguard
    public static class Params {
        public List<NativeFile> images;

        public int current;

        public boolean enableDeletion;


    }

    @WithoutProguard
    public static class Result {
        public List<String> deleteIds;
    }

}
