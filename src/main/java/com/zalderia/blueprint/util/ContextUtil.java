/*
 * Holds the process-wide Context set through init and a foreground flag, and starts services with
 * that Context.
 */
package com.zalderia.blueprint.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * 全局 Application Context 和应用前后台状态。
 */
public class ContextUtil {

	private static Context context;

	/**
	 * volatile so a value set on one thread is seen by readers on others.
	 */
	private static volatile boolean foreground;

	static void init(Context ctx) {
		// Keeping the application context instead of the given one avoids holding an Activity; if
		// getApplicationContext returns null, the given context is kept.
		context = ctx == null ? null : (ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx);
	}

	public static Context getContext() {
		return context;
	}

	/**
	 * 应用是否在前台。
	 */
	public static boolean isForeground() {
		return foreground;
	}

	public static void setForeground(boolean isForeground) {
		foreground = isForeground;
	}

	/**
	 * 同 setForeground：应用进入前台 / 退到后台。
	 */
	public static void setAppForeground(boolean isForeground) {
		setForeground(isForeground);
	}

	/**
	 * 用全局 Context 启动服务；没有 Context 或系统拒绝启动时返回 null。
	 */
	public static ComponentName startService(Intent intent) {
		if (context == null) {
			LogUtil.warn("BLUEPRINT", "startService without context: " + intent);
			return null;
		}
		// The IllegalStateException becomes a logged null result, so callers only check for null.
		try {
			return context.startService(intent);
		} catch (IllegalStateException e) {
			// 后台时系统不允许启动服务
			LogUtil.error("BLUEPRINT", "startService failed: " + intent, e);
			return null;
		}
	}
}
