/*
 * Opens a location picker for a page once both location permissions are granted and returns the
 * chosen place. exec keeps the request JSON as options beside the callback, because the picker may
 * be started later from onRequestPermissionResult, which passes those stored options on.
 * onActivityResult for request code 11005 turns the returned extras into a location object,
 * answers the callback once and clears both fields.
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

public class SelectLocationDriver extends AbsDriver implements PermissionUtil.PermissionCallback{
    public DriverCallback callback;
    /**
     * The whole request JSON, handed to Capture.selectLocation unchanged; it is held only while a
     * permission request is pending or the picker is open.
     */
    public JSONObject options;

    @Override
    public String getSign() {
        return "selectLocation";
    }

    /**
     * Launch errors fail the stored callback with the error message and clear it, so no later
     * result is reported.
     */
    public final void startSelection(Activity activity, JSONObject options) {
        try {
            Capture.selectLocation(activity, getVisualName(), options);
        }catch (Exception e){
            ExceptionHandler.getInstance().handle(e);
            callback.onFailed(e.getMessage());
            callback = null;
        }
    }

    @Override
    public void exec(IPageContext iPageContext, JSONObject json, DriverCallback callback) {
        if (iPageContext == null || !(iPageContext.context() instanceof Activity)) {
            callback.onFailed(null);
            return;
        }
        this.callback = callback;
        this.options = json;

        setPermissionCallback(iPageContext,this);
        // Coarse and fine location are both asked for under code 12009; false means the request is
        // pending and selection resumes in onRequestPermissionResult.
        if(!PermissionUtil.checkPermissions(iPageContext,12009,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION)){
            return;
        }
        removePermissionCallback(iPageContext,this);
        startSelection((Activity) iPageContext.context(),json);

    }

    @Override
    public boolean onActivityResult(IPageContext pageContext, int requestCode, int resultCode, Intent data) {
        boolean ret = false;
        if(requestCode == 11005&&callback!=null){
            ret = true;
            if (resultCode == Activity.RESULT_OK) {
                JSONObject locationJson = new JSONObject();
                // Missing coordinates come back as 0.0 rather than failing.
                double longitude = data.getDoubleExtra("longitude", 0d);
                JsonUtil.put(locationJson,"longitude",longitude);

                double latitude = data.getDoubleExtra("latitude", 0d);
                JsonUtil.put(locationJson,"latitude",latitude);

                String address = data.getStringExtra("address");
                // The picker's "address" extra is returned under the key "name".
                JsonUtil.put(locationJson,"name",address);

                String province = data.getStringExtra("province");
                JsonUtil.put(locationJson,"province",province);

                String city = data.getStringExtra("city");
                JsonUtil.put(locationJson,"city",city);

                String county = data.getStringExtra("county");
                JsonUtil.put(locationJson,"county",county);

                this.callback.onSuccess(locationJson);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCanceled();
            }

            // Cleared for every result code once the request code matches, so later results with
            // 11005 are ignored.
            callback = null;
            options = null;
        }
        return ret;
    }

    @Override
    public void onRequestPermissionResult(IPageContext pageContext, int requestCode, int[] grantResults) {
        if(requestCode == 12009){
            removePermissionCallback(pageContext,this);
            Activity activity = (Activity) pageContext.context();
            // Any denied permission counts as a denial: a dialog is shown, the callback fails and
            // the stored options are dropped.
            if(PermissionUtil.isAllGranted(grantResults)){
                startSelection(activity,options);
            }else{
                DialogUtil.showMessageDialog(activity, activity.getString(R.string.bp_no_location_permission), null);
                if(callback!=null){
                    callback.onFailed(null);
                    callback = null;
                }
                options = null;
            }
        }
    }
}
