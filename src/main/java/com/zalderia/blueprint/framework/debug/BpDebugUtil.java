package com.zalderia.blueprint.framework.debug;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalderia.blueprint.Constant;
import com.zalderia.blueprint.util.ContextUtil;

/**
 * Debug settings of the SDK, kept in the SharedPreferences Constant.CONFIG_SP_NAME and written by
 * DebugActivity: the debug switch (web view debugging) and the debug address "app_url" that
 * CordovaAppPresenter loads instead of the app's home page.
 */
public class BpDebugUtil {

	public static final String KEY_DEBUG = "bp_debug";
	public static final String KEY_APP_URL = "app_url";

	public static SharedPreferences getPreferences() {
		return ContextUtil.getContext().getSharedPreferences(Constant.CONFIG_SP_NAME, Context.MODE_PRIVATE);
	}

	public static boolean isDebug() {
		return getPreferences().getBoolean(KEY_DEBUG, false);
	}

	public static void setDebug(boolean debug) {
		getPreferences().edit().putBoolean(KEY_DEBUG, debug).apply();
	}

	public static String getDebugUrl() {
		return getPreferences().getString(KEY_APP_URL, null);
	}

	/**
	 * An empty url removes the debug address.
	 */
	public static void setDebugUrl(String url) {
		SharedPreferences.Editor editor = getPreferences().edit();
		if (url == null || url.trim().length() == 0) {
			editor.remove(KEY_APP_URL);
		} else {
			editor.putString(KEY_APP_URL, url.trim());
		}
		editor.apply();
	}
}
