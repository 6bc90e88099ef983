/*
 * Opens the audio player for "openVoicePlayer" with the URLs in the "urls" array, each converted
 * by FileUtil.httpUrl2FileUrl, and reports success once the player call returns.
 */
package com.zalderia.blueprint.capture.driver.impl;

import android.app.Activity;
import android.text.TextUtils;

import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.capture.capture.Capture;
import com.zalderia.blueprint.capture.driver.base.AbsDriver;
import com.zalderia.blueprint.capture.driver.base.DriverCallback;
import com.zalderia.blueprint.util.ExceptionHandler;
import com.zalderia.blueprint.util.FileUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class OpenAudioDriver extends AbsDriver {

    @Override
    public String getSign() {
        return "openVoicePlayer";
    }

    @Override
    public void exec(IPageContext pageContext, JSONObject args, DriverCallback callback) {
        if (pageContext == null || !(pageContext.context() instanceof Activity)){
            callback.onFailed(null);
            return;
        }
        Activity activity = (Activity) pageContext.context();

        JSONArray tempUrls = args.optJSONArray("urls");
        String[] urls = null;
        if (tempUrls != null){
            // The array keeps the input length and index, so an empty entry leaves a null slot; a
            // missing "urls" passes a null array.
            urls = new String[tempUrls.length()];
            for (int i = 0; i < tempUrls.length(); i++) {
                String tempUrl = tempUrls.optString(i);
                if (!TextUtils.isEmpty(tempUrl)){
                    urls[i] = FileUtil.httpUrl2FileUrl(tempUrl);
                }
            }
        }
        // An exception from the player is returned as its message through onFailed and also passed
        // to the exception handler.
        try {
            Capture.openAudioPlayer(activity, null, urls,false);
            callback.onSuccess();
        }catch (Exception e){
            callback.onFailed(e.getMessage());
            ExceptionHandler.getInstance().handle(e);
        }
    }

}
