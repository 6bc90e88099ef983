/*
 * Hands an order request to the host through Capture.transferOrders and completes the stored
 * callback when the result comes back. exec keeps the callback in a field. onActivityResult claims
 * request code 11020: on RESULT_OK it builds a JSON result from the intent extras, and on any
 * other result code it fails. The field is cleared after each completion.
 */
package com.zalderia.blueprint.capture.driver.impl;

import android.app.Activity;
import android.content.Intent;

import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.capture.capture.Capture;
import com.zalderia.blueprint.capture.driver.base.AbsDriver;
import com.zalderia.blueprint.capture.driver.base.DriverCallback;
import com.zalderia.blueprint.util.ExceptionHandler;
import com.zalderia.blueprint.util.JsonUtil;

import org.json.JSONObject;

/**
 * 外部Activity传递处理结果给我
 */
public class TransferOrderDriver extends AbsDriver {

    /**
     * Holds the pending callback between exec and onActivityResult. Null means nothing is pending,
     * and a result that arrives then is consumed silently.
     */
    public DriverCallback callback;

    @Override
    public void exec(IPageContext env, JSONObject param, DriverCallback callback) {
        if (env == null || !(env.context() instanceof Activity)) {
            callback.onFailed(null);
            return;
        }
        // Stored before the host call. If transferOrders throws, the failure is reported and the
        // callback cleared.
        this.callback = callback;
        try {
            Capture.transferOrders(env.context(), param);
        } catch (Exception e) {
            ExceptionHandler.getInstance().handle(e);
            callback.onFailed("宿主不支持!");
            this.callback = null;
        }
    }

    @Override
    public boolean onActivityResult(IPageContext env, int requestCode, int resultCode,
                                    Intent data) {
        if (requestCode == 11020) {
            // Any result code other than RESULT_OK, including a cancel, is reported as onFailed
            // with a null message.
            if (resultCode == Activity.RESULT_OK) {
                // The default is -1 when the extra is absent, so a missing stateCode takes the
                // non-zero branch and reports stateDesc.
                int stateCode = data.getIntExtra("stateCode", -1);
                String stateDesc = data.getStringExtra("stateDesc");
                String taskOrderId = data.getStringExtra("id");
                String domain = data.getStringExtra("domain");
                JSONObject jsonObject = new JSONObject();
                JsonUtil.put(jsonObject, "stateCode", stateCode);
                // Example: stateCode 0 with id "A1" and domain "d" gives
                // {"stateCode":0,"data":{"id":"A1","domain":"d"}}. stateCode 3 gives
                // {"stateCode":3,"stateDesc":...} instead.
                if (stateCode == 0) {
                    JSONObject orderData = new JSONObject();
                    JsonUtil.put(orderData, "id", taskOrderId);
                    JsonUtil.put(orderData, "domain", domain);
                    JsonUtil.put(jsonObject, "data", orderData);
                } else {
                    JsonUtil.put(jsonObject, "stateDesc", stateDesc);
                }
                if (callback != null) {
                    // A non-zero stateCode is still delivered through onSuccess, so the caller
                    // must read stateCode to tell the outcome.
                    callback.onSuccess(jsonObject);
                    callback = null;
                }
            } else {
                if (callback != null) {
                    callback.onFailed(null);
                    callback = null;
                }
            }
            return true;
        }
        return false;
    }


    @Override
    public String getSign() {
        return "transferOrder";
    }
}
