package com.zalderia.blueprint.database;

import com.zalderia.blueprint.util.WithoutProguard;

/**
 * The app.json of an app package: the app's id and the package version, plus the folder the
 * package was read from.
 */
@WithoutProguard
public class AppJson {

	public String appId;

	public int version;

	public String appPackagePath;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getAppPackagePath() {
		return appPackagePath;
	}

	public void setAppPackagePath(String appPackagePath) {
		this.appPackagePath = appPackagePath;
	}
}
