/*
 * Opens a page named in the args, either as a new CordovaAppActivity for the same user and app or
 * as a web view dialog over the current activity. exec parses the args as AppPageInfo, makes a
 * relative address absolute with resolveUrl, then picks the path by actionType; any value other
 * than the dialog type opens a new page. The callback reports success once the dialog is shown or
 * the activity start is requested, not when the page has loaded.
 */
package com.zalderia.blueprint.framework.driver;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.WebView;

import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.apppackage.model.AppPageInfo;
import com.zalderia.blueprint.capture.driver.base.AbsDriver;
import com.zalderia.blueprint.capture.driver.base.DriverCallback;
import com.zalderia.blueprint.framework.ui.activity.CordovaAppActivity;
import com.zalderia.blueprint.util.ExceptionHandler;
import com.zalderia.blueprint.util.LantuFileLocationConfig;

import java.net.URI;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 打开应用的另一个页面
 * <p>
 * args (AppPageInfo): {url: 页面地址, 相对地址按应用首页解析; actionType: "NewPage"(默认) | "NewDialog";
 * dataObject / data: 交给新页面的数据}
 * <p>
 * NewPage 打开新的页面窗口(同一用户、同一应用), 页面数据作为启动参数 (appExtraData) 传入, 地址以 extra
 * "pageUrl" 传入; NewDialog 在当前页面上以对话框显示该地址。关闭用 closeWindow。
 */
public class OpenWindowDriver extends AbsDriver {

    public static final String EXTRA_PAGE_URL = "pageUrl";

    @Override
    public String getSign() {
        return "openWindow";
    }

    @Override
    public void exec(IPageContext con, JSONObject data, final DriverCallback onCallback) {
        // Both paths need an Activity: one to start the new screen from, or one to own the dialog
        // and run code on the UI thread.
        if (con == null || !(con.context() instanceof Activity)) {
            onCallback.onFailed(null);
            return;
        }
        AppPageInfo pageInfo = AppPageInfo.fromJsonString(data.toString());
        if (pageInfo == null || TextUtils.isEmpty(pageInfo.getUrl())) {
            onCallback.onFailed("参数为空!");
            return;
        }
        final Activity activity = (Activity) con.context();
        final String url = resolveUrl(con, pageInfo.getUrl());
        try {
            if (AppPageInfo.ACTION_TYPE_NEW_DIALOG.equals(pageInfo.getActionType())) {
                // The dialog and its web view must be created on the UI thread, so success is
                // reported from inside the posted runnable.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showDialog(activity, url);
                        onCallback.onSuccess();
                    }
                });
                return;
            }
            Intent intent = new Intent(activity, CordovaAppActivity.class);
            intent.putExtra("userId", con.getUserUniId());
            if (con.getAppIdObj() != null) {
                intent.putExtra("appIdWithDomainServer", con.getAppIdObj().getAppIdWithDomainServer());
            }
            // dataObject takes precedence over data, and only one of them ends up in appExtraData,
            // as JSON text.
            if (pageInfo.getDataObject() != null) {
                intent.putExtra("appExtraData", pageInfo.getDataObject().toString());
            } else if (pageInfo.getData() != null) {
                intent.putExtra("appExtraData", new JSONArray(pageInfo.getData()).toString());
            }
            intent.putExtra(EXTRA_PAGE_URL, url);
            activity.startActivity(intent);
            onCallback.onSuccess();
        } catch (Exception e) {
            ExceptionHandler.getInstance().handle(e);
            onCallback.onFailed(e.getMessage());
        }
    }

    /**
     * A new web view is built for every call. Touching outside the dialog closes it.
     */
    public final void showDialog(Activity activity, String url) {
        WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.loadUrl(url);
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(webView);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * A URL with a scheme stays as it is; a relative one is resolved against the app's home page.
     */
    public static String resolveUrl(IPageContext con, String url) {
        // Any "://" in the string counts as a scheme, even one inside a query. Without an app id
        // there is no home page to resolve against, so the url is returned as given.
        if (url.contains("://") || con.getAppIdObj() == null) {
            return url;
        }
        try {
            String home = LantuFileLocationConfig.newInstance().getAppHomeUrl(con.getUserUniId(),
                    con.getAppIdObj().getAppIdWithDomainServer(), con.getVersion());
            if (TextUtils.isEmpty(home)) {
                return url;
            }
            // URI resolution replaces the last segment of the home address. A home ending in
            // ".../www/index.html" turns "list/detail.html" into ".../www/list/detail.html", and
            // "../a.html" into ".../a.html".
            return URI.create(home).resolve(url).toString();
        } catch (Exception e) {
            ExceptionHandler.getInstance().handle(e);
            return url;
        }
    }
}
