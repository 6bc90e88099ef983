/*
 * Compares the running SDK level with fixed Android version codes. supportsLocaleContext is the N
 * check, under the name of the feature LanguageUtil decides with it.
 */
package com.zalderia.blueprint.util;

import android.os.Build;

/**
 * 系统版本判断。
 */
public class OsVersionUtils {

	public static boolean isAtLeastHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean isAtLeastN() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
	}

	/**
	 * 能否用 createConfigurationContext 为 Context 单独设置语言（Android 7.0 起）。
	 */
	public static boolean supportsLocaleContext() {
		return isAtLeastN();
	}
}
