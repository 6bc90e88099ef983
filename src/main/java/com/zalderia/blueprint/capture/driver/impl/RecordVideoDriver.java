/*
 * Records a video into a fresh file for a page once the camera and record-audio permissions are
 * granted, and returns the file's url, size and a thumbnail. exec reads the duration limit and
 * thumbnail size, picks the output file, and keeps its Uri together with the callback in fields.
 * Recording starts either directly or from onRequestPermissionResult once both permissions are
 * granted. onActivityResult for request code 11013 reads the file at that stored Uri, answers the
 * callback once and clears both fields.
 */
package com.zalderia.blueprint.capture.driver.impl;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.capture.capture.Capture;
import com.zalderia.blueprint.capture.driver.base.AbsDriver;
import com.zalderia.blueprint.capture.driver.base.DriverCallback;
import com.zalderia.blueprint.capture.driver.exception.BpCaptureException;
import com.zalderia.blueprint.framework.R;
import com.zalderia.blueprint.host.HostNotSupportException;
import com.zalderia.blueprint.storage.GuidController;
import com.zalderia.blueprint.util.DialogUtil;
import com.zalderia.blueprint.util.ExceptionHandler;
import com.zalderia.blueprint.util.FileUtil;
import com.zalderia.blueprint.util.JsonUtil;
import com.zalderia.blueprint.util.LantuFileLocationConfig;
import com.zalderia.blueprint.util.PermissionUtil;
import com.zalderia.blueprint.util.UIUtil;
import com.zalderia.blueprint.util.VideoUtil;

import java.io.File;

import org.json.JSONObject;

public class RecordVideoDriver extends AbsDriver implements PermissionUtil.PermissionCallback {
    public Uri videoUri;
    public DriverCallback callback;
    /**
     * Taken from "durationLimit", 0 when absent, and passed as is to Capture.recordVideo.
     */
    public int durationLimit;
    /**
     * Taken from "thumbnailSize", 400 when absent, and handed to VideoUtil.createThumbnail.
     */
    public int thumbnailSize;
    @Override
    public String getSign() {
        return "recordVideo";
    }

    @Override
    public void exec(IPageContext iPageContext, JSONObject json, DriverCallback callback) {
        if (iPageContext == null || !(iPageContext.context() instanceof Activity)) {
            callback.onFailed(null);
            return;
        }
        this.callback = callback;
        this.durationLimit = json.optInt("durationLimit");
        this.thumbnailSize = json.optInt("thumbnailSize",400);

        // A new guid is used for both getFile arguments, the second being guid.mp4, so each
        // request gets its own output path; any file already there is deleted first.
        String guid = GuidController.newGuid();
        LantuFileLocationConfig lantuFileLocationConfig = LantuFileLocationConfig.newInstance();
        File videoFile = lantuFileLocationConfig.getFile(guid,guid+".mp4");
        if (videoFile.exists()) {
            videoFile.delete();
        }

        videoUri = Uri.fromFile(videoFile);
        setPermissionCallback(iPageContext,this);
        // When this returns false, both permissions are pending and the flow resumes in
        // onRequestPermissionResult with code 12004, which is why the callback was registered just
        // above.
        if(!PermissionUtil.checkPermissions(iPageContext,12004,
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO
        )){
            return;
        }
        removePermissionCallback(iPageContext,this);
        startRecording((Activity) iPageContext.context());
    }

    public final void startRecording(Activity activity) {
        try {
            Capture.recordVideo(activity, getVisualName(),durationLimit, videoUri);
        } catch (BpCaptureException e) {
            ExceptionHandler.getInstance().handle(e);
            callback.onFailed(e.getMessage());
            callback = null;
        } catch (HostNotSupportException e) {
            // Unlike a capture error, a host without video support also shows the user a toast.
            ExceptionHandler.getInstance().handle(e);
            callback.onFailed(e.getMessage());
            UIUtil.showToast(activity.getString(R.string.bp_no_video_function));
            callback = null;
        }
    }

    @Override
    public boolean onActivityResult(IPageContext pageContext, int requestCode, int resultCode, Intent data) {
        boolean ret = false;
        // Claimed only while a callback is pending; the result is read from videoUri, not from the
        // returned Intent.
        if (requestCode == 11013 && callback != null) {
            ret = true;
            if (resultCode == Activity.RESULT_OK) {
                JSONObject obj = new JSONObject();
                // url
                String url = videoUri.toString();
                url = FileUtil.fileUrl2HttpUrl(url);
                JsonUtil.put(obj, "url", url);

                // size
                long filesize = FileUtil.getLengthByUrlString(videoUri.toString());
                JsonUtil.put(obj, "size", filesize);
                
                // thumbnailUrl
                String thumb = VideoUtil.createThumbnail(videoUri.getPath(),thumbnailSize);
                // A null thumbnail only leaves out "thumbnailUrl"; url and size are still
                // returned.
                if (thumb!=null) {
                    thumb = FileUtil.fileUrl2HttpUrl(thumb);
                    JsonUtil.put(obj, "thumbnailUrl", thumb);
                }

                this.callback.onSuccess(obj);

            } else if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCanceled();
            }

            // Cleared for every result code once the request code matches, so a repeated result
            // with 11013 is ignored.
            callback = null;
            videoUri = null;
        }

        return ret;
    }

    @Override
    public void onRequestPermissionResult(IPageContext pageContext, int requestCode, int[] grantResults) {
        if(requestCode == 12004){
            removePermissionCallback(pageContext,this);
            Activity activity = (Activity) pageContext.context();
            // Camera and record-audio must both be granted; a partial grant is handled as a
            // denial.
            if(PermissionUtil.isAllGranted(grantResults)){
                startRecording(activity);
            }else{
                DialogUtil.showMessageDialog(activity, activity.getString(R.string.bp_no_camera_record_permission), null);
                if(callback!=null){
                    callback.onFailed(null);
                    callback = null;
                }
            }
        }
    }
}
