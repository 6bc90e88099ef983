/*
 * Opens a native image preview for a page's list of image urls and reports back when the preview
 * screen returns. exec checks the request, maps the requested start image to an index, converts
 * every url to its local file form and hands them to Capture.previewImages. onActivityResult later
 * answers the same stored callback. The deletion flag from the request is kept in a field between
 * the two calls, because it decides whether the result carries the urls left after deleting.
 */
package com.zalderia.blueprint.capture.driver.impl;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.capture.capture.Capture;
import com.zalderia.blueprint.capture.driver.base.AbsDriver;
import com.zalderia.blueprint.capture.driver.base.DriverCallback;
import com.zalderia.blueprint.framework.R;
import com.zalderia.blueprint.host.HostNotSupportException;
import com.zalderia.blueprint.util.ExceptionHandler;
import com.zalderia.blueprint.util.FileUtil;
import com.zalderia.blueprint.util.JsonUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 图片预览能力
 */

public class PreviewImageDriver extends AbsDriver {

    /**
     * Held from exec until the preview returns, so onActivityResult can answer the page; each new
     * exec replaces it.
     */
    public DriverCallback callback = null;
    
    /**
     * Copied from "enableDeletion" on each exec; onActivityResult adds "remains" only when it is
     * true.
     */
    public boolean deletionEnabled = false;  

    @Override
    public String getSign() {
        return "previewImage";
    }

    @Override
    public void exec(IPageContext iPageContext, JSONObject json,
            final DriverCallback callback) {
        // The preview needs an Activity to start from; any other context fails at once with no
        // message.
        if (iPageContext == null
                || !(iPageContext.context() instanceof Activity)) {
            callback.onFailed(null);
            return;
        }
        this.callback = callback;
        String currentUrl = json.optString("current", null);
        JSONArray array = json.optJSONArray("urls");
        deletionEnabled = json.optBoolean("enableDeletion", false);
        if (array == null || array.length() == 0) {
            String err = iPageContext.context().getString(
                    R.string.bp_preview_pic_not_empty);
            callback.onFailed(err);
            return;
        }
        int current = -1;
        String[] urls = new String[array.length()];

        // The start index is looked up against the raw urls, before file conversion, and the first
        // match wins: urls [a, b, a] with current a give index 0.
        if (currentUrl != null) {
            for (int i = 0; i < array.length(); i++) {
                String url = array.optString(i);
                if (current < 0 && TextUtils.equals(currentUrl, url)) {
                    current = i;
                }
                url = FileUtil.httpUrl2FileUrl(url);
                urls[i] = url;
            }

            // A current url that is absent from the list is a request error, not a fallback to the
            // first image.
            if (current < 0) {
                String err = iPageContext.context().getString(
                        R.string.bp_preview_pic_not_in_array);
                callback.onFailed(err);
                return;
            }
        } else {
            // Without "current" the preview opens at the first image.
            for (int i = 0; i < array.length(); i++) {
                urls[i] = FileUtil.httpUrl2FileUrl(array.optString(i));
            }
            currentUrl = urls[0];
            current = 0;
        }

        try {
            Capture.previewImages((Activity) iPageContext.context(),
                    getVisualName(), urls, current, deletionEnabled);
        } catch (HostNotSupportException e) {
            // The host error is reported with its message and the stored callback is cleared.
            ExceptionHandler.getInstance().handle(e);
            this.callback.onFailed(e.getMessage());
            this.callback = null;
        } 
    }

    @Override
    public boolean onActivityResult(IPageContext pageContext, int requestCode,
            int resultCode, Intent data) {
        boolean ret = false;

        // Only request code 11016 is handled here; the method returns true for that code whatever
        // the outcome, and false for any other.
        if (requestCode == 11016) {
            try {
                if (resultCode == Activity.RESULT_OK) {
                    // On success the screen returns the urls still shown in the "res" extra;
                    // without deletion they are not passed on, and the page gets an empty object.
                    ArrayList<String> remainUrls = data
                            .getStringArrayListExtra("res");
                    if (this.callback != null) {
                        JSONObject resultJson = new JSONObject();
                        if (deletionEnabled) {
                            // the screen shows file urls; the page gets its own (http) form back
                            resultJson.put("remains", JsonUtil.arrayToJsonArray(FileUtil.fileUrls2HttpUrls(remainUrls.toArray(new String[0]))));

                        }
                        this.callback.onSuccess(resultJson);
                    }

                } else if (resultCode == Activity.RESULT_CANCELED) {
                    this.callback.onSuccess(new JSONObject());
                }
            } catch (Exception e) {
                // Any error while building the result, such as a null "res" list when deletion is
                // on, becomes a failure carrying the exception message.
                this.callback.onFailed(e.getMessage());
            }
            ret = true;
        }

        return ret;
    }

}
