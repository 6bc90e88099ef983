/*
 * Looks up the WiFi and sensor services through the application context held by ContextUtil, and
 * returns null until that global context exists.
 */
package com.zalderia.blueprint.util;

import android.content.Context;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;

/**
 * 取系统服务（基于全局 Context）；没有 Context 时返回 null。
 */
public class SystemServiceFactory {

	public static WifiManager getWifiManager() {
		return (WifiManager) getService(Context.WIFI_SERVICE);
	}

	public static SensorManager getSensorManager() {
		return (SensorManager) getService(Context.SENSOR_SERVICE);
	}

	private static Object getService(String name) {
		Context context = ContextUtil.getContext();
		return context == null ? null : context.getApplicationContext().getSystemService(name);
	}
}
