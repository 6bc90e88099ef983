/*
 * Connects a Cordova web view to a message bridge in both directions. Page script posts strings to
 * the object registered under the name "JSBridge". handleJsMessage then either treats the message
 * as a reply (responseId set) or routes it as a request through invokeNativeHandler, which picks
 * the host JS API or the BridgeHandler and answers through a CallBackFunction. Answers and
 * native-initiated calls go back to the page as javascript: URLs loaded on the UI thread, through
 * sendMessageToJs or callJsFunction. The bridge handler and page context are set after
 * construction and read on every request.
 */
package com.zalderia.blueprint.framework.ui.util;

import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.framework.ui.activity.CordovaAppActivity;
import com.zalderia.blueprint.host.Hoster;
import com.zalderia.blueprint.util.BpConfig;
import com.zalderia.blueprint.util.ContextUtil;
import com.zalderia.blueprint.util.ExceptionHandler;
import com.zalderia.blueprint.util.JsonUtil;
import com.zalderia.blueprint.util.LogUtil;
import com.zalderia.blueprint.util.Reflector;
import com.zalderia.blueprint.util.ThreadUtil;
import com.zalderia.blueprint.util.text.StringEscapeUtils;
import com.zalderia.blueprint.webview.BridgeHandler;
import com.zalderia.blueprint.webview.BridgeUtil;
import com.zalderia.blueprint.webview.CallBackFunction;
import com.zalderia.blueprint.webview.Message;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CordovaWebView;

public class CordovaWebviewJsbridgeWrapper {
    public CordovaWebView cordovaWebView;
    public JSBridge jsBridge;
    public BridgeHandler bridgeHandler;
    public IPageContext pageContext;

    /**
     * Pending callbacks keyed by response id. handleResponse removes an entry as it fires it, so
     * each entry is invoked at most once.
     */
    public Map<String, CallBackFunction> callbacks = new HashMap<>();

    public CordovaWebviewJsbridgeWrapper(CordovaWebView cordovaWebView){
        this.cordovaWebView = cordovaWebView;
        // The interface is registered here, before setBridgeHandler and setPageContext run. A
        // request arriving in between finds no bridge handler and no page context.
        initJsBridge();
    }

    public void setBridgeHandler(BridgeHandler bridgeHandler){
        this.bridgeHandler = bridgeHandler;
    
    }
    public void setPageContext(IPageContext pageContext){
        this.pageContext = pageContext;
    }

