/*
 * Shows a given latitude and longitude on a map once location permission is held. exec stores the
 * callback and coordinates, registers itself for permission results and asks for coarse and fine
 * location. If both are already granted it shows the map at once; otherwise
 * onRequestPermissionResult shows it, or alerts and fails. A result under request code 11007 then
 * becomes onSuccess or onCanceled.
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
import com.zalderia.blueprint.util.PermissionUtil;

import org.json.JSONObject;

/**
 * Des 在地图上显示指定的经纬度位置
 * <p>
 */
public class DisplayLocationDriver extends AbsDriver implements PermissionUtil.PermissionCallback {

    public DriverCallback callback;
    /**
     * optDouble gives NaN for a missing or non-numeric coordinate.
     */
    public double latitude;
    public double longitude;

    @Override
    public String getSign() {
        return "displayLocation";
    }

    @Override
    public void exec(IPageContext context, JSONObject input, DriverCallback callback) {
        if (context == null || !(context.context() instanceof Activity)) {
            callback.onFailed(null);
            return;
        }

        this.callback = callback;
        latitude = input.optDouble("latitude");
        longitude = input.optDouble("longitude");

        // Registered before the request so the answer from a permission dialog reaches this
        // driver; removed right away when permission was already held and no dialog appears.
        setPermissionCallback(context, this);
        if (PermissionUtil.checkAndRequestPermissions(context, 12008,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)) {

            removePermissionCallback(context, this);
            Activity activity = (Activity) context.context();
            showLocation(activity);
        }
    }

    public final void showLocation(Activity activity) {
        try {
            Capture.displayLocation(activity, getVisualName(), latitude, longitude);
        } catch (Exception e) {
            ExceptionHandler.getInstance().handle(e);
            callback.onFailed(null);
        }
    }

    @Override
    public boolean onActivityResult(IPageContext context, int requestCode, int resultCode, Intent result) {
        if (requestCode == 11007) {
            // With no request waiting, the code is not claimed and false is returned.
            if (callback == null) {
                return false;
            }
            if (resultCode == Activity.RESULT_OK) {
                callback.onSuccess();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCanceled();
            }

            callback = null;

            return true;
        }

        return false;
    }

    @Override
    public void onRequestPermissionResult(IPageContext context, int requestCode, int[] grantResults) {
        if (requestCode == 12008) {
            // Unregistered first, since each permission request is answered once.
            removePermissionCallback(context, this);

            Activity activity = (Activity) context.context();

            if (PermissionUtil.isAllGranted(grantResults)) {
                showLocation(activity);
            } else {
                DialogUtil.showAlert(activity, activity.getString(R.string.bp_no_location_permission), null);
                if (callback != null) {
                    callback.onFailed(null);
                    callback = null;
                }
            }
        }
    }
}
