/*
 * Adapts the bridge's CallBackFunction to a Cordova CallbackContext, so native handlers reached
 * from a Cordova exec() call answer through Cordova's own result channel. Success is reported only
 * when the status equals Message.STATUS_SUCCESS. Any other status, null included, is reported as
 * an error, with the same conversion of the data in both branches.
 */
package com.zalderia.blueprint.framework.ui.util;

import com.zalderia.blueprint.util.JsonUtil;
import com.zalderia.blueprint.webview.CallBackFunction;
import com.zalderia.blueprint.webview.Message;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;

public class CordovaPluginCallbackWrapper implements CallBackFunction{

    public CallbackContext callbackContext;

    public CordovaPluginCallbackWrapper(CallbackContext callbackContext){
        this.callbackContext = callbackContext;
    }

    @Override
    public void onCallBack(Object data, String status) {
        // Without a context there is nowhere to deliver the result, so it is dropped.
        if (callbackContext == null){
            return;
        }
        if (Message.STATUS_SUCCESS.equals(status)){
            // JSONObject and String values are passed on as they are. Any other value, a Map or a
            // model object for instance, is first turned into a JSON string by JsonUtil.toJson.
            if (data instanceof JSONObject){
                callbackContext.success((JSONObject) data);
            }else if (data instanceof String){
                callbackContext.success((String) data);
            }else {
                callbackContext.success(JsonUtil.toJson(data));
            }
        }else {
            if (data instanceof JSONObject){
                callbackContext.error((JSONObject) data);
            }else if (data instanceof String){
                callbackContext.error((String) data);
            }else {
                callbackContext.error(JsonUtil.toJson(data));
            }
        }
    }
}
