/*
 * Serves "checkNFC" by starting NFCActivity for result with request code 11008 and relaying the
 * tag id and data it returns. The callback is kept in a field between exec and onActivityResult,
 * which reports success or cancel and then clears it.
 */
package com.zalderia.blueprint.capture.driver.impl;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.capture.activity.NFCActivity;
import com.zalderia.blueprint.capture.driver.base.AbsDriver;
import com.zalderia.blueprint.capture.driver.base.DriverCallback;
import com.zalderia.blueprint.util.JsonUtil;

import org.json.JSONObject;

public class NFCDriver extends AbsDriver {

    @Override
    public String getSign() {
        return "checkNFC";
    }

    public DriverCallback callback;


    @Override
    public void exec(IPageContext pageContext, JSONObject args, DriverCallback callback) {
        if (pageContext == null || !(pageContext.context() instanceof Activity)){
            callback.onFailed(null);
            return;
        }
        Activity activity = (Activity) pageContext.context();

        this.callback = callback;
        Intent intent = new Intent(pageContext.context(),NFCActivity.class);
        activity.startActivityForResult(intent,11008);
    }

    @Override
    public boolean onActivityResult(IPageContext pageContext, int requestCode, int resultCode, Intent data) {
        // Without a pending callback the result is not claimed, letting other handlers see it.
        if (this.callback == null){
            return false;
        }
        if (requestCode == 11008){
            if (resultCode == Activity.RESULT_OK){
                // nfcid and nfcdata are each added only when non-empty, so success can carry an
                // empty object.
                JSONObject result = new JSONObject();
                String nfcid = data.getStringExtra("nfcid");
                String nfcdata = data.getStringExtra("nfcdata");
                if (!TextUtils.isEmpty(nfcid)) {
                    JsonUtil.put(result, "nfcid", nfcid);
                }
                if (!TextUtils.isEmpty(nfcdata)){
                    JsonUtil.put(result,"nfcdata",nfcdata);
                }
                this.callback.onSuccess(result);
            }else if (resultCode == Activity.RESULT_CANCELED){
                callback.onCanceled();
            }
            // Cleared for any result code on 11008, so a later result is not claimed by this
            // driver.
            this.callback = null;
            return true;
        }
        return false;
    }


}
