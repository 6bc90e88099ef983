/*
 * Holds the identity and location of one app as plain fields with getters and setters;
 * HostEnvUtil.createHostEnv fills it from an AppID.
 */
package com.zalderia.blueprint.framework.appenv;

import com.zalderia.blueprint.util.WithoutProguard;

@WithoutProguard
public class AppEnv {

	/**
	 * appId holds the domain-qualified id, appIdWithServer the server-qualified one, and
	 * uniqueAppId the id qualified by both domain and server, as createHostEnv sets them.
	 */
	@Deprecated
	public String appId;
	public String appIdWithServer;
	public String serverId;
	public String domain;
	public String uniqueAppId;
	/**
	 * Absolute path of the app's source directory; null when there was no user id or no directory
	 * was found.
	 */
	public String sourcePath;
	public String appAddress;

	
	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setAppIdWithServer(String appIdWithServer) {
		this.appIdWithServer = appIdWithServer;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public void setUniqueAppId(String uniqueAppId) {
		this.uniqueAppId = uniqueAppId;
	}

	public void setSourcePath(String sourcePath) {
		this.sourcePath = sourcePath;
	}

	public String getAppId() {
		return appId;
	}

	public String getAppIdWithServer() {
		return appIdWithServer;
	}

	public String getServerId() {
		return serverId;
	}

	public String getDomain() {
		return domain;
	}

	public String getUniqueAppId() {
		return uniqueAppId;
	}

	public String getSourcePath() {
		return sourcePath;
	}

	public String getAppAddress() {
		return appAddress;
	}

	public void setAppAddress(String appAddress) {
		this.appAddress = appAddress;
	}
	
	
}
