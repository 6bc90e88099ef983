/*
 * Exposes the SDK's public entry points to the host app through a process-wide singleton. The
 * static init creates INSTANCE once, after it sets up file locations, the core BpInstance, the
 * framework and a connectivity receiver; getInstance returns null until then. Account, sync and
 * app-list calls mostly log and delegate to BpInstance, AccountManager and AppUtil, and the sync
 * calls are skipped while ContextUtil reports the app in the background. The registration methods
 * hand host implementations of capabilities, drivers, the JS API and encryption to static holders.
 * The open-page methods turn an app id plus optional config into an Intent for CordovaAppActivity
 * or DebugAuthActivity, and notifyApp posts events on RxBus.
 */
package com.zalderia.blueprint;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.zalderia.blueprint.accountmanager.AccountManager;
import com.zalderia.blueprint.appmanager.AppUtil;
import com.zalderia.blueprint.apppackage.model.BpApp;
import com.zalderia.blueprint.base.BpSchema;
import com.zalderia.blueprint.capture.capture.Capture;
import com.zalderia.blueprint.capture.capture.ILocationCapture;
import com.zalderia.blueprint.capture.capture.IOpenCardCapture;
import com.zalderia.blueprint.capture.capture.IQrcodeCapture;
import com.zalderia.blueprint.capture.capture.ISendWXCapture;
import com.zalderia.blueprint.capture.capture.IShareMessageCapture;
import com.zalderia.blueprint.capture.capture.ITransferMessage;
import com.zalderia.blueprint.capture.capture.ITransferOrderCapture;
import com.zalderia.blueprint.capture.driver.base.AbsDriver;
import com.zalderia.blueprint.capture.driver.base.DriverHolder;
import com.zalderia.blueprint.framework.FrameworkInstance;
import com.zalderia.blueprint.framework.debug.DebugActivity;
import com.zalderia.blueprint.framework.debug.DebugAuthActivity;
import com.zalderia.blueprint.framework.ui.activity.AppSettingActivity;
import com.zalderia.blueprint.framework.ui.activity.CordovaAppActivity;
import com.zalderia.blueprint.host.BpHost;
import com.zalderia.blueprint.host.Callback;
import com.zalderia.blueprint.host.Hoster;
import com.zalderia.blueprint.host.IEncryption;
import com.zalderia.blueprint.host.JsApi;
import com.zalderia.blueprint.host.model.BpAccount;
import com.zalderia.blueprint.host.model.BpAppServerInfo;
import com.zalderia.blueprint.host.model.NotifyAppAction;
import com.zalderia.blueprint.net.message.core.channelv2.buz.GDChannelMaintainer;
import com.zalderia.blueprint.netnotify.ServerNotify;
import com.zalderia.blueprint.syncmanager.AppManager;
import com.zalderia.blueprint.util.AppID;
import com.zalderia.blueprint.util.CollectionUtil;
import com.zalderia.blueprint.util.ContextUtil;
import com.zalderia.blueprint.util.ExceptionHandler;
import com.zalderia.blueprint.util.JsonUtil;
import com.zalderia.blueprint.util.LantuFileLocationConfig;
import com.zalderia.blueprint.util.LogUtil;
import com.zalderia.blueprint.util.PermissionUtil;
import com.zalderia.blueprint.util.RxBus;
import com.zalderia.blueprint.util.StringUtil;
import com.zalderia.blueprint.util.ThreadUtil;
import com.zalderia.blueprint.util.WithoutProguard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 蓝图SDK对宿主开放的接口
 */
@WithoutProguard
public class BpSDKInstance {
    public static final String TAG="BpSDKInstance";
    /**
     * Assigned only by init, and only after every subsystem it sets up exists, so a non-null value
     * means initialization has finished.
     */
    public static BpSDKInstance INSTANCE;

    public static BpSDKInstance getInstance() {
        return INSTANCE;
    }

