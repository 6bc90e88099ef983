/*
 * Opens an audio recorder for a page once the record-audio permission is granted, then returns the
 * recorded files' urls and sizes. exec converts any urls passed in to file form and stores them
 * with the callback, because the permission grant may arrive later in onRequestPermissionResult.
 * That method then starts the recording with the same stored state. onActivityResult answers the
 * stored callback once for request code 11014 and then clears it.
 */
package com.zalderia.blueprint.capture.driver.impl;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.capture.capture.Capture;
import com.zalderia.blueprint.capture.driver.base.AbsDriver;
import com.zalderia.blueprint.capture.driver.base.DriverCallback;
import com.zalderia.blueprint.framework.R;
import com.zalderia.blueprint.util.CollectionUtil;
import com.zalderia.blueprint.util.DialogUtil;
import com.zalderia.blueprint.util.ExceptionHandler;
import com.zalderia.blueprint.util.FileUtil;
import com.zalderia.blueprint.util.JsonUtil;
import com.zalderia.blueprint.util.PermissionUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecordAudioDriver extends AbsDriver implements PermissionUtil.PermissionCallback {

    /**
     * File-form copies of the request's "urls", passed to the recorder. The array is null when the
     * request has none, and an entry stays null where the given url was empty.
     */
    public String[] urls;
    public DriverCallback callback;

    @Override
    public String getSign() {
        return "openVoiceRecorder";
    }

    @Override
    public void exec(IPageContext iPageContext, JSONObject json, DriverCallback callback) {
        if(iPageContext==null||!(iPageContext.context() instanceof Activity)){
            callback.onFailed(null);
            return;
        }
        this.callback = callback;
        JSONArray urls = json.optJSONArray("urls");
        // Reset so that urls from an earlier call are not reused when this request has none.
        this.urls = null;
        if (urls != null) {
            this.urls = new String[urls.length()];
            for (int i = 0; i < urls.length(); i++) {
                String url = urls.optString(i);
                if (!TextUtils.isEmpty(url)) {
                    this.urls[i] = FileUtil.httpUrl2FileUrl(url);
                }
            }
        }

        // Registered before the check: when checkPermissions returns false, the flow continues in
        // onRequestPermissionResult with code 12002. The callback is removed here only on the path
        // that proceeds directly.
        setPermissionCallback(iPageContext,this);

        if(!PermissionUtil.checkPermissions(iPageContext,12002,
                Manifest.permission.RECORD_AUDIO)){
            return;
        }
        removePermissionCallback(iPageContext,this);
        startRecording((Activity) iPageContext.context());

    }

    public final void startRecording(Activity activity) {
        try {
            Capture.captureAudio(activity, getVisualName(),urls, true);
        }catch (Exception e){
            callback.onFailed(e.getMessage());
            ExceptionHandler.getInstance().handle(e);
            callback = null;
        }
    }

    @Override
    public boolean onActivityResult(IPageContext pageContext, int requestCode, int resultCode, Intent data) {
        boolean ret = false;
        // The callback null check means the result is handled at most once per exec; with no
        // pending callback the code is left unclaimed and false is returned.
        if(requestCode == 11014&&callback!=null){
            if (resultCode==Activity.RESULT_OK) {
                String[] fileUrls = data.getStringArrayExtra("pick_record");

                // urls
                String[] httpUrls = FileUtil.fileUrls2HttpUrls(fileUrls);
                // Each recorded file url is turned back into its http form, and "sizes" follows
                // the same order: files [x, y] give urls [X, Y] and sizes [len(X), len(Y)].
                JSONArray urls = JsonUtil.arrayToJsonArray(httpUrls);
                JSONObject resultJson = new JSONObject();
                JsonUtil.put(resultJson,"urls",urls);

                // file size
                JSONArray jsonFileSizes = new JSONArray();
                if(!CollectionUtil.isEmpty(httpUrls)){
                    for(String httpUrl:httpUrls){
                        jsonFileSizes.put(FileUtil.getLengthByUrlString(httpUrl));
                    }
                }
                JsonUtil.put(resultJson,"sizes",jsonFileSizes);
                
                this.callback.onSuccess(resultJson);
            } else {
                // Any result code other than RESULT_OK counts as a cancel.
                callback.onCanceled();
            }
            callback = null;
            ret = true;
        }
        return ret;
    }

    @Override
    public void onRequestPermissionResult(IPageContext pageContext, int requestCode, int[] grantResults) {
        if(requestCode == 12002){
            removePermissionCallback(pageContext,this);
            Activity activity = (Activity) pageContext.context();
            // Only one permission is requested, so the first grant result decides.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                startRecording(activity);
            }else{
                // A denial shows a message dialog and fails the call without starting the
                // recorder.
                DialogUtil.showMessageDialog(activity, activity.getString(R.string.bp_no_record_permission), null);
                if(callback!=null){
                    callback.onFailed(null);
                    callback = null;
                }
            }
        }
    }
}
