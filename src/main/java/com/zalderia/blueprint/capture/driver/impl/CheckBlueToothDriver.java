/*
 * Handles the "checkBlueTooth" call. It reads a list of device names, makes sure the Bluetooth
 * permission is held, then scans in the background through Capture.captureBluetooth and reports
 * the names found together with the local adapter name. exec either starts the scan at once or
 * requests the permission with code 12005, and onRequestPermissionResult then starts the scan or
 * fails. The callback and names fields carry the request from exec to the scan.
 */
package com.zalderia.blueprint.capture.driver.impl;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Pair;

import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.capture.capture.Capture;
import com.zalderia.blueprint.capture.driver.base.AbsDriver;
import com.zalderia.blueprint.capture.driver.base.DriverCallback;
import com.zalderia.blueprint.framework.R;
import com.zalderia.blueprint.util.CollectionUtil;
import com.zalderia.blueprint.util.DialogUtil;
import com.zalderia.blueprint.util.ExceptionHandler;
import com.zalderia.blueprint.util.LogUtil;
import com.zalderia.blueprint.util.PermissionUtil;
import com.zalderia.blueprint.util.ProgressDialogHelper;
import com.zalderia.blueprint.util.ThreadUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 扫描指定名称的蓝牙设备
 */
public class CheckBlueToothDriver extends AbsDriver implements PermissionUtil.PermissionCallback {

    /**
     * Set only after the parameters pass validation. It is cleared when the permission is denied,
     * so a denial is answered only once.
     */
    public DriverCallback callback;
    /**
     * Replaced on every exec, so it always holds the names of the latest request.
     */
    public List<String> names;

    @Override
    public void exec(IPageContext pageContext, JSONObject param, DriverCallback callback) {
        // Without a page whose context is an Activity, no dialog or permission request is
        // possible, so the call fails with a null message.
        if (pageContext == null || !(pageContext.context() instanceof Activity)) {
            callback.onFailed(null);
            return;
        }
        JSONArray jsonArray = param.optJSONArray("names");
        names = new ArrayList<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                String name = jsonArray.optString(i);
                // Empty entries are dropped. For example, ["A", "", "B"] becomes [A, B].
                if (!TextUtils.isEmpty(name)) {
                    names.add(name);
                }
            }
        }

        // A missing names array, or one with only empty entries, fails before any permission
        // request.
        if (CollectionUtil.isEmpty(names)) {
            callback.onFailed("参数为空！");
            return;
        }
        this.callback = callback;
        // The permission callback is registered before the check. If the check returns false, the
        // driver stays registered and waits for onRequestPermissionResult with code 12005.
        // Otherwise it unregisters and scans at once.
        setPermissionCallback(pageContext, this);
        if (!PermissionUtil.checkAndRequestPermission(pageContext, 12005, Manifest.permission.BLUETOOTH)) {
            return;
        }
        removePermissionCallback(pageContext, this);
        queryBluetoothNames((Activity) pageContext.context());

    }


    public final void queryBluetoothNames(final Activity activity) {
        // Taken now, so a later call's exec does not redirect this scan's answer.
        final DriverCallback callback = this.callback;
        final List<String> names = this.names;
        ThreadUtil.executeAsyncTask(new AsyncTask<Void, Void, Pair<Boolean, Object>>() {

            // Created with the task on the calling thread. It is made non-cancelable and shown in
            // onPreExecute before the background work, then dismissed in onPostExecute.
            private ProgressDialogHelper progressDialog = new ProgressDialogHelper(activity);

            @Override
            protected Pair<Boolean, Object> doInBackground(Void... params) {
                try {
                    // Success returns (true, list of names found). Any exception becomes (false,
                    // its message), so the result is always delivered on the UI thread.
                    List<String> found = Capture.captureBluetooth(activity, names);
                    return new Pair<Boolean, Object>(true, found);
                } catch (Exception e) {
                    return new Pair<Boolean, Object>(false, e.getMessage());
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog.setCancelable(false);
                progressDialog.showDialog();
            }

            @Override
            protected void onPostExecute(Pair<Boolean, Object> result) {
                super.onPostExecute(result);
                progressDialog.dismiss();
                LogUtil.log("BLUEPRINT_JS", "checkBlueTooth result : " + result.first + " , " + result.second);
                JSONObject retJson = new JSONObject();
                if (result.first) {
                    String localName = BluetoothAdapter.getDefaultAdapter().getName();
                    JSONArray array = new JSONArray();
                    // The cast holds because doInBackground puts a List in second only when first
                    // is true.
                    for (String name : (List<String>) result.second) {
                        array.put(name);
                    }
                    try {
                        retJson.put("localName", localName);
                        retJson.put("names", array);
                        callback.onSuccess(retJson);
                    } catch (JSONException e) {
                        ExceptionHandler.getInstance().handleException(e);
                    }
                } else {
                    // The message is the exception's getMessage, which can be null.
                    callback.onFailed((String) result.second);
                }
            }
        });
    }

    @Override
    public String getSign() {
        return "checkBlueTooth";
    }

    @Override
    public void onRequestPermissionResult(IPageContext pageContext, int requestCode, int[] grantResults) {
        // Other request codes are ignored, so results for other drivers' requests do not reach
        // this one.
        if (requestCode == 12005) {
            removePermissionCallback(pageContext, this);
            final Activity activity = (Activity) pageContext.context();
            // On a grant, the scan uses the callback and names that exec stored before requesting.
            if (PermissionUtil.isAllGranted(grantResults)) {
                queryBluetoothNames(activity);
            } else {
                DialogUtil.showAlert(activity, activity.getString(R.string.bp_no_bluetooth_permission), null);
                if (this.callback != null) {
                    callback.onFailed(null);
                    callback = null;
                }
            }
        }
    }
}
