/*
 * Opens a packaged web app for one user and app id inside a page that implements ICordovaAppPage.
 * loadArguments reads the intent extras and chooses a debug URL. It then finds the installed
 * version by listing the app directory, sets the gating flags, and unzips and initialises that
 * version to get homeUrl. setupPage and initAppAsync then drive the page: initAppAsync downloads
 * and prepares the package only when needsUpdate is set, then loads the URL, starts the sync
 * service and begins a background update check. The public fields are shared state, read and
 * written both on the caller's thread and inside ThreadUtil jobs.
 */
package com.zalderia.blueprint.framework.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import com.zalderia.blueprint.Constant;
import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.appmanager.AppUtil;
import com.zalderia.blueprint.apppackage.ApplicationResManager;
import com.zalderia.blueprint.buz.DeleteOldApp;
import com.zalderia.blueprint.database.AppInfo;
import com.zalderia.blueprint.framework.R;
import com.zalderia.blueprint.framework.debug.BpDebugUtil;
import com.zalderia.blueprint.syncmanager.AppManager;
import com.zalderia.blueprint.ui.service.BluePrintService;
import com.zalderia.blueprint.util.AppID;
import com.zalderia.blueprint.util.ContextUtil;
import com.zalderia.blueprint.util.DebugUtil;
import com.zalderia.blueprint.util.DeviceNetUtil;
import com.zalderia.blueprint.util.ExceptionHandler;
import com.zalderia.blueprint.util.LanguageUtil;
import com.zalderia.blueprint.util.LantuFileLocationConfig;
import com.zalderia.blueprint.util.LogUtil;
import com.zalderia.blueprint.util.MessageException;
import com.zalderia.blueprint.util.ThreadUtil;
import com.zalderia.blueprint.util.UIUtil;
import com.zalderia.blueprint.util.inter.Consumer;
import com.zalderia.blueprint.util.inter.Producer;

import java.io.File;
import java.io.FilenameFilter;

public class CordovaAppPresenter {
    /**
     * Every UI step goes through this page, and the error paths call page.getActivity() to build
     * messages, so the constructor must receive a page with an activity.
     */
    public ICordovaAppPage page;
    /**
     * prepareAppFiles sets this when no version directory exists and there is no debug URL.
     * refreshApp sets it when the version changed. initAppAsync reads it to decide whether to
     * download and prepare before loading.
     */
    public boolean needsUpdate;

    public String userId; // uniUserId
    public String appIdWithDomainServer;
    /**
     * Parsed lazily from appIdWithDomainServer by getAppIdObj and read from background jobs. It is
     * cached, so a later change to appIdWithDomainServer is not reflected.
     */
    public volatile AppID appId;
    public String extraData;
    /**
     * Taken from the highest numeric entry in the app directory, or from appInfo when that is not
     * positive. It is -1 when neither gives a value, and it selects the version directory used by
     * prepareAppFiles and cleanup.
     */
    public int appVersion;

    public boolean hasUserAndAppId;
    public boolean isFirstOpen;
    public boolean hasAppId;
    public String homeUrl;
    /**
     * A non-empty value overrides the page chosen by loadPageUrl. It also makes loadAppInfo skip
     * the version lookup and makes checkUpdateAsync return at once.
     */
    public String debugUrl;
    public String pageUrl; // the page OpenWindowDriver asked for, instead of the home page
    public ApplicationResManager resManager;
    public AppInfo appInfo;

    public CordovaAppPresenter(ICordovaAppPage page) {
        this.page = page;
    }

    public void onPageShow() {

    }

    public void onPageHide() {

    }

    /**
     * Several threads may reach this, so the field is volatile.
     */
    public AppID getAppIdObj() {
        if (appId == null) {
            appId = AppID.fromFormatString(appIdWithDomainServer);
        }
        return appId;
    }

    public String getExtraData() {
        return extraData;
    }

    public final void loadDebugUrlFromPrefs() {
        if (TextUtils.isEmpty(debugUrl)) {
            // 从配置中读取debug地址
            String url = ContextUtil.getContext().getSharedPreferences(Constant.CONFIG_SP_NAME,
                    Context.MODE_PRIVATE).getString(BpDebugUtil.KEY_APP_URL, null);

            if (TextUtils.isEmpty(url))
                return;

            Uri uri = Uri.parse(url);
            if (TextUtils.isEmpty(uri.getScheme()) || TextUtils.isEmpty(uri.getHost())) {
                url = "http://" + url;
            }

            if (!TextUtils.isEmpty(url)) {
                debugUrl = url;
            }
        }
    }

