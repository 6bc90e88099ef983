/*
 * Answers the "getLocation" call with a full location record, including coordinates, motion data
 * and the address split into region fields. exec requires an Activity context, stores the
 * callback, and registers this object as permission listener before checking coarse and fine
 * location permissions with request code 12006. If they are granted at once, it unregisters and
 * calls requestLocation; otherwise onRequestPermissionResult finishes the flow, showing a dialog
 * and failing on denial. requestLocation runs Capture.getLocation through ThreadUtil and maps the
 * result onto the JSON fields.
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
import com.zalderia.blueprint.util.PermissionUtil;
import com.zalderia.blueprint.util.ThreadUtil;
import com.zalderia.blueprint.util.inter.Consumer;
import com.zalderia.blueprint.util.inter.Producer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取位置信息
 */

public class GetLocationDriver extends AbsDriver implements PermissionUtil.PermissionCallback {

    /**
     * Kept from exec until the permission result arrives; set to null after a denial has been
     * reported.
     */
    public DriverCallback callback;

    @Override
    public String getSign() {
        return "getLocation";
    }

    @Override
    public void exec(IPageContext pageContext, JSONObject args, DriverCallback callback) {
        // The Activity check guards the casts in this class, which need an Activity for the
        // permission dialog, string resources and the capture call.
        if (pageContext == null || !(pageContext.context() instanceof Activity)) {
            callback.onFailed(null);
            return;
        }
        this.callback = callback;
        setPermissionCallback(pageContext,this);
        // When this returns false, the listener stays registered so the result for code 12006 can
        // come back through onRequestPermissionResult.
        boolean granted = PermissionUtil.checkPermissions(pageContext,12006, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        if (!granted){
            return;
        }
        removePermissionCallback(pageContext,this);
        Activity activity = (Activity) pageContext.context();
        requestLocation(activity);
    }

    @Override
    public void onRequestPermissionResult(IPageContext pageContext, int requestCode, int[] grantResults) {
        if (requestCode == 12006){
            removePermissionCallback(pageContext,this);
            Activity activity = (Activity) pageContext.context();
            boolean agree = PermissionUtil.isAllGranted(grantResults);
            if (!agree){
                DialogUtil.showMessageDialog(activity, activity.getString(R.string.bp_no_location_permission), null);
                if (callback != null) {
                    callback.onFailed(activity.getString(R.string.bp_get_location_fail));
                    callback = null;
                }
            }else{
                requestLocation(activity);
            }
        }
    }

    public final void requestLocation(final Activity activity){

        ThreadUtil.execute(new Producer<BpLocation>() {
            @Override
            public BpLocation produce(){
                try {
                    // Exceptions are handled here and become a null result, which accept reports
                    // with the location failure message.
                    return Capture.getLocation(activity);
                }catch (Exception e){
                    ExceptionHandler.getInstance().handle(e);
                }
                return null;
            }
        }, new Consumer<BpLocation>() {
            @Override
            public void accept(BpLocation location) {
                if (location!=null) {
                    String address = location.getAddress();
                    double lng = location.getLongitude();
                    double lat = location.getLatitude();

                    JSONObject result = new JSONObject();
                    // JSONObject.put throws JSONException for a NaN or infinite double; the fields
                    // put before it are kept and the partial object is still sent through
                    // onSuccess.
                    try {
                        result.put("name", address);
                        result.put("longitude", lng);
                        result.put("latitude", lat);
                        result.put("altitude", location.getAltitude());
                        result.put("accuracy", location.getAccuracy());
                        result.put("bearing", location.getBearing());
                        result.put("speed", location.getSpeed());
                        result.put("time", location.getTime());
                        result.put("adCode", location.getAdCode());
                        result.put("province", location.getProvince());
                        result.put("city", location.getCity());
                        result.put("cityCode", location.getCityCode());
                        result.put("district", location.getDistrict());
                        result.put("street", location.getStreet());
                        result.put("floor", location.getFloor());
                    } catch (JSONException e) {
                        ExceptionHandler.getInstance().handle(e);
                    }
                    callback.onSuccess(result);
                } else {
                    callback.onFailed(activity.getString(R.string.bp_get_location_fail));
                }
            }
        });
    }

}
