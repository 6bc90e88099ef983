package com.zalderia.blueprint.database;

import com.zalderia.blueprint.util.WithoutProguard;

import java.util.List;

/**
 * What the server and the local store know of one app of a user: its ids (AppID forms), name,
 * newest package version, settings and the user's role tags in it.
 */
@WithoutProguard
public class AppInfo {

	public String appId;

	public String appIdWithDomain;

	public String appIdWithDomainServer;

	public String domain;

	public String name;

	public int version;

	public List<AppConfigModel> appSettings;

	/**
	 * JSON text: the user's role identities (RoleIdentity) in this app.
	 */
	public String userRoleTags;

	/**
	 * Resource id of this version's package (a zip), downloaded through the resource protocol.
	 */
	public String packageResourceId;

	/**
	 * Signature of the package: the MD5 (hex) of the zip. A package that does not match is refused.
	 */
	public String packageSign;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppIdWithDomain() {
		return appIdWithDomain;
	}

	public void setAppIdWithDomain(String appIdWithDomain) {
		this.appIdWithDomain = appIdWithDomain;
	}

	public String getAppIdWithDomainServer() {
		return appIdWithDomainServer;
	}

	public void setAppIdWithDomainServer(String appIdWithDomainServer) {
		this.appIdWithDomainServer = appIdWithDomainServer;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public List<AppConfigModel> getAppSettings() {
		return appSettings;
	}

	public void setAppSettings(List<AppConfigModel> appSettings) {
		this.appSettings = appSettings;
	}

	public String getUserRoleTags() {
		return userRoleTags;
	}

	public void setUserRoleTags(String userRoleTags) {
		this.userRoleTags = userRoleTags;
	}

	public String getPackageResourceId() {
		return packageResourceId;
	}

	public void setPackageResourceId(String packageResourceId) {
		this.packageResourceId = packageResourceId;
	}

	public String getPackageSign() {
		return packageSign;
	}

	public void setPackageSign(String packageSign) {
		this.packageSign = packageSign;
	}
}
