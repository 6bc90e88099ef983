/*
 * Hosts a Cordova web page inside an activity that hands argument parsing, app identity and
 * lifecycle events to a CordovaAppPresenter created in onCreate. onCreate parses the launch
 * arguments first and finishes at once if they fail. Otherwise it inflates the layout, has the
 * presenter set up the page, and then either schedules cleanup or waits for the permission result
 * with code 12000. The cover, progress and watermark methods post their view changes to the UI
 * thread and skip them once the activity is finishing. Permission results go to a synchronized set
 * of callbacks, and activity results in the 11000–11100 range go to the SDK plugin.
 */
package com.zalderia.blueprint.framework.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.accountmanager.AccountManager;
import com.zalderia.blueprint.appmanager.AppDownloadAction;
import com.zalderia.blueprint.apppackage.ApplicationResManager;
import com.zalderia.blueprint.database.AppInfo;
import com.zalderia.blueprint.framework.R;
import com.zalderia.blueprint.framework.ui.util.LtSDKCordovaPlugin;
import com.zalderia.blueprint.framework.ui.view.DebugEnterView;
import com.zalderia.blueprint.framework.ui.view.NewerAppDialog;
import com.zalderia.blueprint.host.Hoster;
import com.zalderia.blueprint.host.model.BpAccount;
import com.zalderia.blueprint.uibase.TitleBarView;
import com.zalderia.blueprint.uibase.WatermarkView;
import com.zalderia.blueprint.util.AppID;
import com.zalderia.blueprint.util.DialogUtil;
import com.zalderia.blueprint.util.ExceptionHandler;
import com.zalderia.blueprint.util.LanguageUtil;
import com.zalderia.blueprint.util.LogUtil;
import com.zalderia.blueprint.util.MessageException;
import com.zalderia.blueprint.util.OsVersionUtils;
import com.zalderia.blueprint.util.PermissionUtil;
import com.zalderia.blueprint.util.ProgressDialogHelper;
import com.zalderia.blueprint.util.Reflector;
import com.zalderia.blueprint.util.ThreadUtil;
import com.zalderia.blueprint.util.UIUtil;
import com.zalderia.blueprint.util.inter.Action0;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.LOG;

public class CordovaAppActivity extends CordovaActivity implements ICordovaAppPage, IPageContext, PermissionUtil.PermissionCallbackHolder {

    /**
     * 启动页对应 代码
     */
    public static Bitmap loadingBackground;
    /**
     * Assigned at the start of onCreate, before super.onCreate. Every getter below dereferences
     * it, so none of them may be called before onCreate has run.
     */
    public CordovaAppPresenter presenter;

    public View topView;
    public View coverView;

    public View progressView;
    public TitleBarView titleBarView;

    public DebugEnterView debugEnterView;
    public WatermarkView watermarkView;

    public ProgressDialogHelper progressDialog;

    /**
     * Acts only on request code 12000 and removes itself first, so it fires once. If every
     * permission was granted it schedules cleanup; otherwise it shows an alert, and closing that
     * alert finishes the activity.
     */
    public PermissionUtil.PermissionCallback permissionCallback = new PermissionUtil.PermissionCallback() {
        @Override
        public void onRequestPermissionResult(IPageContext pageContext, int requestCode, int[] grantResults) {
            if (requestCode == 12000) {
                removePermissionCallback(permissionCallback);
                if (PermissionUtil.allGranted(grantResults)) {
                    presenter.scheduleCleanup();
                } else {
                    DialogUtil.showAlert(pageContext.context(),
                            getString(R.string.bp_base_permission_denied_alert),
                            new Action0() {
                                @Override
                                public void call() {
                                    finish();
                                }
                            });
                }
            }
        }
    };
    /**
     * Backed by a HashSet, so adding the same callback twice keeps one entry.
     */
    public Set<PermissionUtil.PermissionCallback> permissionCallbacks = Collections.synchronizedSet(new HashSet<PermissionUtil.PermissionCallback>());
    /**
     * 是否已经隐藏了cover，用在 hideCover 和 showCover 的竞态情况下
     */
    public boolean coverHidden = false;

    @Override
    public void attachBaseContext(Context base) {
        // Wraps the base context with the chosen language before the activity is attached, so
        // resources resolve in that locale.
        if (OsVersionUtils.supportsLocaleContext()) {
            base = LanguageUtil.applyLanguage(base);
        }
        super.attachBaseContext(base);
    }

    @Override
    public void dismissProgress() {

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

    }

    public CordovaAppPresenter createPresenter() {
        return new CordovaAppPresenter(this);
    }

    @Override
    public String getAppId() {
        return presenter.getAppId();
    }

    @Override
    public AppID getAppIdObj() {
        return presenter.getAppIdObj();
    }

    @Override
    public ApplicationResManager getAppResManager() {
        return presenter.resManager;
    }

    @Override
    public String getDomain() {
        return presenter.getDomain();
    }

    public String getExtraData() {
        return presenter.getExtraData();
    }

    @Override
    public Bundle getIntentData() {
        return getIntent().getExtras();
    }

    @Override
    public CordovaAppPresenter getPresenter() {
        return presenter;
    }

