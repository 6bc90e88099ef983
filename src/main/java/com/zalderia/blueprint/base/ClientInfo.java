/*
 * Plain data holder describing the device and host app to the server when a connection is set up.
 * It holds no logic: each getter returns its field and each setter overwrites it without checks,
 * so nulls and empty strings pass through as given. The fields are public as well, so they can be
 * read or written directly or through the accessor pairs.
 */
package com.zalderia.blueprint.base;

import com.zalderia.blueprint.util.WithoutProguard;

/**
 * 客户端描述，建立连接（InitConnection）时发给服务器。
 */
@WithoutProguard
public class ClientInfo {

	/**
	 * No format is enforced on any field here; callers fill them in and the values are sent
	 * exactly as set.
	 */
	public String deviceId;

	/**
	 * 固定为 "android"。
	 */
	public String platform;

	public String osVersion;

	public String manufacturer;

	public String model;

	public String packageName;

	public String appVersion;

	public String sdkVersion;

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getSdkVersion() {
		return sdkVersion;
	}

	public void setSdkVersion(String sdkVersion) {
		this.sdkVersion = sdkVersion;
	}
}
