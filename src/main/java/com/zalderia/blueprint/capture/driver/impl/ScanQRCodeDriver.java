/*
 * Launches the QR scanner for a page once the camera permission is granted and returns the scanned
 * text. exec stores the callback, then either starts the scan at once or waits for
 * onRequestPermissionResult with code 12003, which starts it with the stored callback.
 * onActivityResult answers a pending callback for request code 11003 with the "resultStr" extra
 * and then clears it.
 */
package com.zalderia.blueprint.capture.driver.impl;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.capture.capture.Capture;
import com.zalderia.blueprint.capture.driver.base.AbsDriver;
import com.zalderia.blueprint.capture.driver.base.DriverCallback;
import com.zalderia.blueprint.framework.R;
import com.zalderia.blueprint.util.DialogUtil;
import com.zalderia.blueprint.util.ExceptionHandler;
import com.zalderia.blueprint.util.JsonUtil;
import com.zalderia.blueprint.util.PermissionUtil;

import org.json.JSONObject;

/**
 * TODO  onActivityResult等回调是否会复用？
 */


public class ScanQRCodeDriver extends AbsDriver implements PermissionUtil.PermissionCallback {
    public DriverCallback callback;

    @Override
    public String getSign() {
        return "scanQRCode";
    }

    /**
     * A launch failure is reported, without a message, on the callback passed in; the stored field
     * stays set.
     */
    public final void startScan(IPageContext pageContext,final DriverCallback callback){
        try {
            Capture.scanQrCode(
                    (Activity)pageContext.context(),
                    getVisualName());
        } catch (Exception e) {
            ExceptionHandler.getInstance().handle(e);
            callback.onFailed(null);
        }

    }
    
    @Override
    public void exec(IPageContext iPageContext, JSONObject json, final DriverCallback callback) {
        // Only a null page context is rejected here; the Activity cast happens later in startScan,
        // where a failure lands in its catch.
        if(iPageContext == null){
            callback.onFailed(null);
            return;
        }
        this.callback = callback;
        json.optInt("needResult",0);

        // Registered before the check so that a pending permission request can resume this driver
        // in onRequestPermissionResult.
        setPermissionCallback(iPageContext,this);
        boolean granted = PermissionUtil.checkPermissions(iPageContext,12003, Manifest.permission.CAMERA);
        if(!granted){
            return;
        }
        
        removePermissionCallback(iPageContext,this);
        startScan(iPageContext,callback);
    }

    @Override
    public boolean onActivityResult(IPageContext pageContext, int requestCode, int resultCode, Intent data) {
        boolean ret = false;
 
            // Without a pending callback the code is left unclaimed and false is returned, so a
            // result reaches the page at most once.
            if (requestCode==11003) {
                if (callback != null) {
                    if (resultCode == Activity.RESULT_OK) {
                        // The scanned text comes from the "resultStr" extra and is returned under
                        // the same key.
                        String dataStr = data.getStringExtra("resultStr");
                        JSONObject resultJson = new JSONObject();
                        JsonUtil.put(resultJson,"resultStr",dataStr);
                        this.callback.onSuccess(resultJson);
                    } else if (resultCode == Activity.RESULT_CANCELED) {
                        callback.onCanceled();
                    }
                    this.callback = null;
                    ret = true;
                }
                
            }

        return ret;
    }

    @Override
    public void onRequestPermissionResult(IPageContext pageContext, int requestCode, int[] grantResults) {
        if(requestCode == 12003){
            removePermissionCallback(pageContext,this);
            // A denial shows a dialog and fails the pending callback; a grant starts the scan with
            // the callback stored by exec.
            if(PermissionUtil.isAllGranted(grantResults)){
                startScan(pageContext,callback);
            }else{
                Activity activity = (Activity) pageContext.context();
                DialogUtil.showMessageDialog(activity, activity.getString(R.string.bp_no_camera_permission), null);
                if(callback!=null){
                    callback.onFailed(null);
                    callback = null;
                }
            }
        }
    }
}