    /**
     * Registers a new ConnectionChangeReceiver for connectivity changes, guarded by the broadcast
     * permission from PermissionUtil so that only senders holding it reach the receiver. Each call
     * adds another receiver instance; init calls it once.
     */
    public static void registerReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        String permission = PermissionUtil.getBroadcastPermission();
        context.registerReceiver(new ConnectionChangeReceiver(), filter, permission, null);
    }

    /**
     * Copies a Bitmap given under the loadingBackground key into a static field of
     * CordovaAppActivity, so it affects the next app page shown. Values of other types, and null
     * or empty maps, leave the field unchanged.
     */
    private void setLoadingBackground(Map<String, Object> params) {
        if (!CollectionUtil.isEmpty(params)) {
            Object imageObject = params.get("loadingBackground");
            if (imageObject != null && imageObject instanceof Bitmap) {
                CordovaAppActivity.loadingBackground = (Bitmap) imageObject;
            }
        }
    }


    /**
     * Passes null for both file-root arguments.
     */
    public static synchronized void init(BpHost blueprintHost) {
        init(blueprintHost,null,null);
    }
    /**
     * Synchronized and idempotent: a second call returns at once, even with different paths. File
     * locations are configured first, then BpInstance and the framework, and sdkVersion is filled
     * last, after the singleton is published.
     */
    public static synchronized void init(BpHost blueprintHost,String fileRootPathName,String fileRootName) {
        if (INSTANCE != null) {
            return;
        }
        LantuFileLocationConfig.init(blueprintHost.getContext(),fileRootPathName,fileRootName);
        BpInstance.init(blueprintHost);
        FrameworkInstance.initialize();
        registerReceiver(blueprintHost.getContext());
        INSTANCE = new BpSDKInstance();
        BpSchema.sdkVersion = getSdkVersion();
    }

    /**
     * Reads the versionName of the context's own package, which is the host app's package because
     * this code runs inside it. A failed lookup prints the stack trace and returns an empty
     * string; an unset versionName gives null.
     */
    public static String getSdkVersion() {
        PackageManager manager = ContextUtil.getContext().getPackageManager();
        String version = "";
        try {
            PackageInfo packageInfo = manager.getPackageInfo(ContextUtil.getContext().getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }


    /*********************************************************
     * 开放的具体业务接口
     *********************************************************/

    /**
     * 判断是否存在该用户
     */
    public boolean hasAccount(String userId) {
        LogUtil.info("BLUEPRINT", "hasAccount:"+userId);
        return BpInstance.getInstance().hasAccount(userId);
    }

    /**
     * 添加一个用户用于同步
     */
    public boolean addAccount(final BpAccount bpAccount) {
        // The account is stored first. The user-info fetch is scheduled in the background whether
        // or not adding succeeded, while the server-info update runs only on success and then
        // decides the returned value.
        LogUtil.info("BLUEPRINT", "addAccount:"+ JsonUtil.toJson(bpAccount));
        boolean ret = BpInstance.getInstance().addAccount(bpAccount);
        //异步获取用户信息
        ThreadUtil.runOnBackground(new Runnable() {
            @Override
            public void run() {
                Hoster.getUserInfo(bpAccount,bpAccount.getUserId());
            }
        });
        //添加成功后保存该用户的服务信息
        if(ret){
            ret = initHostBpServerInfo(bpAccount.getUserId());
        }
        return ret;
    }

    /**
     * Saves the host-provided server infos for this user through AccountManager, and its boolean
     * becomes addAccount's result.
     */
    private boolean initHostBpServerInfo(String userId) {
        return AccountManager.getInstance().updateServerInfos(userId,AppUtil.getHostServerInfos(userId));
    }

    /**
     * 开始同步数据和应用列表
     */
    public void startSync(String userId) {
        LogUtil.info("BLUEPRINT", "startSync:"+userId);
        //只有前台状态才执行
        if (ContextUtil.isForeground()) {
            BpInstance.getInstance().startSync(userId);
        }
    }

    /**
     * 处理服务端推送的同步通知
     *
     * @param notifyContent 推送的通知内容（JSON）
     * @param userId   要同步的数据的账户
     */
    public void notify(String userId, String notifyContent) {
        LogUtil.info("BLUEPRINT", "BpSDKInstance:notify:"+userId+";"+notifyContent);
        // A null parse result ends the call without any sync.
        ServerNotify serverNotify = JsonUtil.fromJson(notifyContent, ServerNotify.class);
        if (serverNotify == null) {
            return;
        }

        // syncType selects the scope: syncBehavior syncs data for the given server, application
        // syncs that server's app list, and any other value, including a missing one, runs a full
        // sync for the server.
        if (TextUtils.equals("syncBehavior", serverNotify.getSyncType())) {
            BpInstance.getInstance().syncData(userId, serverNotify.getServerId());
        } else if (TextUtils.equals("application", serverNotify.getSyncType())) {
            BpInstance.getInstance().syncApp(userId, serverNotify.getServerId());
        } else {
            BpInstance.getInstance().startSync(userId, serverNotify.getServerId());
        }
    }

    /**
     * 移除某个账户
     */
    public void removeAccount(String userId) {
        LogUtil.info("BLUEPRINT", "removeAccount:"+userId);
        BpInstance.getInstance().removeAccount(userId);
    }

    /**
     * 移除所有账户
     */
    public void removeAllAccount() {
        LogUtil.info("BLUEPRINT", "removeAllAccount");
        BpInstance.getInstance().removeAllAccount();
    }

    /**
     * 获取某个用户下的所有应用列表 此处使用同步调用
     */
    public List<BpApp> getAllAppList(String userId) {
        LogUtil.info("BLUEPRINT", "BpSDKInstance:getAllAppList:"+userId);
        // Returns an empty list before BpInstance exists. Otherwise the list from BpInstance,
        // which may be null, has each app's unread count overwritten from AppManager, so the
        // returned objects carry current counts.
        if (BpInstance.getInstance() == null) {
            return new ArrayList<>();
        } else {
            List<BpApp> bpApps = BpInstance.getInstance().getAppList(userId);
            if (bpApps != null) {
                for (BpApp app : bpApps) {
                    int unreadCount = AppManager.getInstance().getUnreadCount(userId, app.getAppId());
                    app.setUnreadCount(unreadCount);
                }
            }
            return bpApps;
        }
    }

    public List<BpApp> getAppList(String userId) {
        LogUtil.info("BLUEPRINT", "BpSDKInstance:getAppList:"+userId);
        // When the host supplied any server infos for this user, this method returns an empty list
        // and only getAllAppList reports apps.
        if(AppUtil.getHostServerInfos(userId).size()>0){
            return new ArrayList<>();
        }
        List<BpApp> bpApps = getAllAppList(userId);
        List<BpApp> res = new ArrayList<>();
        if (bpApps != null) {
            for (BpApp app : bpApps) {
                // Keeps apps whose domain equals the user's domain and whose isHidden bit 0 is
                // clear: isHidden 2 gives 2 & 1 = 0 and is kept, while 3 gives 1 and is dropped.
                if(TextUtils.equals(StringUtil.getDomain(userId),AppID.fromFormatString
                        (app.getAppId()).getDomain()) && (app.getIsHidden() & 0X01) == 0){
                    res.add(app);
                }
            }
        }
        return res;
    }

    /**
     * 获取某个用户下的所有应用未读消息数
     */
    public List<Map<String, Object>> queryUnreadCount(String userId) {
        LogUtil.info("BLUEPRINT", "BpSDKInstance:queryUnreadCount:"+userId);
        List<Map<String, Object>> counts = new ArrayList<>();

        // Counts come from getAllAppList, which has just refreshed them from AppManager. Each map
        // splits the formatted id into the id with server, the domain and the server id.
        List<BpApp> bpApps = getAllAppList(userId);
        if (bpApps != null) {
            for (int i = 0; i < bpApps.size(); i++) {
                Map<String, Object> count = new HashMap<>();
                BpApp bpApp = bpApps.get(i);
                AppID appIdObj = AppID.fromFormatString(bpApp.getAppId());
                String appId = appIdObj.getAppIdWithServer();
                String domain = appIdObj.getDomain();
                String serverId = appIdObj.getServerID();
                int unreadCount = bpApp.getUnreadCount();
                count.put("appId", appId);
                count.put("appDomain", domain);
                count.put("serverId", serverId);
                count.put("unreadCount", unreadCount);
                counts.add(count);
            }
        }

        return counts;
    }

    /**
     * 同步某个用户的应用列表
     */
    public void syncAppList(String userId) {
        LogUtil.info("BLUEPRINT", "syncAppList:"+userId);
        //只有前台状态才执行
        if (ContextUtil.isForeground()) {
            BpInstance.getInstance().syncApp(userId);
        }
    }

    /**
     * 绑定加密、解密
     */
    public void registerEncryption(IEncryption encryption) {
        LogUtil.info("BLUEPRINT", "BpSDKInstance:registerEncryption:"+encryption);
        Hoster.setEncryption(encryption);
    }

    /**
     * 绑定全局属性
     */

    public void setProperties(Map<String, Object> hostProperties) {
        LogUtil.info("BLUEPRINT","setProperties:"+ JsonUtil.toJson(hostProperties));
        Hoster.setGlobalParams(hostProperties);
    }

    /**
     * 注册jsapi，用于web交互
     */
    public void registerJsApi(JsApi jsApi) {
        LogUtil.info("BLUEPRINT","registerJsApi");
        Hoster.setJsApi(jsApi);
    }

    /**
     * 事件驱动操作
     */
    public void registerDriver(AbsDriver driver) {
        // The driver is stored by the DriverHolder singleton, not by this instance.
        LogUtil.info("BLUEPRINT","BpSDKInstance:registerDriver:"+driver);
        DriverHolder.getInstance().register(driver);
    }

    /**
     * 注册transfer能力，用于消息的传递和转发
     */
    public void registerCapture(ITransferMessage transferMessageCapture) {
        // Each registerCapture overload forwards to the matching static setter on Capture. Java
        // picks the overload from the argument's declared type, so an object implementing several
        // of these interfaces needs a cast to choose one.
        Capture.setTransferMessage(transferMessageCapture);
    }

    /**
     * 注册payOrder能力，用于支付蓝图中发起的订单请求
     */
    public void registerCapture(ITransferOrderCapture transferOrderCapture) {
        Capture.setTransferOrderCapture(transferOrderCapture);
    }

    /**
     * 注册获取地址的能力
     */
    public void registerCapture(ILocationCapture locationCapture) {
        Capture.setLocationCapture(locationCapture);
    }

    public void registerCapture(IQrcodeCapture qrcodeCapture) {
        Capture.setQrcodeCapture(qrcodeCapture);
    }

    public void registerCapture(ISendWXCapture sendWXCapture) {
        Capture.setSendWXCapture(sendWXCapture);
    }

    public void registerCapture(IShareMessageCapture shareMessageCapture) {
        Capture.setShareMessageCapture(shareMessageCapture);
    }

    public void registerCapture(IOpenCardCapture openCardCapture) {
        Capture.setOpenCardCapture(openCardCapture);
    }

    /**
     * 打开日志
     */
    public void enableLog() {
        // Only lowers LogUtil's level to DEBUG; no method here raises it again.
        LogUtil.setLogLevel(Log.DEBUG);
    }

    /**
     * 修改应用顶置、置顶
     */
    public boolean updateAppTop(String userId, String appId, boolean isTop, long topTime) {
        LogUtil.info("BLUEPRINT", "BpSDKInstance:updateAppTop:" + userId + ";" + appId + ";" + isTop + ";" + topTime);
        return AppUtil.updateAppTop(userId, appId, isTop, topTime);
    }

    /**
     * app进入后台会回调
     */
    public void onAppForeToBack() {
        // Only the flag changes; startSync and syncAppList check it and skip their work while it
        // is false.
        ContextUtil.setForeground(false);
    }

    /**
     * app回到前台会回调
     */
    public void onAppBackToFore() {
        // Returning to the foreground also syncs every account through BpInstance, which must
        // already be initialized.
        ContextUtil.setForeground(true);
        BpInstance.getInstance().syncAllAccount();
    }

    /**
     * 低内存的事件
     */
    public void onLowMemory() {
        // Logs only; nothing is released here.
        LogUtil.info("BLUEPRINT", "BpSDKInstance:onLowMemory");

    }

    /**
     * 调用方法，目前只支持key为-1：按userId、appId、lang查询应用信息
     */
    public boolean execFunc(int key, String param, Callback callback) {
        LogUtil.info("BLUEPRINT", "BpSDKInstance:execFunc:"+key+";"+param);
        // Any key other than -1 returns false without calling the callback. For -1 the callback
        // runs exactly once and true is returned.
        if (key != -1) {
            return false;
        }
        Object result;
        try {
            // The callback receives app info on success, a String error message when userId, the
            // built id or lang is empty, or the thrown exception object itself when parsing or
            // lookup fails.
            JSONObject object = JsonUtil.toJSONObject(param);
            String userId = object.optString("userId");
            String appIdWithDomainServer = buildAppIdWithServerId(object);
            String lang = object.optString("lang");
            if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(appIdWithDomainServer) || TextUtils.isEmpty(lang)) {
                result = "参数错误";
            } else {
                result = AppUtil.getAppInfo(userId, appIdWithDomainServer, lang);
            }
        } catch (Exception e) {
            result = e;
            ExceptionHandler.getInstance().handleException(e);
        }
        callback.onCallback(result);
        return true;
    }

    /**
     * 拼接appIdWithDomainServer
     */
    private String buildAppIdWithServerId(JSONObject object) {
        // optString gives empty strings for missing keys, and those are set on the AppID as they
        // are, replacing any domain or server id parsed from appId.
        String appId = object.optString("appId");
        String serverId = object.optString("serverId");
        String appDomain = object.optString("appDomain");
        AppID appIdObj = AppID.fromFormatString(appId);
        appIdObj.setDomain(appDomain);
        appIdObj.setServerID(serverId);
        return appIdObj.getAppIdWithDomainServer();
    }

    /**
     * 设置应用列表
     */
    public void setAppList(String userId, Map<String, List<String>> serverApps) {
        LogUtil.info("BLUEPRINT", "BpSDKInstance:setAppList:"+userId);
        // Each map key is a domain and each value a list of JSON strings. Every entry is parsed
        // into a BpAppServerInfo, its address validated, tagged with that domain, and its server
        // id checked against the user's domain. Every key must map to a non-null list.
        List<BpAppServerInfo> allValues = new ArrayList<>();
        String userDomain=StringUtil.getDomain(userId);
        for (String domain : serverApps.keySet()) {
            List<String> apps = serverApps.get(domain);
            for (String app : apps) {
                BpAppServerInfo bpAppServerInfo = JsonUtil.fromJson(app, BpAppServerInfo.class);
                bpAppServerInfo.validBpServerAddress();
                bpAppServerInfo.setDomain(domain);
                bpAppServerInfo.validServerId(userDomain);
                allValues.add(bpAppServerInfo);
            }
        }

        // Both stores receive the infos before the app-list sync starts, so the sync runs after
        // they hold the new list.
        AppUtil.saveAppServerInfos(userId, allValues);
        AccountManager.getInstance().updateServerInfos(userId,allValues);
        BpInstance.getInstance().syncApp(userId);
    }

    /**
     * 判断应用是否存在
     */
    public boolean isAppAvailable(@NonNull String userId, @NonNull String appIdWithDomainServer) {
        LogUtil.info("BLUEPRINT","BpSDKInstance:isAppAvailable:"+userId+";"+appIdWithDomainServer);
        // A null domain means the domain comes only from the id itself or, failing that, from the
        // user's domain.
        return isAppAvailable(userId, appIdWithDomainServer, null);
    }



    /**
     * 通过userId domain appId serverId
     */
    public boolean isAppAvailable(@NonNull String userId, @NonNull String appId, String appDomain) {
        LogUtil.info("BLUEPRINT","BpSDKInstance:isAppAvailable:"+userId+";"+appId+";"+appDomain);
        BpInstance instance = BpInstance.getInstance();
        if (instance == null || userId == null || appId == null) {
            return false;
        }
        // A non-empty appDomain overrides any domain parsed from appId; when neither gives one,
        // the user's domain is used.
        AppID appIdObj = AppID.fromFormatString(appId);
        if (!TextUtils.isEmpty(appDomain)) {
            appIdObj.setDomain(appDomain);
        }
        if (!appIdObj.isAppIdWithDomain()) {
            appIdObj.setDomain(StringUtil.getDomain(userId));
        }
        // An app counts as available when AppUtil returns app info for the fully qualified id.
        return AppUtil.getAppInfo(userId, appIdObj.getAppIdWithDomainServer()) != null;
    }

    /**
     * 通知某个应用，某个事件动作
     */
    public boolean notifyApp(String appId, Object data, String triggerKey, String userId) {
        LogUtil.info("BLUEPRINT", "BpSDKInstance:notifyApp:"+appId+";"+userId+";"+triggerKey+";"+data);
        // Returns false without posting when any argument is empty or the app is unavailable.
        // Otherwise RxBus subscribers receive a NotifyAppAction carrying appId exactly as given.
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(triggerKey)
                || TextUtils.isEmpty(userId) || !isAppAvailable(userId, appId)) {
            return false;
        }
        NotifyAppAction appData = NotifyAppAction.newInstance(userId, appId, triggerKey, data);
        RxBus.getInstance().post(appData);
        return true;
    }


    /**
     * @param userId
     * @param appId             可以通过 serverId、domain、appId的格式
     * @param appExtraDataParam 蓝图的初始化赋值
     */
    @Deprecated
    public void openAppPage(@NonNull Context context, @NonNull String userId, @NonNull String appId, @NonNull Object appExtraDataParam) {
        LogUtil.info("BLUEPRINT_UI", "openPage:"+userId+";"+appId+";"+JsonUtil.toJson(appExtraDataParam));
        Intent intent = new Intent();
        // appId here must already be in the domain-and-server form, since it is compared with the
        // current page's id and stored as appIdWithDomainServer.
        setIfNeedSingleTop(context, appId, intent);
        intent.putExtra("userId", userId);
        intent.putExtra("appIdWithDomainServer", appId);
        // A null value adds no appExtraData extra; the overload below passes null despite the
        // @NonNull annotation.
        if(appExtraDataParam!=null){
            intent.putExtra("appExtraData",JsonUtil.toJson(appExtraDataParam));
        }
        intent.setClass(context, CordovaAppActivity.class);
        context.startActivity(intent);
        // The account is marked as having opened an app after startActivity returns.
        AccountManager.getInstance().onAppOpened(userId);
    }

    @Deprecated
    public void openAppPage(@NonNull Context context, @NonNull String userId, @NonNull String appId) {
        String appIdWithDomainServer = appId;
        LogUtil.info("BLUEPRINT_UI", "openPage:"+userId+";"+appId);
        // A bare id is qualified with the user's domain before delegating with no extra data.
        AppID appIdObj = AppID.fromFormatString(appId);
        if (!appIdObj.isAppIdWithDomain()) {
            appIdObj.setDomain(StringUtil.getDomain(userId));
        }
        appIdWithDomainServer = appIdObj.getAppIdWithDomainServer();
        openAppPage(context,userId,appIdWithDomainServer,null);
    }


    public void openAppPage2(@NonNull Context context, @NonNull String userId, @NonNull String appId) {
        LogUtil.info("BLUEPRINT_UI", "openAppPage2:"+userId+";"+appId);
        // appId must be a JSON string with appId, serverId, parameters or appAddress keys, because
        // openAppPage3 parses it as JSON rather than as a formatted id.
        openAppPage3(context,userId,appId,null);
    }

    /**
     * Availability is checked on the raw appId, while the posted action carries the id rebuilt
     * with appDomain, domain and serverId from appIdConfig.
     */
    public boolean notifyApp(String appId, Object data, String triggerKey, String userId, Map<String, Object> appIdConfig) {
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(triggerKey)
                || TextUtils.isEmpty(userId) || !isAppAvailable(userId, appId)) {
            return false;
        }
        String newAppId = buildAppIdWithServerId(appId,userId,appIdConfig);
        NotifyAppAction appData = NotifyAppAction.newInstance(userId, newAppId, triggerKey, data);
        RxBus.getInstance().post(appData);

        return true;
    }


    public void openAppPage3(@NonNull Context context, @NonNull String userId, @NonNull String appId, Map<String, Object> appIdConfig) {
        LogUtil.info("BLUEPRINT_UI", "openAppPage3:"+userId+";"+appId+";"+JsonUtil.toJson(appIdConfig));
        // When appId is not JSON, or names neither an app nor an address, nothing opens and
        // onAppOpened is not called.
        Bundle bundle = buildOpenAppParameters(userId,appId,appIdConfig);
        if(bundle == null){
            return;
        }
        // Set before startActivity so the new page can read the background.
        setLoadingBackground(appIdConfig);
        Intent intent = new Intent();
        setIfNeedSingleTop(context, bundle.getString("appIdWithDomainServer"), intent);
        intent.putExtras(bundle);
        String appAddress = bundle.getString("appAddress");
        String debugUrl = bundle.getString("debugUrl");
        // An appAddress in the JSON, or a debugUrl in the config, routes the launch through
        // DebugAuthActivity.
        if(!TextUtils.isEmpty(appAddress) || !TextUtils.isEmpty(debugUrl)){
            intent.setClass(context, DebugAuthActivity.class);
        }else{
            intent.setClass(context, CordovaAppActivity.class);
        }

        context.startActivity(intent);
        // A zero transition is possible only from an Activity context; other contexts open with
        // the default animation.
        if(context instanceof Activity){
            ((Activity) context).overridePendingTransition(0,0);
        }
        AccountManager.getInstance().onAppOpened(userId);
    }

    /**
     * Unlike the open-page methods, the id is passed on unchanged, no single-top flag is set, and
     * onAppOpened is not called.
     */
    public void openAppSettingPage(@NonNull Context context, @NonNull String userId, @NonNull String appIdWithDomainServer) {
        LogUtil.info("BLUEPRINT", "BpSDKInstance:openAppSettingPage:"+userId+";"+appIdWithDomainServer);
        Intent intent = new Intent();
        intent.putExtra("userId", userId);
        intent.putExtra("appIdWithDomainServer", appIdWithDomainServer);
        intent.setClass(context, AppSettingActivity.class);
        context.startActivity(intent);
    }

    /**
     * Returns null when appId is not a JSON object or has neither appId nor appAddress. Otherwise
     * the bundle always holds userId, appExtraData and appIdWithDomainServer, plus appAddress and
     * debugUrl when present.
     */
    private Bundle buildOpenAppParameters(@NonNull String userId, @NonNull String appId, Map<String, Object> appIdConfig) {
        Bundle bundle = new Bundle();
        JSONObject object = JsonUtil.toJSONObject(appId);
        if(object != null){
            //参数结构使用JSON格式
            String idStr = object.optString("appId");
            String serverId = object.optString("serverId");
            AppID appIdObj = AppID.fromFormatString(idStr);
            // The JSON serverId is set even when it is empty.
            appIdObj.setServerID(serverId);
            JSONObject appExtraData = object.optJSONObject("parameters");
            String appAddress = object.optString("appAddress");
            if(TextUtils.isEmpty(idStr) && TextUtils.isEmpty(appAddress)){
                return null;
            }

            String debugUrl = null;
            if(!CollectionUtil.isEmpty(appIdConfig)){
                // An appDomain entry replaces any domain parsed from appId. Its value must be a
                // String or the cast throws. The domain entry applies only if no domain is set
                // after that.
                if(!TextUtils.isEmpty((String)appIdConfig.get("appDomain"))){
                    appIdObj.setDomain((String)appIdConfig.get("appDomain"));
                }
                Object temp = appIdConfig.get("domain");
                if(temp!=null){
                    String s = temp.toString();
                    if(!appIdObj.isAppIdWithDomain()){
                        appIdObj.setDomain(s);
                    }
                }

                // Kept as text here and written after appAddress below, so a config debugUrl wins
                // over the address for the debugUrl extra.
                temp = appIdConfig.get("debugUrl");
                if(temp != null){
                    debugUrl = temp.toString();
                }
            }

            // Without a domain by this point, the user's domain fills it; with one, AppID checks
            // the server id against the user's domain.
            if(!appIdObj.isAppIdWithDomain()){
                appIdObj.setDomain(StringUtil.getDomain(userId));
            }else{
                appIdObj.validServerIDWithAccountDomain(StringUtil.getDomain(userId));
            }
            bundle.putString("userId",userId);
            try {
                if(appExtraData == null){
                    appExtraData = new JSONObject();
                }
                JSONObject source = null;
                if(!CollectionUtil.isEmpty(appIdConfig)){
                    // The config's source must be a JSONObject. Otherwise the cast throws, the
                    // catch passes the exception to ExceptionHandler, and appExtraData is saved
                    // without a source; when source is absent the default is {"type":0}.
                    source = (JSONObject)appIdConfig.get("source");
                }
                if(source == null){
                    source = new JSONObject();
                    source.put("type",0);
                }

                appExtraData.put("source",source);
            }catch (Exception e){
                ExceptionHandler.getInstance().handleException(e);
            }
            bundle.putString("appExtraData",JsonUtil.toJson(appExtraData));
            if(!TextUtils.isEmpty(appAddress)){
                bundle.putString("appAddress",appAddress);
                // The address doubles as debugUrl, so any appAddress sends the launch to
                // DebugAuthActivity.
                bundle.putString("debugUrl",appAddress);
            }
            if(!TextUtils.isEmpty(debugUrl)){
                bundle.putString("debugUrl",debugUrl);
            }

            // With no appId in the JSON, the id is read from the appid query parameter of debugUrl
            // if set, else of appAddress. For example, a query of appid=a1 gives a1, and a missing
            // parameter sets a null id.
            if(TextUtils.isEmpty(idStr)){
                //只能从appAddress或者debugUrl中解析出appId，进而拼装出appIdWithDomainServer
                try {
                    Uri appAddressUri = null;
                    if(!TextUtils.isEmpty(debugUrl)){
                        appAddressUri = Uri.parse(debugUrl);
                    }else if(!TextUtils.isEmpty(appAddress)){
                        appAddressUri = Uri.parse(appAddress);
                    }
                    if(appAddressUri != null){
                        idStr = appAddressUri.getQueryParameter("appid");
                        appIdObj.setAppId(idStr);
                    }
                }catch (Exception e){
                    LogUtil.error(e);
                }
            }

            bundle.putString("appIdWithDomainServer",appIdObj.getAppIdWithDomainServer());


        }else{
            return null;
        }
        return  bundle;
    }

    public void openDebugActivity(Context context, String userId) {
        LogUtil.info("BLUEPRINT", "BpSDKInstance:openDebugActivity:"+userId);
        // A null context or an empty userId opens nothing.
        if( context == null || TextUtils.isEmpty(userId)){
            return;
        }
        Intent intent = new Intent(context, DebugActivity.class);
        intent.putExtra("userId",userId);
        context.startActivity(intent);
    }

    public void openDebugActivity(Context context, String userId, boolean isDebug) {
        LogUtil.info("BLUEPRINT", "BpSDKInstance:openDebugActivity:"+userId+";"+isDebug);
        if( context == null || TextUtils.isEmpty(userId)){
            return;
        }
        Intent intent = new Intent(context, DebugActivity.class);
        intent.putExtra("userId",userId);
        // The same as the overload above, plus an isDebug extra for DebugActivity.
        intent.putExtra("isDebug",isDebug);
        context.startActivity(intent);
    }

    /**
     * Uses the same domain rules as buildOpenAppParameters, but a non-empty config always sets
     * serverId, to null when the key is absent. An empty appId yields null.
     */
    private String buildAppIdWithServerId(String appId, String userId, Map<String, Object> appIdConfig) {
        if(TextUtils.isEmpty(appId)){
            return null;
        }
        AppID appIdObj = AppID.fromFormatString(appId);
        if(!CollectionUtil.isEmpty(appIdConfig)){
            if(!TextUtils.isEmpty((String)appIdConfig.get("appDomain"))){
                appIdObj.setDomain((String)appIdConfig.get("appDomain"));
            }

            Object temp = appIdConfig.get("domain");
            if(temp!=null){
                String s = temp.toString();
                if(!appIdObj.isAppIdWithDomain()){
                    appIdObj.setDomain(s);
                }
            }
            appIdObj.setServerID((String)appIdConfig.get("serverId"));
        }

        if(!appIdObj.isAppIdWithDomain()){
            appIdObj.setDomain(StringUtil.getDomain(userId));
        }else{
            appIdObj.validServerIDWithAccountDomain(StringUtil.getDomain(userId));
        }
        return appIdObj.getAppIdWithDomainServer();
    }

    /**
     * Outside a CordovaAppActivity the flag is always set. Inside one it is set only when the
     * target id equals the page's current id, so reopening the same app reuses the top activity
     * instead of stacking a copy.
     */
    private void setIfNeedSingleTop(@NonNull Context context, @NonNull String appIdWithDomainServer, Intent intent) {
        if (context instanceof CordovaAppActivity) {
            String currentIdWithServer = ((CordovaAppActivity) context).getAppIdObj().getAppIdWithDomainServer();
            if (currentIdWithServer.equals(appIdWithDomainServer)) {
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
    }

    public void useHostLongSession(){
        // Switches the shared GDChannelMaintainer to the host's long session; nothing here
        // switches it back.
        GDChannelMaintainer.shared().setUseHostLongSession(true);
    }
}
