/*
 * Data holder describing the device, with public fields plus a getter and setter for each.
 * DeviceUtil.getDeviceInfo fills the id, platform, OS version, manufacturer, model and screen
 * values.
 */
package com.zalderia.blueprint.util;

/**
 * 设备信息（作为 window.host.device 交给页面）。
 */
@WithoutProguard
public class DeviceInfo {

	/**
	 * From DeviceUtil.getDeviceId: ANDROID_ID, a stored 32-character random id, or null when no
	 * context existed.
	 */
	public String deviceId;

	/**
	 * 固定为 "android"。
	 */
	public String platform;

	/**
	 * Build.VERSION.RELEASE, the user-visible version string.
	 */
	public String osVersion;

	public String manufacturer;

	public String model;

	/**
	 * DisplayMetrics.widthPixels, in pixels rather than dp; screenHeight likewise.
	 */
	public int screenWidth;

	public int screenHeight;

	/**
	 * Display scale factor: at 2.0 one dp is two pixels.
	 */
	public float density;

	/**
	 * DeviceUtil.getDeviceInfo leaves this unset, as well as appKey, lang and the two bar heights.
	 */
	public String sdkVersion;

	public String appKey;

	public String lang;

	/**
	 * Boxed so null can mean unknown, separate from a real height of 0.
	 */
	public Integer bottomBarHeight;

	public Integer navigationBarHeight;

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

	public int getScreenWidth() {
		return screenWidth;
	}

	public void setScreenWidth(int screenWidth) {
		this.screenWidth = screenWidth;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	public void setScreenHeight(int screenHeight) {
		this.screenHeight = screenHeight;
	}

	public float getDensity() {
		return density;
	}

	public void setDensity(float density) {
		this.density = density;
	}

	public String getSdkVersion() {
		return sdkVersion;
	}

	public void setSdkVersion(String sdkVersion) {
		this.sdkVersion = sdkVersion;
	}

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public Integer getBottomBarHeight() {
		return bottomBarHeight;
	}

	public void setBottomBarHeight(Integer bottomBarHeight) {
		this.bottomBarHeight = bottomBarHeight;
	}

	public Integer getNavigationBarHeight() {
		return navigationBarHeight;
	}

	public void setNavigationBarHeight(Integer navigationBarHeight) {
		this.navigationBarHeight = navigationBarHeight;
	}
}
