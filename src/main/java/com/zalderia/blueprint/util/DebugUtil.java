/*
 * Tells whether the host app is a debuggable build; false while ContextUtil has no context.
 */
package com.zalderia.blueprint.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * 调试状态。
 */
public class DebugUtil {

	/**
	 * 宿主应用是否是可调试（debuggable）的构建。
	 */
	public static boolean isDebug() {
		Context context = ContextUtil.getContext();
		return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}
}