    @Override
    public String getUserUniId() {
        return presenter.userId;
    }

    @Override
    public int getVersion() {
        return presenter.appVersion;
    }

    /**
     * Looks up the account for the presenter's current user id. When no account is found, the
     * watermark is left as it was. This needs watermarkView, which onCreate assigns.
     */
    public final void applyWatermark() {
        // 初始化加水印
        BpAccount account = AccountManager.getInstance().getAccount(presenter.userId);
        if (account != null) {
            watermarkView.setWatermark(account.getWaterMark());
        }
    }

    @Override
    public void hideCoverView() {
        // Set before the UI runnable is posted, so a showCoverView runnable that runs afterwards
        // sees the flag and returns. For example, hide then show leaves the cover hidden.
        coverHidden = true;
        ThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) return;
                progressView.setVisibility(View.GONE);
                coverView.setVisibility(View.GONE);
                watermarkView.setVisibility(View.VISIBLE);
                findViewById(R.id.bp_fragment).setVisibility(View.VISIBLE);
            }
        });

    }

    @Override
    public void initView() {
        // The user-agent preference is set before init() below, which builds the web view.
        super.preferences.set("AppendUserAgent", "app/lantu app/androidwebview");
        progressDialog = new ProgressDialogHelper(this);

        applyWatermark();

        // The static bitmap is used by only one page and then cleared, so the static field stops
        // holding it.
        if (loadingBackground != null) {
            topView.setBackground(new BitmapDrawable(getResources(), loadingBackground));
            loadingBackground = null;
        }

        // init() runs only while appView is null, so a second initView call does not rebuild the
        // web view. The cast assumes the plugin registered under PLUGIN_NAME is an
        // LtSDKCordovaPlugin.
        if (appView == null) {
            init();

            LtSDKCordovaPlugin sdkPlugin = (LtSDKCordovaPlugin) appView.getPluginManager().getPlugin(LtSDKCordovaPlugin.PLUGIN_NAME);
            sdkPlugin.afterInitialize(this);
        }
    }

    @Override
    public boolean isPageActive() {
        return !isFinishing();
    }

    @Override
    public void loadUrl(String url) {
        LogUtil.log("BLUEPRINT_UI", "loadurl-" + url);
        super.loadUrl(url);
    }

    @Override
    public CordovaWebViewEngine makeWebViewEngine() {

        CordovaWebViewEngine engine = super.makeWebViewEngine();

        // 修复webview字体变大的bug
        View webview = engine.getView();


        // The engine exposes only a View, so the WebView methods are called by reflection. A text
        // zoom of 100 keeps page text at normal size whatever the system font scale is.
        Object settings = Reflector.invoke(webview, "getSettings");
        Reflector.invoke(webview, "clearCache",
                new Reflector.TypedObject(false, boolean.class));


        Reflector.invoke(settings, "setTextZoom",
                new Reflector.TypedObject(100, int.class));

        return engine;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        LogUtil.log("BLUEPRINT_JS", "js call: onActivityResult," + "requestCode=" + requestCode);
        // The JS API gets the first look at the result. The Cordova dispatch still runs afterwards
        // for every code.
        if (Hoster.getJsApi() != null && Hoster.getJsApi().isJsApiRequest(requestCode)) {
            Hoster.getJsApi().onActivityResult(requestCode, resultCode, intent);
        }

        // The result callback must be set before super.onActivityResult, which delivers the result
        // to it. For example, code 11050 reaches the SDK plugin, while 12000 does not.
        if (isPluginRequestCode(requestCode)) {
            CordovaPlugin sdkPlugin = appView.getPluginManager().getPlugin(LtSDKCordovaPlugin.PLUGIN_NAME);
            cordovaInterface.setActivityResultCallback(sdkPlugin);
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtil.log("BLUEPRINT_UI", "CordovaAppActivity.OnCreate()");
        presenter = createPresenter();

        try {
            // On failure, super.onCreate is still called before finish, because Android requires
            // an activity's onCreate to call through to super. A MessageException's own text is
            // shown; any other error shows the generic init-failure text.
            presenter.loadArguments(getIntent().getExtras(), savedInstanceState);
        } catch (Exception e) {
            ExceptionHandler.getInstance().handle(e);
            if (e instanceof MessageException) {
                UIUtil.showToast(e.getMessage());
            } else {
                UIUtil.showToastRes(R.string.bp_app_init_fail);
            }
            super.onCreate(savedInstanceState);
            finish();
            return;
        }

        super.onCreate(savedInstanceState);

        // This is the resource overload. It installs the outer layout, whereas the View overload
        // below puts Cordova's web view into bp_fragment inside it.
        setContentView(R.layout.bp_activity_app);
        topView = findViewById(R.id.bp_top);
        debugEnterView = (DebugEnterView) findViewById(R.id.bp_debugView);
        debugEnterView.setUserUniId(presenter.userId);
        coverView = findViewById(R.id.bp_cover);
        progressView = findViewById(R.id.bp_progress);
        watermarkView = (WatermarkView) findViewById(R.id.bp_watermark);
        titleBarView = (TitleBarView) findViewById(R.id.bp_titlebarview);

        presenter.setupPage();

        // Cordova's own logging is cut to errors only.
        LOG.setLogLevel(LOG.ERROR);

        // When this returns true, cleanup is scheduled at once. Otherwise the callback is
        // registered and waits for the result of request 12000.
        if (PermissionUtil.checkAndRequest(this, 12000)) {
            presenter.scheduleCleanup();
        } else {
            addPermissionCallback(permissionCallback);
        }
    }

    @Override
    public void onDestroy() {
        // Reapplies the app language to this activity while it is torn down, as onStop does.
        LanguageUtil.applyLanguage(this);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only codes 12000–12100 are dispatched. Iterating over a copy lets a callback, such as
        // permissionCallback, remove itself during dispatch.
        if (!isPermissionRequestCode(requestCode)) return;
        for (PermissionUtil.PermissionCallback permissionCallback : new ArrayList<>(permissionCallbacks)) {
            permissionCallback.onRequestPermissionResult(this, requestCode, grantResults);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        presenter.onPageShow();
    }

    @Override
    public void onStop() {
        super.onStop();
        presenter.onPageHide();
        LanguageUtil.applyLanguage(this);
    }

    @Override
    public void removePermissionCallback(PermissionUtil.PermissionCallback callback) {
        if (callback != null) {
            permissionCallbacks.remove(callback);
        }
    }


    /**
     * Replaces the default content behaviour: the view is added to the bp_fragment frame, so the
     * title bar, cover and watermark around it stay in place. A null view is ignored.
     */
    @Override
    public void setContentView(View view) {

        ViewGroup parent;
        if (view == null) return;

        // A view can belong to only one parent, so it is detached first; otherwise addView would
        // throw.
        if (view.getParent() != null) {
            parent = (ViewGroup) view.getParent();
            parent.removeView(view);
        }

        FrameLayout fragmentFrame = (FrameLayout) findViewById(R.id.bp_fragment);
        fragmentFrame.addView(view);
    }

    @Override
    public void setCoverProgress(final int progress) {
        ThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) return;
                // A progress of 100 or more hides the progress view and shows the watermark. For
                // example, 40 shows progress and hides the watermark, while 100 or 150 does the
                // reverse.
                if (progress >= 100) {
                    progressView.setVisibility(View.GONE);
                    watermarkView.setVisibility(View.VISIBLE);
                } else {
                    progressView.setVisibility(View.VISIBLE);
                    watermarkView.setVisibility(View.GONE);
                }
            }
        });

    }

    @Override
    public void setUserUniId(String userUniId) {
        this.presenter.userId = userUniId;
        // debugEnterView is null until onCreate finds it. In that case only the presenter's user
        // id is updated.
        if (debugEnterView != null) {
            debugEnterView.setUserUniId(userUniId);
        }
    }

    @Override
    public void setWebviewDebugable(boolean enabled) {
        if (appView == null) {
            return;
        }
        // WebView.setWebContentsDebuggingEnabled exists from API 19. It is static, so it affects
        // every WebView in the process, and it is applied only when the engine's view is a
        // WebView.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }
        View view = appView.getView();
        if (view instanceof WebView) {
            WebView.setWebContentsDebuggingEnabled(enabled);
        }
    }

    @Override
    public void showCoverView(final AppInfo appInfo) {
        ThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) return;
                // Returns if hideCoverView has already run, so a late show cannot bring back a
                // cover that was hidden.
                if (coverHidden) return;
                coverView.setVisibility(View.VISIBLE);
                findViewById(R.id.bp_fragment).setVisibility(View.VISIBLE);
                titleBarView.setTitle(appInfo.getName());
            }
        });
    }

    @Override
    public void showIndeterminateProgress() {
        // Does nothing until initView has created the dialog. The dialog cannot be dismissed by
        // the user, so dismissProgress must close it.
        if (progressDialog != null) {
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    public void showNewerAppDialog(AppDownloadAction pkg) {
        // Posted to the UI thread and skipped if the activity is finishing. The dialog is shown
        // with the tag "update".
        ThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) return;
                NewerAppDialog dialog = new NewerAppDialog();
                dialog.show(getFragmentManager(), "update");
            }
        });
    }

    @Override
    public void toast(String message) {
        UIUtil.showToast(message);
    }

    @Override
    public void addPermissionCallback(PermissionUtil.PermissionCallback permissionCallback) {
        if (permissionCallback != null) {
            permissionCallbacks.add(permissionCallback);
        }
    }

    @Override
    public Context context() {
        return this;
    }

    public String getPageRandomKey() {
        return "";
    }

    /**
     * Inclusive range of 101 codes; it includes the 12000 used by onCreate.
     */
    public boolean isPermissionRequestCode(int requestCode) {
        return requestCode >= 12000 && requestCode <= 12100;
    }

    /**
     * Inclusive range of 101 codes that onActivityResult hands to the SDK plugin.
     */
    public boolean isPluginRequestCode(int requestCode) {
        return requestCode >= 11000 && requestCode <= 11100;
    }

    @Override
    public Activity getActivity() {
        return this;
    }
}