    /**
     * Builds a guarded call, so a page without window.ltn or without that function ignores it.
     * Each argument is JSON-encoded by JsonUtil and the results are joined with commas. For
     * example, f with two arguments gives `if(window.ltn &&
     * window.ltn.f){window.ltn.f(<json1>,<json2>)}`, and with no arguments the call is f().
     */
    public void callJsFunction(String funcName, Object ... args){
        LogUtil.debug("BLUEPRINT_JS", "callltn:" + funcName);
        // With no web view the call is skipped without error.
        if (cordovaWebView != null){
            StringBuilder sb = new StringBuilder();
            sb.append("javascript:if(window.ltn && window.ltn.").append(funcName).append("){");
            sb.append("window.ltn.").append(funcName).append("(");
            for (int i = 0; i < args.length; i++){
                sb.append(JsonUtil.toJson(args[i]));
                if (i != args.length - 1){
                    sb.append(',');
                }
            }
            sb.append(")");
            sb.append("}");
            final String script = sb.toString();
            // The WebView is only driven from the UI thread, while callers may run on other
            // threads.
            ThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cordovaWebView.loadUrl(script);
                }
            });
        }
    }

    public final void sendMessageToJs(Message message){
        // The message JSON is escaped for an ECMAScript string literal. Quotes or line breaks in
        // the data therefore cannot end the single-quoted argument early.
        final String script = String.format("javascript:LanxinJSBridge._dispatchMessageFromNative('%s');",
                StringEscapeUtils.escapeEcmaScript(JsonUtil.toJson(message)));
        ThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cordovaWebView.loadUrl(script);
            }
        });
    }

    public JSBridge getJsBridge(){
        return this.jsBridge;
    }

    /**
     * Fires and forgets the callback registered under the message's response id, passing the
     * response data with a null status. How null is read depends on the callback:
     * CordovaPluginCallbackWrapper reports it as an error, while DefaultCallback forwards it
     * unchanged. Exceptions are handed to ExceptionHandler instead of propagating into the
     * JavaScript interface call.
     */
    public void handleResponse(Message message){
        if (message == null){
            return;
        }

        try{
            String responseId = message.getResponseId();
            CallBackFunction func = callbacks.remove(responseId);
            if (func != null){
                func.onCallBack(message.getResponseData(), null);
            }
        }catch (Exception e){
            ExceptionHandler.getInstance().handle(e);
        }
    }

    /**
     * Turns a native handler's result into a response Message carrying the page's callbackId, and
     * returns it through sendResponse. The wrapper is held weakly, so a callback that outlives the
     * wrapper sends nothing.
     */
    public class DefaultCallback implements CallBackFunction{
        public String callbackId;
        public WeakReference<CordovaWebviewJsbridgeWrapper> wrapperRef;
        public DefaultCallback(String callbackId, CordovaWebviewJsbridgeWrapper jsBridgeWrapper){
            this.callbackId = callbackId;
            wrapperRef = new WeakReference<CordovaWebviewJsbridgeWrapper>(jsBridgeWrapper);
        }
        @Override
        public void onCallBack(Object data, String status) {
            LogUtil.debug("BLUEPRINT_JS", "js call result: "+status+", data="+JsonUtil.toJson(data));
            CordovaWebviewJsbridgeWrapper wrapper = null;
            if (wrapperRef != null){
                wrapper = wrapperRef.get();
            }
            if (wrapper == null){
                return;
            }

            Message resp = new Message();
            resp.setResponseId(callbackId);
            resp.setResponseData(data);
            resp.setStatus(status);
            wrapper.sendResponse(resp);
        }
    }


    /**
     * Splits incoming traffic. A non-empty responseId marks an answer to an earlier native call.
     * Anything else is a request, whose optional callbackId decides whether the handler's answer
     * is sent back to the page.
     */
    public void handleJsMessage(Message message){
        if (message == null){
            return;
        }

        String responseId = message.getResponseId();
        try{
            if (!TextUtils.isEmpty(responseId)) {
                //处理native回调js的数据
                handleResponse(message);
            }else {
                // Without a callback id the answer is dropped: a callback with no wrapper sends nothing.
                CallBackFunction callBackFunction = new DefaultCallback(null, null);
                String callbackId = message.getCallbackId();
                if (!TextUtils.isEmpty(callbackId)){
                    callBackFunction = new DefaultCallback(callbackId, this);
                }
                LogUtil.debug("BLUEPRINT_JS", "js call:"+message.toString());

                //默认处理方式
                JSONObject jsonObj = message.getData();
                // A request needs data containing a "sign", which names the handler. Without data
                // or sign the message is ignored and the callback is never invoked.
                if (jsonObj != null){
                    String sign = jsonObj.getString("sign");
                    if (sign == null){
                        return;
                    }
                    // The fastjson object is re-serialised into an org.json object, because
                    // invokeNativeHandler also serves the Cordova nativeCall path, which passes
                    // org.json data.
                    invokeNativeHandler(new org.json.JSONObject( jsonObj.toJSONString() ), callBackFunction);
                }
            }
        } catch (Exception e) {
            ExceptionHandler.getInstance().handle(e);
        }
    }

    /**
     * Reads "sign", an optional "args" object and "host" from the request. When host equals
     * Hoster.getAppKey() and the sign is one of the JS API's handle names, the host JS API handles
     * it. Otherwise any request goes to the bridgeHandler as a message named "IO". With neither,
     * the callback gets error code 1. Exceptions thrown by a handler are answered with error code
     * 2 "failed", and an exception anywhere else with the plain string "error!".
     */
    public void invokeNativeHandler(org.json.JSONObject data, final CallBackFunction func) {
        try {
            LogUtil.debug("BLUEPRINT_JS", "js call:" + data.toString());
            String sign = data.optString("sign");
            org.json.JSONObject args = data.optJSONObject("args");
            String host = data.optString("host");


            boolean isInternal = (host != null && host.equals(Hoster.getAppKey()));

            if (isInternal && Hoster.getJsApi() != null && Hoster.getJsApi().getHandleNames() != null
                    && Hoster.getJsApi().getHandleNames().contains(sign)) {
                if(pageContext!=null){
                    try{
                        // The args are passed as JSON text, or null when the request has no args
                        // object.
                        Hoster.getJsApi().handle(pageContext,pageContext.getUserUniId(), sign, args != null ? args.toString() : null, func);
                    }catch(Exception e){
                        ExceptionHandler.getInstance().handle(e);
                        func.onCallBack(BridgeUtil.error(2, "failed"), Message.STATUS_FAIL);
                    }
                }else {
                    // Without a page context, the host API is called only when the web view's
                    // context is a CordovaAppActivity, which then serves as the page. Otherwise
                    // nothing runs and func receives no answer.
                    if(cordovaWebView.getContext() instanceof CordovaAppActivity){
                        CordovaAppActivity activity = (CordovaAppActivity)cordovaWebView.getContext();
                        try{
                            Hoster.getJsApi().handle(activity,activity.getUserUniId(), sign, args != null ? args.toString() : null, func);
                        }catch(Exception e){
                            ExceptionHandler.getInstance().handle(e);
                            func.onCallBack(BridgeUtil.error(2, "failed"), Message.STATUS_FAIL);
                        }
                    }
                }

            } else if (bridgeHandler != null) {
                try{
                    Message message = new Message();
                    // The whole request, sign and host included, becomes the message data under
                    // the fixed handler name "IO".
                    message.setData(JSON.parseObject(data.toString()));
                    message.setHandlerName("IO");

                    bridgeHandler.handler(message, func);
                }catch(Exception e){
                    ExceptionHandler.getInstance().handle(e);
                    func.onCallBack(BridgeUtil.error(2, "failed"), Message.STATUS_FAIL);
                }
            }else{
                func.onCallBack(BridgeUtil.error(1, "not register handler!"), Message.STATUS_FAIL);
            }
        } catch (Exception e){
            ExceptionHandler.getInstance().handle(e);
            func.onCallBack("error!", Message.STATUS_FAIL);
        }


    }

    public void initJsBridge(){
        // A plain android WebView gets a JSBridge directly. For any other view type, the class
        // named by BpConfig.webViewConfig.getJsBridgeClassName() is loaded and must have a public
        // constructor taking this wrapper. addJavascriptInterface is called through Reflector with
        // (Object, String) parameter types, so any view exposing that signature works. If loading
        // or registration fails, the error is reported, no interface is registered, and jsBridge
        // stays null.
        View view = cordovaWebView.getView();

        if (view instanceof WebView){
            jsBridge = new JSBridge(this);

                Reflector.invokeMethod( view,
                        "addJavascriptInterface",
                        new Reflector.TypedObject(jsBridge, Object.class),
                        new Reflector.TypedObject("JSBridge", String.class));
        }else {
            String sysRuntimeClassName = BpConfig.webViewConfig.getJsBridgeClassName();
            try {
                Class sysRuntimeClass = ContextUtil.getContext().getClassLoader().loadClass(sysRuntimeClassName);
                Constructor constructor = sysRuntimeClass.getConstructor(CordovaWebviewJsbridgeWrapper.class);
                Object sysRuntimeInstance = constructor.newInstance(this);
                Reflector.invokeMethod(view,"addJavascriptInterface",
                        new Reflector.TypedObject( sysRuntimeInstance, Object.class),
                        new Reflector.TypedObject("JSBridge", String.class));
            } catch (Exception e) {
                ExceptionHandler.getInstance().handle(e);
            }
        }
    }


    //发送消息答复给js
    public void sendResponse(Message message){
        // Responses use the same dispatch channel as any other native-to-page message.
        sendMessageToJs(message);
    }
}
