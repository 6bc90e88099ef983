/*
 * Receives strings the page posts through the JavaScript interface, parses them into a Message,
 * and hands them to the wrapper's handleJsMessage. postMessage is its only @JavascriptInterface
 * method, so it is the only entry point callable from the page.
 */
package com.zalderia.blueprint.framework.ui.util;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.zalderia.blueprint.util.JsonUtil;
import com.zalderia.blueprint.util.WithoutProguard;
import com.zalderia.blueprint.webview.Message;

@WithoutProguard
public class JSBridge {
    public CordovaWebviewJsbridgeWrapper wrapper;

    public JSBridge(CordovaWebviewJsbridgeWrapper wrapper){
        this.wrapper = wrapper;
    }

    public void setWrapper(CordovaWebviewJsbridgeWrapper wrapper){
        this.wrapper = wrapper;
    }

    @JavascriptInterface
    public void postMessage(String message){
        // Empty strings and the literal texts "null" and "undefined" are dropped before parsing.
        if(!TextUtils.isEmpty(message) && !message.equals("null") && !message.equals("undefined")){
            Message jsMessage = JsonUtil.fromJson(message,Message.class);
            // Text that JsonUtil cannot turn into a Message is ignored.
            if(jsMessage==null){
                return;
            }
            wrapper.handleJsMessage(jsMessage);
        }
    }
}
