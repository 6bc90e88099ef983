/*
 * Receives the results WeChat sends back for requests this app made. onCreate and onNewIntent pass
 * the intent to the WeChat API built from the manifest AppID, and that API calls onReq or onResp.
 * An auth response goes to the static callback that the requesting driver set; the callback is
 * read and cleared before it is answered, so each request is answered at most once. Share and
 * other responses only close the page.
 */
package com.norvaza.kuaixiao.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zalderia.blueprint.capture.driver.base.DriverCallback;
import com.zalderia.blueprint.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信回调页面的公共部分：微信把授权（SendAuth）和分享（SendMessageToWX）的结果交给
 * {包名}.wxapi.WXEntryActivity。授权码交给发起请求的 driver（{@link #callback}）；分享结果只结束本页面。
 */
public abstract class AbsWXEntryActivity extends Activity implements IWXAPIEventHandler {

    /**
     * Manifest meta-data holding the app's WeChat AppID.
     */
    public static final String META_WX_APP_ID = "wx_app_id";

    /**
     * Set by the auth driver before it sends the request; answered once, then cleared.
     */
    public static DriverCallback callback;

    /**
     * Built in onCreate; onNewIntent relies on it, which holds because Android calls onCreate
     * first.
     */
    public IWXAPI wxApi;

    /**
     * The WeChat AppID from the manifest meta-data, or null when it is not set.
     */
    public static String getKey(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                Object value = appInfo.metaData.get(META_WX_APP_ID);
                // Android parses all-digit meta-data values as numbers, so String.valueOf returns
                // the ID as text whatever type it was read as.
                return value == null ? null : String.valueOf(value);
            }
        } catch (Exception e) {
            LogUtil.error("KX_WX", "wx app id", e);
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wxApi = WXAPIFactory.createWXAPI(this, getKey(this), false);
        // False means the intent is not a WeChat callback; the page closes and any pending
        // callback stays set.
        if (!wxApi.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls see this callback instead of
        // the first one.
        setIntent(intent);
        if (!wxApi.handleIntent(intent, this)) {
            finish();
        }
    }

    /**
     * WeChat asking the app for something: nothing is offered.
     */
    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        LogUtil.info("KX_WX", "onResp type=" + resp.getType() + ", errCode=" + resp.errCode);
        if (resp instanceof SendAuth.Resp) {
            deliverAuthResult((SendAuth.Resp) resp);
        }
        finish();
    }

    /**
     * ERR_OK gives {code, state}; the user's cancel gives cancel; any other error fails with
     * WeChat's text.
     */
    public static void deliverAuthResult(SendAuth.Resp resp) {
        DriverCallback cb = callback;
        // Clearing it first means a duplicate response, or one with no request pending, returns
        // without answering.
        callback = null;
        if (cb == null) {
            return;
        }
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            JSONObject result = new JSONObject();
            try {
                result.put("code", resp.code);
                result.put("state", resp.state);
            } catch (JSONException e) {
                // A put failure is only logged; the partly filled result is still passed to
                // onSuccess.
                LogUtil.error("KX_WX", "auth result", e);
            }
            cb.onSuccess(result);
        } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            cb.onCanceled();
        } else {
            // Uses the fixed failure text when WeChat sends no errStr.
            cb.onFailed(resp.errStr != null ? resp.errStr : "微信授权失败");
        }
    }
}
