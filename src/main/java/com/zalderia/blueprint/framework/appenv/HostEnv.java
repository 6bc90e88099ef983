/*
 * Collects the runtime environment for a user and an app: user, device, app identity, start
 * parameters, role tags, app settings and server address. Each is held in a public field with an
 * accessor pair, and HostEnvUtil.createHostEnv fills them.
 */
package com.zalderia.blueprint.framework.appenv;

import com.zalderia.blueprint.database.AppConfigModel;
import com.zalderia.blueprint.host.model.BpUser;
import com.zalderia.blueprint.net.message.model.RoleIdentity;
import com.zalderia.blueprint.util.DeviceInfo;
import com.zalderia.blueprint.util.WithoutProguard;

import java.util.List;

import org.json.JSONObject;

@WithoutProguard
public class HostEnv {


	public BpUser user;

	public DeviceInfo device;

	public AppEnv appEnv;

	/**
	 * Stays null when the start parameter string is empty.
	 */
	public JSONObject startParameters;

	/**
	 * roleTags and appSetting stay null when the user's database has no AppInfo row for the app.
	 */
	public List<RoleIdentity> roleTags;
	public List<AppConfigModel> appSetting;

	/**
	 * serverIp, serverPort and webServerUrl come from the account's server entry, the account
	 * defaults or the manifest meta-data; serverPort stays 0 if never set.
	 */
	public String serverIp;
	public int serverPort;
	/**
	 * Set only when an account was found; the manifest path leaves it null.
	 */
	public String serverId;

	public String nativeVersion;// 宿主APP的版本
	public String webServerUrl;//web端地址

	public void setStartParameters(JSONObject startParameters) {
		this.startParameters = startParameters;
	}

	public void setUser(BpUser user) {
		this.user = user;
	}

	public void setDevice(DeviceInfo device) {
		this.device = device;
	}

	public void setAppEnv(AppEnv appEnv) {
		this.appEnv = appEnv;
	}

	public void setRoleTags(List<RoleIdentity> roleTags) {
		this.roleTags = roleTags;
	}

	public void setAppSetting(List<AppConfigModel> appSetting) {
		this.appSetting = appSetting;
	}


	public BpUser getUser() {
		return user;
	}

	public DeviceInfo getDevice() {
		return device;
	}

	public AppEnv getAppEnv() {
		return appEnv;
	}

	public List<RoleIdentity> getRoleTags() {
		return roleTags;
	}

	public List<AppConfigModel> getAppSetting() {
		return appSetting;
	}

	public JSONObject getStartParameters() {
		return startParameters;
	}


	public String getNativeVersion() {
		return nativeVersion;
	}

	public void setNativeVersion(String nativeVersion) {
		this.nativeVersion = nativeVersion;
	}


	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public String getServerIp() {
		return serverIp;
	}

	public int getServerPort() {
		return serverPort;
	}
	
	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public String getServerId() {
		return serverId;
	}


	public void setWebServerUrl(String webServerUrl) {
		this.webServerUrl = webServerUrl;
	}

	public String getWebServerUrl() {
		return webServerUrl;
	}
}
