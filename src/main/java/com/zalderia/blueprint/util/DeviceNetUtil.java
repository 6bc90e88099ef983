/*
 * Tells whether an active network is connected, using the deprecated NetworkInfo API, hence the
 * suppression.
 */
package com.zalderia.blueprint.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态。
 */
public class DeviceNetUtil {

	/**
	 * 是否有已连接的网络。
	 */
	@SuppressWarnings("deprecation")
	public static boolean isNetworkAvailable() {
		// No context or no ConnectivityManager counts as offline.
		Context context = ContextUtil.getContext();
		if (context == null) {
			return false;
		}
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) {
			return false;
		}
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
