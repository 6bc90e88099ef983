/*
 * Builds a HostEnv for a user and an app. createHostEnv collects the host version name and device
 * info, adding the app key and the global display settings. It then adds app settings and role
 * tags read from the user's AppInfo table, the user profile, an AppEnv derived from the AppID,
 * server addresses and the parsed start parameters. Every step writes fields on the same HostEnv
 * object, and the helper methods skip their work when their inputs are missing.
 */
package com.zalderia.blueprint.framework.appenv;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.zalderia.blueprint.accountmanager.AccountManager;
import com.zalderia.blueprint.appmanager.db.AppInfoDB;
import com.zalderia.blueprint.apppackage.AppFileUtil;
import com.zalderia.blueprint.database.AppInfo;
import com.zalderia.blueprint.host.Hoster;
import com.zalderia.blueprint.host.model.BpAccount;
import com.zalderia.blueprint.host.model.BpAppServerInfo;
import com.zalderia.blueprint.net.message.model.RoleIdentity;
import com.zalderia.blueprint.storage.DBController;
import com.zalderia.blueprint.storage.wrapper.ISQLiteDatabase2;
import com.zalderia.blueprint.util.AppID;
import com.zalderia.blueprint.util.ContextUtil;
import com.zalderia.blueprint.util.DeviceInfo;
import com.zalderia.blueprint.util.DeviceUtil;
import com.zalderia.blueprint.util.ExceptionHandler;
import com.zalderia.blueprint.util.JsonUtil;

import java.io.File;
import java.util.Map;

public class HostEnvUtil {

	/**
	 * Returns without changes when the env is null, the user id is empty or the AppID is invalid.
	 * Otherwise it looks up the app by its domain-and-server id in that user's database.
	 */
	public static void fillAppInfo(HostEnv hostEnv, String userId,
			AppID pureAppID) {
		if (hostEnv == null) {
			return;
		}

		if (TextUtils.isEmpty(userId) || AppID.isInValid(pureAppID)) {
			return;
		}

		ISQLiteDatabase2 db = DBController.getInstance().getUserDatabase(
				userId);
		AppInfoDB appInfoDb = new AppInfoDB(db);
		AppInfo appInfo = appInfoDb.getAppInfo(pureAppID
				.getAppIdWithDomainServer());

		if (appInfo != null) {
			hostEnv.setAppSetting(appInfo.getAppSettings());
			// Role tags are stored on the AppInfo as JSON and parsed here into RoleIdentity
			// objects.
			hostEnv.setRoleTags(JsonUtil.parseList(appInfo.getUserRoleTags(),
					RoleIdentity.class));
		}
	}

	/**
	 * Server addresses come from one of three sources: the account's entry for serverId, the
	 * account's own defaults when that entry is missing, or the manifest meta-data when no account
	 * exists for userId.
	 */
	public static void fillServerInfo(HostEnv env, String serverId,
			String userId) {

		if (env == null) {
			return;
		}
		
		BpAccount account = AccountManager.getInstance().getAccount(userId);
		if(account == null){
			// No account: read the server settings from the manifest meta-data
			try {
                Context context = Hoster.getContext();
                ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA);
				// Any failure here, such as absent meta-data, is passed to ExceptionHandler and
				// leaves the remaining fields unchanged; getInt yields 0 when server_port is
				// absent.
				env.setWebServerUrl(applicationInfo.metaData.getString("web_server_url"));
				env.setServerIp(applicationInfo.metaData.getString("server_host"));
				env.setServerPort(applicationInfo.metaData.getInt("server_port"));
			} catch (Exception e) {
				ExceptionHandler.getInstance().handleException(e);
			}
			// This path returns before setServerId, so serverId stays unset.
			return;
		}
		BpAppServerInfo appServerInfo = account.getServerInfo(serverId);

