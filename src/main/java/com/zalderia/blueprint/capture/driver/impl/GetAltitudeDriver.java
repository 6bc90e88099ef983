/*
 * Answers the "getAltitude" call with the device's longitude, latitude and altitude, after making
 * sure both location permissions are held. exec stores the caller's callback in a field and
 * registers this object as the page's permission listener. If the permissions are already granted,
 * it unregisters at once and reads the position; otherwise the read waits for
 * onRequestPermissionResult. requestAltitude runs Capture.getAltitude through ThreadUtil and turns
 * the returned location, or its absence, into onSuccess or onFailed on the stored callback.
 */
package com.zalderia.blueprint.capture.driver.impl;

import android.Manifest;
import android.app.Activity;

import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.capture.capture.Capture;
import com.zalderia.blueprint.capture.driver.base.AbsDriver;
import com.zalderia.blueprint.capture.driver.base.DriverCallback;
import com.zalderia.blueprint.capture.model.BpLocation;
import com.zalderia.blueprint.framework.R;
import com.zalderia.blueprint.util.DialogUtil;
import com.zalderia.blueprint.util.ExceptionHandler;
import com.zalderia.blueprint.util.JsonUtil;
import com.zalderia.blueprint.util.PermissionUtil;
import com.zalderia.blueprint.util.ThreadUtil;
import com.zalderia.blueprint.util.inter.Consumer;
import com.zalderia.blueprint.util.inter.Producer;

import org.json.JSONObject;

public class GetAltitudeDriver extends AbsDriver implements PermissionUtil.PermissionCallback{

    /**
     * Held between exec and the permission result, since the grant may arrive in a later call;
     * cleared after a denial is reported.
     */
    public DriverCallback callback;

    @Override
    public String getSign() {
        return "getAltitude";
    }

    @Override
    public void exec(IPageContext pageContext, JSONObject args, DriverCallback callback) {
        if (pageContext == null){
            callback.onFailed(null);
            return;
        }
        this.callback = callback;
        setPermissionCallback(pageContext,this);
        // Request code 12007 ties this check to the branch in onRequestPermissionResult; when
        // false is returned the listener must stay registered so that result can reach this
        // object.
        boolean granted = PermissionUtil.checkPermissions(pageContext,12007, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        if (!granted){
            return;
        }
        removePermissionCallback(pageContext,this);
        requestAltitude();
    }


    @Override
    public void onRequestPermissionResult(IPageContext pageContext, int requestCode, int[] grantResults) {
        // Other request codes belong to other listeners and are ignored here.
        if (requestCode == 12007){
            removePermissionCallback(pageContext,this);
            Activity activity = (Activity) pageContext.context();
            boolean agree = PermissionUtil.isAllGranted(grantResults);
            if (!agree){
                DialogUtil.showMessageDialog(activity, activity.getString(R.string.bp_no_location_permission), null);
                if (callback != null) {
                    callback.onFailed(null);
                    callback = null;
                }
            }else{
                requestAltitude();
            }
        }
    }

    public final void requestAltitude(){
        ThreadUtil.execute(new Producer<BpLocation>() {
            @Override
            public BpLocation produce(){
                // Any exception from the capture is handled here and turned into a null result,
                // which accept reports as a failure.
                try {
                    return Capture.getAltitude();
                }catch (Exception e){
                    ExceptionHandler.getInstance().handle(e);
                }
                return null;
            }
        }, new Consumer<BpLocation>() {
            @Override
            public void accept(BpLocation location) {
                if (location!=null) {
                    JSONObject result = new JSONObject();
                    JsonUtil.put(result, "longitude", location.getLongitude());
                    JsonUtil.put(result, "latitude", location.getLatitude());
                    JsonUtil.put(result, "altitude",location.getAltitude());
                    callback.onSuccess(result);
                } else {
                    callback.onFailed(null);
                }
            }
        });
    }
}
