/*
 * Cordova plugin "ltsdk" that links an app page to the SDK. execute serves five page actions:
 * initApp, login, logout, syncData and nativeCall, the last routed through the
 * CordovaWebviewJsbridgeWrapper built in initialize. afterInitialize is expected next with the
 * page context: it gives the wrapper the context and a DriverBridgeHandler, takes the pending
 * appExtraData, and subscribes to RxBus so SDK events reach the page as window.ltn calls until
 * onDestroy unsubscribes. remapUri and handleOpenForRead serve Cordova files from assets and
 * append window.host to matching scripts. shouldAllowBridgeAccess restricts exec() to the
 * container's own origins.
 */
package com.zalderia.blueprint.framework.ui.util;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.ionicframework.cordova.webview.IonicWebViewEngine;
import com.zalderia.blueprint.BpSDKInstance;
import com.zalderia.blueprint.ConnectionChangeAction;
import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.accountmanager.AccountManager;
import com.zalderia.blueprint.capture.driver.base.DriverBridgeHandler;
import com.zalderia.blueprint.database.AppDataChangeAction;
import com.zalderia.blueprint.framework.ui.activity.CordovaAppPresenter;
import com.zalderia.blueprint.framework.ui.activity.ICordovaAppPage;
import com.zalderia.blueprint.host.model.BpAccount;
import com.zalderia.blueprint.host.model.NotifyAppAction;
import com.zalderia.blueprint.net.message.core.protocol.NetResponse;
import com.zalderia.blueprint.netnotify.DefaultServerRequestAction;
import com.zalderia.blueprint.netnotify.ServerNotifyAction;
import com.zalderia.blueprint.syncmanager.LantuController;
import com.zalderia.blueprint.util.ExceptionHandler;
import com.zalderia.blueprint.util.JsonUtil;
import com.zalderia.blueprint.util.LogUtil;
import com.zalderia.blueprint.util.RxBus;
import com.zalderia.blueprint.util.StringUtil;
import com.zalderia.blueprint.util.ThreadUtil;
import com.zalderia.blueprint.webview.IBpWebViewClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaResourceApi;
import org.apache.cordova.CordovaWebView;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class LtSDKCordovaPlugin extends CordovaPlugin {

    public static String PLUGIN_NAME="ltsdk";

    public IPageContext pageContext;
    public CordovaInterface cordova;
    public CordovaWebView cordovaWebView;
    /**
     * Set by the first onPageFinished. sendAppExtraData waits for it, so push data is not sent to
     * a page that has not finished loading.
     */
    public boolean pageLoadFinish = false;
    public CordovaWebviewJsbridgeWrapper jsbridgeWrapper;
    /**
     * Pending push data for the page. It is cleared once sent, so each value is delivered at most
     * once.
     */
    public String appExtraData;
    public DriverBridgeHandler driverBridgeHandler;

    public Subscription actionSubscription;
    public IBpWebViewClient bpWebViewClient;

    /**
     * initApp
     */
    private void onInitApp(CordovaArgs args, CallbackContext callbackContext) {
        // initApp needs no work and only acknowledges with an empty object.
        callbackContext.success(new JSONObject());
    }

    /**
     * login
     */
    private void onLogin(CordovaArgs args, CallbackContext callbackContext) {
        JSONObject params = args.optJSONObject(0);
        // The first argument is parsed into a BpAccount, and the call succeeds only when
        // addAccount accepts it.
        BpAccount account = JsonUtil.fromJson(params.toString(),BpAccount.class);
        if(BpSDKInstance.getInstance().addAccount(account)){
            callbackContext.success(new JSONObject());
        }else{
            callbackContext.error("failed");
        }
    }

    /**
     * logout
     */
    private void onLogout(CordovaArgs args, CallbackContext callbackContext) {
        JSONObject params = args.optJSONObject(0);
        BpAccount account = JsonUtil.fromJson(params.toString(),BpAccount.class);
        // Removes every account regardless of which account the argument names.
        BpSDKInstance.getInstance().removeAllAccount();
        callbackContext.success(new JSONObject());
    }

    private void onNativeCall(CordovaArgs args, final CallbackContext callbackContext) {
        try {
            // getJSONObject throws when the first argument is not an object. The catch below
            // reports that as "error!".
            JSONObject data = args.getJSONObject(0);
            // Wrapping the CallbackContext lets native handlers answer a Cordova call through the
            // same CallBackFunction interface the postMessage path uses.
            CordovaPluginCallbackWrapper cordovaPluginCallbackWrapper = new CordovaPluginCallbackWrapper(callbackContext);
            jsbridgeWrapper.invokeNativeHandler(data, cordovaPluginCallbackWrapper);
        } catch (Exception e) {
            ExceptionHandler.getInstance().handle(e);
            callbackContext.error("error!");
        }
    }

    private void onSyncData(CordovaArgs args, final CallbackContext callbackContext) {
        // The sync covers the current user on the server that the page's app id names.
        String serverId = pageContext.getAppIdObj().getServerID();
        String accountId = AccountManager.getInstance().getCurrentUserId();
        if(!TextUtils.isEmpty(accountId)){
            // Each NetResponse answers the call: success with an empty object, or an error with
            // the response's state description. A stream failure reports the failure text.
            LantuController.create(accountId, serverId).sync()
                .subscribe(new Subscriber<NetResponse>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        callbackContext.error("同步失败！");
                        LogUtil.error("BLUEPRINT_NET", "同步失败！", e);
                    }

                    @Override
                    public void onNext(NetResponse netResponse) {
                        if(!netResponse.isSuccess()){
                            callbackContext.error(netResponse.getStateDesc());
                        }else{
                            callbackContext.success(new JSONObject());
                        }
                    }
                });
        } else {
            // With no signed-in user the sync fails at once.
            callbackContext.error("同步失败！");
        }
    }

    @Override
    public boolean execute(String action, CordovaArgs args,
                           CallbackContext callbackContext) throws JSONException {
        switch (action) {
            case "initApp":
                onInitApp(args, callbackContext);
                return true;
            case "login":
                onLogin(args, callbackContext);
                return true;
            case "logout":
                onLogout(args, callbackContext);
                return true;
            case "syncData":
                onSyncData(args, callbackContext);
                return true;
            case "nativeCall":
                onNativeCall(args, callbackContext);
                return true;
            default:
                break;
        }
        // Actions not listed fall through to CordovaPlugin.execute, which by default returns false
        // for them.
        return super.execute(action, args, callbackContext);
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        LogUtil.info("BLUEPRINT_JS", "cordova ltsdk init");
        this.cordovaWebView = webView;
        this.cordova = cordova;
        // The wrapper needs the web view, which is first available here, and it registers the
        // JavaScript interface immediately.
        jsbridgeWrapper = new CordovaWebviewJsbridgeWrapper(webView);
    }

    /**
     * 在此方法中初始化context.
     */
    public void afterInitialize(final IPageContext pageContext){
        // Relies on initialize having run, because it configures jsbridgeWrapper.
        this.pageContext = pageContext;
        this.jsbridgeWrapper.setPageContext(pageContext);

        driverBridgeHandler = new DriverBridgeHandler(pageContext);
        jsbridgeWrapper.setBridgeHandler(driverBridgeHandler);
        Bundle bundle = pageContext.getIntentData();
        // The extra data is taken out of the intent bundle, so it is handled once.
        appExtraData = bundle.getString("appExtraData");
        bundle.remove("appExtraData");
        // Events are observed on the main thread. The subscription is kept so onDestroy can end
        // it.
        actionSubscription = RxBus.getInstance().toObservable().observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                if (o == null){
                    return;
                }
                if (cordovaWebView == null){
                    return;
                }

                String appIdWithDomainServer = pageContext.getAppIdObj().getAppIdWithDomainServer();
                String uniId = pageContext.getUserUniId();

                if (o instanceof AppDataChangeAction){
                    AppDataChangeAction dataChangeAction = (AppDataChangeAction) o;
                    //检测uniId是否相同
                    if (!TextUtils.equals(dataChangeAction.getUserUniId(), uniId)){
                        return;
                    }
                    dataChangeAction.filterByApp(appIdWithDomainServer);
                    if (dataChangeAction.getAppInfoChanged()>0
                            || dataChangeAction.getAppSettingChanged()>0
                            || dataChangeAction.getRoleTagsChanged()>0
                            || dataChangeAction.getDataChanged()>0){

                        jsbridgeWrapper.callJsFunction("dataChanged", dataChangeAction);
                    }
                } else if (o instanceof NotifyAppAction){
                    NotifyAppAction notifyAppAction = (NotifyAppAction) o;
                    // App notifications must match both user and app. Their type becomes the name
                    // of the window.ltn function called.
                    if (!TextUtils.equals(notifyAppAction.getUserUniId(), uniId)
                            ||!TextUtils.equals(notifyAppAction.getAppId(), appIdWithDomainServer)){
                        return;
                    }
                    jsbridgeWrapper.callJsFunction(notifyAppAction.getType(), notifyAppAction.getData());
                } else if (o instanceof ConnectionChangeAction){
                    ConnectionChangeAction connectionChangeAction = (ConnectionChangeAction) o;
                    // Connection, server-notify and server-push events are forwarded without any
                    // user or app check.
                    jsbridgeWrapper.callJsFunction("connectionChanged", connectionChangeAction);
                } else if (o instanceof ServerNotifyAction){
                    ServerNotifyAction action = (ServerNotifyAction)o;
                    jsbridgeWrapper.callJsFunction("serverNotify", action.getData());
                } else if (o instanceof DefaultServerRequestAction){
                    DefaultServerRequestAction action = (DefaultServerRequestAction)o;
                    jsbridgeWrapper.callJsFunction("serverPush", action.getRequestType(), action.getRequestData());
                }
            }
        });
    }

    public InputStream appendHost(InputStream originContentInputStream){
        // Returns a stream that reads the original script and then the window.host snippet. If
        // building the snippet fails, the original stream is returned unchanged, and the script
        // loads without window.host.
        try{
            Bundle bundle = pageContext.getIntentData();
            String customData = bundle.getString("appExtraData");
            bundle.remove("appExtraData");
            LogUtil.log("inject " + customData);
            String injectScript = JsInjectUtil.getInjectScript(pageContext, customData,bundle.getString("appAddress"));
            ByteArrayInputStream injectInputStream = new ByteArrayInputStream(injectScript.getBytes("utf-8"));
            return new CatInputStream(originContentInputStream, injectInputStream);
        }catch(Exception e){
            LogUtil.error("BLUEPRINT", "injecthost error ", e);
            return originContentInputStream;
        }
    }

    @Override
    public Uri remapUri(Uri uri) {
        String uriStr = uri.toString();
        if(JsInjectUtil.isInjectScript(uriStr)){
            //注入host
            return Uri.parse("cdvplugin://ltsdk/"+uri.toString());
        }else if (uriStr.contains("cordova.js")) {
            return Uri.parse("file:///android_asset/www/cordova.js");
        }else if (uriStr.contains("cordova_plugins.js")) {
            return Uri.parse("file:///android_asset/www/cordova_plugins.js");
        } else if (uriStr.contains("plugins/")) {
            return  Uri.parse("file:///android_asset/www/" + uriStr.substring(uriStr.indexOf("plugins/")));
        }
        // Returning null leaves the URI as it is.
        return null;
    }

    /**
     * Serves what remapUri sent to "cdvplugin://ltsdk/<original uri>": the original script
     * followed by the injected window.host. A script of the IonicWebView local server
     * (http://localhost/...) is read from the folder that server serves.
     */
    @Override
    public CordovaResourceApi.OpenForReadResult handleOpenForRead(Uri uri) throws IOException {
        Uri origUri = Uri.parse(uri.toString().substring(("cdvplugin://" + PLUGIN_NAME + "/").length()));
        if ("localhost".equals(origUri.getAuthority()) && webView.getEngine() instanceof IonicWebViewEngine) {
            origUri = Uri.fromFile(new File(((IonicWebViewEngine) webView.getEngine()).getServerBasePath(), origUri.getPath()));
        }
        CordovaResourceApi.OpenForReadResult orig = webView.getResourceApi().openForRead(origUri, true);
        // The length is given as -1 because the appended snippet makes the original length wrong.
        return new CordovaResourceApi.OpenForReadResult(orig.uri, appendHost(orig.inputStream), orig.mimeType, -1, null);
    }

    @Override
    public Boolean shouldAllowRequest(String url) {
        return super.shouldAllowRequest(url);
    }

    /**
     * The exec() bridge is for the pages the container loads: the package's files (file:), the
     * local server (http://localhost) and the address the page was opened at (debugUrl, or the
     * pageUrl openWindow gave), not for frames of other sites they show.
     */
    @Override
    public Boolean shouldAllowBridgeAccess(String url) {
        Uri uri = Uri.parse(url);
        // Package files and the local server on its default port, with no explicit port in the
        // URL, are always allowed.
        if ("file".equals(uri.getScheme()) || ("localhost".equals(uri.getHost()) && uri.getPort() == -1)) {
            return true;
        }
        // Only a page that is an ICordovaAppPage has a presenter. Any other page gets no access
        // beyond the two cases above.
        CordovaAppPresenter presenter = pageContext instanceof ICordovaAppPage ? ((ICordovaAppPage) pageContext).getPresenter() : null;
        return presenter != null && (sameOrigin(uri, presenter.debugUrl) || sameOrigin(uri, presenter.pageUrl));
    }

    /**
     * Compares the scheme and the encoded authority, meaning host, port and user info, and ignores
     * path and query. For example, https with h:8080 matches https with h:8080 under any path, but
     * does not match https with h.
     */
    private static boolean sameOrigin(Uri uri, String pageUrl) {
        Uri page = TextUtils.isEmpty(pageUrl) ? null : Uri.parse(pageUrl);
        return page != null && TextUtils.equals(uri.getScheme(), page.getScheme())
                && TextUtils.equals(uri.getEncodedAuthority(), page.getEncodedAuthority());
    }

    @Override
    public boolean onOverrideUrlLoading(String url) {
        // tel: links open the dialer instead of loading in the web view.
        if(url.startsWith("tel:")){
            Intent intent =new Intent(Intent.ACTION_DIAL,Uri.parse(url));
            cordova.getActivity().startActivity(intent);
            return true;
        }
        return super.onOverrideUrlLoading(url);
    }

    @Override
    public Object onMessage(String id, Object data) {
        if (id == "onPageStarted"){
            if (bpWebViewClient != null){
                bpWebViewClient.onPageStarted((String) data);
            }
        } else if (id == "onPageFinished") {
            if (pageContext instanceof ICordovaAppPage){
                LogUtil.debug("BLUEPRINT_UI", "onPageFinished");
                // The cover view is hidden 100 ms after the page finishes loading.
                ThreadUtil.runOnUiThreadDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((ICordovaAppPage) pageContext).hideCoverView();
                    }
                }, 100);
            }
            if (bpWebViewClient != null){
                bpWebViewClient.onPageFinished((String) data);
            }

            pageLoadFinish = true;
            // The pending push data is sent 1000 ms after the page finishes, once pageLoadFinish
            // is already true.
            ThreadUtil.runOnUiThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    sendAppExtraData();
                }
            }, 1000);
        }
        // Returning null leaves the message for other plugins.
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode,resultCode,intent);
        if(driverBridgeHandler!=null){
            // Results of activities started by driver handlers are passed on with the page
            // context.
            driverBridgeHandler.onActivityResult(pageContext,requestCode, resultCode,intent);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent can bring new push data. It is sent at once if the page has loaded, or
        // otherwise by the delayed send after onPageFinished.
        appExtraData = intent.getStringExtra("appExtraData");
        intent.removeExtra("appExtraData");
        sendAppExtraData();
    }


    private void sendAppExtraData(){
        // Missing or empty data is never sent. After a send the field is cleared, so a later call
        // does not repeat it.
        if (pageLoadFinish && !StringUtil.isEmpty(appExtraData)){
            jsbridgeWrapper.callJsFunction("clickPush", appExtraData);
            appExtraData = null;
        }
    }

    public JSBridge getJsBridge(){
        return jsbridgeWrapper.getJsBridge();
    }

    public CordovaWebviewJsbridgeWrapper getJsBridgeWrapper(){
        return jsbridgeWrapper;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Ends the RxBus subscription, so events stop calling into the destroyed page's web view.
        if (actionSubscription != null && !actionSubscription.isUnsubscribed()){
            actionSubscription.unsubscribe();
        }
        actionSubscription = null;
    }

    public void setBpWebViewClient(IBpWebViewClient bpWebViewClient){
        // This client is told of page start and finish by onMessage.
        this.bpWebViewClient = bpWebViewClient;
    }
}