		if (appServerInfo != null) {
			env.setWebServerUrl(appServerInfo.getBpWebUrl());
			env.setServerIp(appServerInfo.getBpServerAddress());
			env.setServerPort(appServerInfo.getBpServerPort());
		} else {
			env.setWebServerUrl(account.getWebServerUrl());
			env.setServerIp(account.getServerIp());
			env.setServerPort(account.getServerPort());
		}
		env.setServerId(serverId);
	}

	public static HostEnv createHostEnv(String userId, AppID pureAppID,
			String startParam,int version) {

		HostEnv hostEnv = new HostEnv();
		String hostVersion = getAppVersionName();
		hostEnv.setNativeVersion(hostVersion);

		DeviceInfo deviceInfo = DeviceUtil.getDeviceInfo();
		// The SDK version is set to the host's version name, the same string stored as
		// nativeVersion.
		deviceInfo.setSdkVersion(hostVersion);


		
		try {
			// If the app key cannot be read, the error is logged and the build continues without
			// it.
			deviceInfo.setAppKey(Hoster.getAppKey());
		} catch (Exception e) {
			ExceptionHandler.getInstance().handleException(e);
		}

		fillDeviceSettings(deviceInfo);

		hostEnv.setDevice(deviceInfo);

		fillAppInfo(hostEnv, userId, pureAppID);

		if (!TextUtils.isEmpty(userId)) {
			hostEnv.setUser(Hoster.getUserInfo(AccountManager.getInstance()
					.getAccount(userId), userId));
		}

		if (!AppID.isInValid(pureAppID)) {
			AppEnv appEnv = new AppEnv();
			appEnv.setAppId(pureAppID.getAppIdWithDomain());
			appEnv.setAppIdWithServer(pureAppID.getAppIdWithServer());
			appEnv.setUniqueAppId(pureAppID.getAppIdWithDomainServer());
			appEnv.setDomain(pureAppID.getDomain());
			appEnv.setServerId(pureAppID.getServerID());
			// The source directory depends on the user, so without a user id sourcePath stays
			// null; version is passed on to AppFileUtil.getSourceDir.
			if(!TextUtils.isEmpty(userId)){
				File sourceDir = AppFileUtil.getSourceDir(userId,
						pureAppID.getAppIdWithDomainServer(), version);
				if (sourceDir != null) {
					appEnv.setSourcePath(sourceDir.getAbsolutePath());
				}
			} 
			hostEnv.setAppEnv(appEnv);
		} else {
			// An invalid AppID still gets an empty AppEnv, so the result always carries a non-null
			// AppEnv.
			hostEnv.setAppEnv(new AppEnv());
		}

		fillServerInfo(hostEnv, pureAppID.getServerID(), userId);

		if (!TextUtils.isEmpty(startParam)) {
			hostEnv.setStartParameters(JsonUtil.toJSONObject(startParam));
		}

		return hostEnv;
	}

	/**
	 * Returns an empty string when the package manager cannot find this package.
	 */
	public static String getAppVersionName(){
		PackageManager pm = ContextUtil.getContext().getPackageManager();
		String versionName;
		try {
			PackageInfo packageInfo = pm.getPackageInfo(ContextUtil.getContext().getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			versionName = "";
		}
		return versionName;
	}

    /**
     * Copies lang, bottomBarHeight and navigationBarHeight from the host's global params only when
     * each value has the expected type. For example, a bottomBarHeight stored as a Long or a
     * String is ignored and the device keeps its current value.
     */
    public static void fillDeviceSettings(DeviceInfo device) {
        Map<String, Object> globalParams = Hoster.getGlobalParams();
        if (globalParams != null){
            Object lang = globalParams.get("lang");
            if (lang != null && lang instanceof String) {
                device.setLang((String) lang);
            }
			
			Object bottomBarHeight = globalParams.get("bottomBarHeight");
            if (bottomBarHeight != null && bottomBarHeight instanceof Integer) {
                device.setBottomBarHeight((Integer) bottomBarHeight);
            }
			
			Object navigationBarHeight = globalParams.get("navigationBarHeight");
            if (navigationBarHeight != null && navigationBarHeight instanceof Integer) {
                device.setNavigationBarHeight((Integer) navigationBarHeight);
            }
        }
    }

}
