/*
 * Holds the host integration as static state: the BpHost, the JsApi and a global parameter map,
 * each stored by its setter and returned by its getter. getContext, getUserInfo and the notify
 * methods dereference the stored host, so setHost must run first. Account online and offline
 * events become a BpAccount carrying only a user id plus a BpNotify of type 1 or 2, delivered
 * through notifyHost.
 */
package com.zalderia.blueprint.host;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.zalderia.blueprint.host.model.BpAccount;
import com.zalderia.blueprint.host.model.BpNotify;
import com.zalderia.blueprint.host.model.BpUser;
import com.zalderia.blueprint.host.model.BpUserSerializer;
import com.zalderia.blueprint.util.JsonUtil;
import com.zalderia.blueprint.util.LogUtil;
import com.zalderia.blueprint.util.ThreadUtil;

import java.util.Map;

/**
 * 供Host调用的工具类
 */
public class Hoster {

	public static BpHost host;
	public static JsApi jsApi;
	public static Map<String,Object> globalParams;

	public static String getAppKey() throws Exception {
		// Reads the bpAppKey meta-data value from this application's manifest entry; a failed
		// package lookup propagates through the throws clause.
		String appKey = getContext().getPackageManager()
				.getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA)
				.metaData.getString("bpAppKey");
		// A missing key yields null from getString, which isEmpty treats like an empty value, so
		// both cases end in this exception.
		if(TextUtils.isEmpty(appKey)){
			throw new Exception("appKey 不能为空 ! 请到AndroidManifest.xml中设置!");
		}
		return appKey;
	}

	public static BpHost getHost() {
		return host;
	}

	public static Context getContext() {
		return getHost().getContext();
	}

	public static JsApi getJsApi() {
		return jsApi;
	}

	public static Map<String, Object> getGlobalParams() {
		return globalParams;
	}

	/**
	 * 获取用户信息
	 */
	public static BpUser getUserInfo(BpAccount account, String userId) {
		// Returns null without asking the host when the account is null or the user id is null or
		// empty.
		if (account!=null && !TextUtils.isEmpty(userId)) {
			return getHost().getUserInfo(account, userId);
		}
		return null;
	}

	public static void registerUserSerializer(){
		JsonUtil.registerSerializer(BpUser.class, new BpUserSerializer());
	}


	/**
	 * notify account online to host
	 */
	public static void notifyAccountOnline(String userId) {
		// A null user id still yields a non-null account, so notifyHost goes ahead with it.
		BpAccount account = BpAccount.newInstanceFromUserId(userId);
		BpNotify notify = new BpNotify(1);
		notifyHost(account, notify);
	}

	/**
	 * notify account offline to host
	 */
	public static void notifyAccountOffline(String userId) {
		BpAccount account = BpAccount.newInstanceFromUserId(userId);
		BpNotify notify = new BpNotify(2);
		notifyHost(account, notify);
	}

	/**
	 * notify host
	 */
	public static void notifyHost(final BpAccount account, final BpNotify notify) {
		// Nothing happens if either argument is null; otherwise the log line and the host callback
		// both run inside the Runnable given to ThreadUtil.execute.
		if (account!=null && notify!=null) {
			ThreadUtil.execute(new Runnable() {
				@Override
				public void run() {
					LogUtil.info("BLUEPRINT", "notify host---account="+account.getUserId()+",type="+ notify.type);
					getHost().onBpNotify(account, notify);
				}
			});
		}
	}

	public static void setHost(BpHost host) {
		Hoster.host = host;
	}


	public static void setEncryption(IEncryption encryption) {
	}

	public static void setJsApi(JsApi jsApi) {
		Hoster.jsApi = jsApi;
	}

	public static void setGlobalParams(Map<String, Object> globalParams) {
		Hoster.globalParams = globalParams;
	}
}