    /**
     * The order matters. The debug URL must be known before loadAppInfo, which skips the version
     * lookup in debug mode. updateFlags must run before prepareAppFiles, which returns early when
     * hasAppId is false. A MessageException from loadAppInfo or prepareAppFiles reaches the
     * caller.
     */
    public final void loadArguments(Bundle intentData, Bundle savedInstanceState) {
        this.userId = intentData.getString("userId");
        this.appIdWithDomainServer = intentData.getString("appIdWithDomainServer");
        this.extraData = intentData.getString("appExtraData");
        this.debugUrl = intentData.getString("debugUrl");
        this.pageUrl = intentData.getString("pageUrl");
        String appAddress = intentData.getString("appAddress");
        boolean isDebug = intentData.getBoolean("isDebug", false);
        LogUtil.debug("BLUEPRINT", "open app userUniId=" + this.userId + ",appIdWithDomainServer" + this.appIdWithDomainServer);
        loadDebugUrlFromPrefs();
        onBeforeLoad();

        loadAppInfo();// 获取系统和本地已安装列表
        updateFlags();
        onFlagsReady();
        prepareAppFiles();
    }

    /**
     * On a first open the cover is reset to 0 after a 200 delay. Otherwise it is set to 101 at
     * once and hidden after a 30 delay.
     */
    public void setupPage() {
        page.initView();
        setupDebugWebview();

        if (isFirstOpen) {
            ThreadUtil.runOnUiThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    page.setCoverProgress(0);
                }

            }, 200);
        } else {
            page.setCoverProgress(101);
            ThreadUtil.runOnUiThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    page.hideCoverView();
                }

            }, 30);
        }
    }

    /**
     * Priority is debugUrl, then pageUrl, then homeUrl, so homeUrl must already be set by
     * prepareAppFiles when neither of the others is given.
     */
    public final void loadPageUrl() {
        if (!TextUtils.isEmpty(debugUrl)) {
            page.loadUrl(debugUrl);
        } else {
            page.loadUrl(TextUtils.isEmpty(pageUrl) ? homeUrl : pageUrl);
        }
        LanguageUtil.applyLanguage(page.getActivity());
    }

    /**
     * Example: a listing of "3", "5.zip" and "12" gives appVersion 12. An empty or missing
     * directory gives -1, which falls back to appInfo's version if there is a record. With no
     * record it stays -1 and throws. A result of 0 with no record is kept and does not throw.
     */
    public final void loadAppInfo() {
        if (TextUtils.isEmpty(debugUrl)) {
            //调试模式不用读取版本
            appInfo = AppUtil.getAppInfo(userId, appIdWithDomainServer);
            // With no installed record, AppUtil.checkApps runs before the directory is listed, so anything
            // it writes is included in the listing.
            if (appInfo == null && !TextUtils.isEmpty(userId)) {
                // check来获得版本
                AppUtil.checkApps(userId, getAppIdObj().getServerID(), null);
            }
            appVersion = findLatestVersion(listAppVersions()).first;
            if (appVersion <= 0) {
                // check的网络问题
                if (appInfo != null) {
                    appVersion = appInfo.getVersion();
                }
            }
            if (appVersion < 0) {
                throw new MessageException(page.getActivity().getString(R.string.bp_app_no_match_app));
            }
        }
    }

    /**
     * hasAppId gates prepareAppFiles. hasUserAndAppId gates startSyncService and the sync job in
     * scheduleCleanup.
     */
    public final void updateFlags() {

        if (!TextUtils.isEmpty(appIdWithDomainServer)) {
            hasAppId = true;
        } else {
            hasAppId = false;
        }

        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(appIdWithDomainServer)) {
            hasUserAndAppId = true;
        } else {
            hasUserAndAppId = false;
        }
        if (TextUtils.isEmpty(homeUrl)) {
            isFirstOpen = true;
        } else {
            isFirstOpen = true;
        }
    }

    /**
     * The database is initialised even when the directory already existed. A failed unzip or
     * database init becomes a MessageException. If unzipApp reports success but the directory
     * still does not exist, the else branch decides needsUpdate.
     */
    public final void prepareAppFiles() {
        if (!hasAppId) {
            return;
        }
        // 判断设备目录是否存在
        File file = LantuFileLocationConfig.newInstance().getApplicationDirFile(getUserId(), appIdWithDomainServer, appVersion);
        if (!file.exists()) {
            // 解压zip
            if (!AppUtil.unzipApp(getUserId(), appIdWithDomainServer, appVersion)) {
                throw new MessageException(page.getActivity().getString(R.string.bp_app_unzip_fail));
            }
        }
        // 保证db存在
        try {
            AppUtil.initAppDB(getUserId(), appIdWithDomainServer, appVersion);
        } catch (Exception e) {
            throw new MessageException(page.getActivity().getString(R.string.bp_app_db_init_fail));
        }

        if (file.exists()) {
            String home = LantuFileLocationConfig.newInstance().getAppHomeUrl(getUserId(), appIdWithDomainServer, appVersion);
            resManager = AppUtil.getAppResManager(getUserId(), appIdWithDomainServer, appVersion);
            // homeUrl is replaced whenever it differs from the prepared version's home, so after a
            // version change the next loadPageUrl opens the new version.
            if (TextUtils.isEmpty(homeUrl) || !TextUtils.equals(home, homeUrl)) {//首次加载，或更新app版本，则刷新页面
                homeUrl = home;
            }
            needsUpdate = false;
        } else {
            // 文件不存在,有debug Url 就ok了,没有就检查更新
            if (!TextUtils.isEmpty(debugUrl)) {
                needsUpdate = false;
            } else {
                needsUpdate = true;
            }
        }
    }

    public void onBeforeLoad() {

    }

    public void onFlagsReady() {

    }

    public void setupDebugWebview() {
        if (DebugUtil.isDebug() || BpDebugUtil.isDebug()) {
            page.setWebviewDebugable(true);
        }
    }

    /**
     * initAppAsync starts now. The sync and old-version cleanup jobs are posted later, after a
     * 5000 delay, as two independent background runnables. The cleanup reads appVersion when it
     * runs, not when it is scheduled.
     */
    public final void scheduleCleanup() {
        initAppAsync();
        ThreadUtil.runOnUiThreadDelayed(new Runnable() {
            @Override
            public void run() {
                // 同步
                ThreadUtil.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        if (hasUserAndAppId) {
                            AppManager.getInstance().syncApp(userId, appIdWithDomainServer);
                        }

                    }
                });
                // 清理过期文件
                ThreadUtil.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        DeleteOldApp deleteOldApp = new DeleteOldApp();
                        deleteOldApp.deleteOldVersions(getUserId(), appIdWithDomainServer, appVersion);
                    }
                });
            }

        }, 5000);
    }

    /**
     * loadAppInfo can throw here on the calling thread, before initAppAsync is reached. A changed
     * version forces initAppAsync to download and prepare, which refreshes homeUrl.
     */
    public void refreshApp() {
        int oldVersion = appVersion;
        loadAppInfo();
        if (oldVersion != appVersion) {
            // 版本有改变
            needsUpdate = true;
        }
        initAppAsync();
    }

    /**
     * NewerAppDialog's Yes: the newest version already in the app directory (downloaded by
     * checkUpdateAsync) is prepared off the UI thread, then its home page is loaded.
     */
    public void switchToNewVersion() {
        // The producer returns the caught exception instead of throwing it, so the consumer
        // receives either null for success or the exception.
        ThreadUtil.execute(new Producer<Object>() {
            @Override
            public Object produce() {
                try {
                    loadAppInfo();
                    prepareAppFiles();
                } catch (Exception e) {
                    return e;
                }
                return null;
            }
        }, new Consumer<Object>() {
            @Override
            public void accept(Object obj) {
                // MessageException is checked before the general Exception branch so that its own
                // message is shown rather than the generic failure text.
                if (obj instanceof MessageException) {
                    UIUtil.showToast(((MessageException) obj).getMessage());
                } else if (obj instanceof Exception) {
                    ExceptionHandler.getInstance().handle((Exception) obj);
                    UIUtil.showToastRes(R.string.bp_app_init_fail);
                } else if (page != null && page.getActivity() != null) {
                    loadPageUrl();
                }
            }
        });
    }

    /**
     * In debug mode, or with no installed record, appInfo is null, so a blank AppInfo is passed
     * and the page never receives null.
     */
    public final void showCoverView() {
        AppInfo coverInfo = appInfo;
        if (coverInfo == null) {
            coverInfo = new AppInfo();
        }
        coverInfo.setName(AppUtil.getAppName(coverInfo));
        page.showCoverView(coverInfo);
    }

    public final void showCoverAfterProgress() {
        ThreadUtil.runOnUiThreadDelayed(new Runnable() {

            @Override
            public void run() {
                page.setCoverProgress(101);
                showCoverView();
            }
        }, 1000);
    }

    public final void startSyncService() {
        if (hasUserAndAppId) {
            Intent intent = new Intent(page.getActivity(), BluePrintService.class);
            intent.setAction("ACTION_SYNC_ALL");
            intent.putExtra("userId", userId);
            intent.putExtra("serverId", getAppIdObj().getServerID());
            page.getActivity().startService(intent);
        }
    }

    /**
     * Set only while checkUpdateAsync runs updateAppPackage. A check started while another is
     * running returns at once.
     */
    public boolean loading = false;

    /**
     * On a MessageException the page is finished when it is an IPageContext. On any other
     * exception only the generic toast is shown. On success the URL, cover, sync service and
     * update check follow, but only while the page still has an activity.
     */
    public final void initAppAsync() {
        ThreadUtil.execute(new Producer<Object>() {
            @Override
            public Object produce() {
                try {
                    if (needsUpdate) {
                        ensureAppDownloaded(false);
                        prepareAppFiles();
                    }
                } catch (Exception e) {
                    return e;
                }
                return null;
            }
        }, new Consumer<Object>() {
            @Override
            public void accept(Object obj) {

                if (obj != null && obj instanceof MessageException) {
                    MessageException me = (MessageException) obj;
                    UIUtil.showToast(me.getMessage());
                    if (page instanceof IPageContext) {
                        ((IPageContext) page).finish();
                    }
                } else if (obj != null && obj instanceof Exception) {
                    ExceptionHandler.getInstance().handle((Exception) obj);
                    UIUtil.showToastRes(R.string.bp_app_init_fail);
                } else {
                    // 加载地址
                    if (page != null && page.getActivity() != null) {
                        loadPageUrl();

                        if (isFirstOpen) {
                            showCoverAfterProgress();
                        }

                        startSyncService();
                        checkUpdateAsync();
                    }
                }
            }
        });

    }

    public final String getUserId() {
        return userId;
    }

    /**
     * The findLatestVersion result is discarded, so appVersion does not change here. Moving to the
     * downloaded version is left to switchToNewVersion or refreshApp.
     */
    public final void updateAppPackage() {
        ensureAppDownloaded(false);
        findLatestVersion(listAppVersions());
    }

    /**
     * Failures here go only to ExceptionHandler, with no toast, and the page keeps showing its
     * current version.
     */
    public void checkUpdateAsync() {
        if (!TextUtils.isEmpty(debugUrl)) {
            //debug模式 不检测更新
            return;
        }
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                if (loading)
                    return;
                loading = true;

                try {
                    updateAppPackage();
                } catch (Exception e) {
                    ExceptionHandler.getInstance().handle(e);
                }

                loading = false;
            }
        });
    }

    /**
     * Status -1 gives the network-error message when DeviceNetUtil.isNetworkAvailable() is false, and the
     * download-failure message otherwise. Status -2 gives the signature message. Any other status
     * passes.
     */
    public void ensureAppDownloaded(boolean refresh) {
        int status = AppUtil.downloadApp(getUserId(), appIdWithDomainServer, refresh);
        if (status == -1) {
            if (!DeviceNetUtil.isNetworkAvailable()) {
                throw new MessageException(page.getActivity().getString(R.string.bp_app_net_err));
            }
            throw new MessageException(page.getActivity().getString(R.string.bp_app_download_fail));
        } else if (status == -2) {
            throw new MessageException(page.getActivity().getString(R.string.bp_app_check_sign_fail));
        }

    }

    /**
     * Each entry keeps the text after its last separator and before its first dot. For example,
     * "apps/7.zip" becomes "7", and the whole item is kept as the pair's second value. Names that
     * do not parse are reported and skipped. Ties keep the earlier entry. A null array or no
     * numeric names gives (-1, "").
     */
    public final Pair<Integer, String> findLatestVersion(String[] versionPath) {

        Pair<Integer, String> latest = null;

        if (versionPath != null) {

            for (String item : versionPath) {
                try {
                    String name = item;
                    // Only positions above 0 count. A name starting with a separator or a dot
                    // keeps it and fails to parse.
                    int index = name.lastIndexOf(File.separator);
                    if (index > 0) {
                        name = name.substring(index + 1);
                    }

                    index = name.indexOf('.');
                    if (index > 0) {
                        name = name.substring(0, index);
                    }

                    try {
                        int version = Integer.parseInt(name);
                        if (latest == null || version > latest.first) {
                            latest = new Pair<Integer, String>(version, item);
                        }
                    } catch (NumberFormatException e) {
                        ExceptionHandler.getInstance().handle(e);
                    }
                } catch (Exception e) {
                    ExceptionHandler.getInstance().handle(e);
                }
            }
        }

        return latest == null ? new Pair<Integer, String>(-1, "") : latest;
    }

    public String getAppId() {
        return getAppIdObj().getAppId();
    }

    public String getDomain() {
        return getAppIdObj().getDomain();
    }

    public String getAppDir() {
        return LantuFileLocationConfig.newInstance().getApplicationDir(getUserId(), appIdWithDomainServer);
    }

    /**
     * 列出所有APP版本列表
     */
    public String[] listAppVersions() {
        String dir = getAppDir();
        File appDir = new File(dir);
        final String ext = ".";
        return appDir.list(new FilenameFilter() {
            @Override
            public boolean accept(File parent, String name) {
                return name.indexOf(ext) < 0 || name.endsWith(".zip");
            }
        });
    }

}
