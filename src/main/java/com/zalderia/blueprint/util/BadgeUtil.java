/*
 * Sets the app icon's unread count, picking the mechanism from the lowercased Build.MANUFACTURER.
 * Devices matched by isHuawei get a content provider call, every other device gets the
 * BADGE_COUNT_UPDATE broadcast, and supportsNotificationBadge marks devices where the count goes
 * on a Notification through setNotificationBadge instead. Both setters pass failures to
 * ExceptionHandler instead of throwing.
 */
package com.zalderia.blueprint.util;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

/**
 * 桌面图标角标。不同厂商的桌面做法不同：
 * <ul>
 * <li>华为/荣耀：调用桌面的 ContentProvider；</li>
 * <li>三星、LG、HTC、索尼等：发送 BADGE_COUNT_UPDATE 广播；</li>
 * <li>小米：角标跟随通知，在通知上设置消息数。</li>
 * </ul>
 */
public class BadgeUtil {

	/**
	 * Matched as substrings of the manufacturer name, not as exact names.
	 */
	private static final String[] BROADCAST_LAUNCHERS = {"samsung", "lg", "htc", "sony", "asus", "zte"};

	private static String manufacturer() {
		// Locale.US keeps the lowercase mapping independent of the device language.
		return Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.US);
	}

	private static boolean isHuawei() {
		String m = manufacturer();
		return m.contains("huawei") || m.contains("honor");
	}

	private static boolean isBroadcastLauncher() {
		String m = manufacturer();
		for (String name : BROADCAST_LAUNCHERS) {
			if (m.contains(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 能否直接设置桌面角标。
	 */
	public static boolean supportsLauncherBadge() {
		// setLauncherBadge does not check this itself; it sends the broadcast on any device
		// isHuawei does not match.
		return isHuawei() || isBroadcastLauncher();
	}

	/**
	 * 角标是否需要通过通知设置。
	 */
	public static boolean supportsNotificationBadge() {
		return manufacturer().contains("xiaomi");
	}

	/**
	 * 设置桌面角标数（0 清除）。
	 */
	public static void setLauncherBadge(int count, Context context) {
		if (context == null) {
			return;
		}
		// The count is attached to the app's launch activity, so an app without a launch intent
		// gets no badge.
		ComponentName launcher = getLauncherComponent(context);
		if (launcher == null) {
			return;
		}
		try {
			if (isHuawei()) {
				// The provider call carries the package, the launch-activity class and the count
				// in a Bundle.
				Bundle extra = new Bundle();
				extra.putString("package", context.getPackageName());
				extra.putString("class", launcher.getClassName());
				extra.putInt("badgenumber", count);
				context.getContentResolver().call(
						android.net.Uri.parse("content://com.huawei.android.launcher.settings/badge/"),
						"change_badge", null, extra);
			} else {
				Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
				intent.putExtra("badge_count", count);
				intent.putExtra("badge_count_package_name", context.getPackageName());
				intent.putExtra("badge_count_class_name", launcher.getClassName());
				context.sendBroadcast(intent);
			}
		} catch (Exception e) {
			ExceptionHandler.getInstance().handle(e);
		}
	}

	/**
	 * 在通知上设置消息数（小米桌面据此显示角标）。
	 */
	public static void setNotificationBadge(int count, Notification notification) {
		if (notification == null) {
			return;
		}
		try {
			// Where the Notification class lacks this field or method, the reflective lookup
			// throws, the exception is logged, and the notification is left as it was.
			Field field = notification.getClass().getDeclaredField("extraNotification");
			Object extraNotification = field.get(notification);
			Method method = extraNotification.getClass().getDeclaredMethod("setMessageCount", int.class);
			method.invoke(extraNotification, count);
		} catch (Exception e) {
			ExceptionHandler.getInstance().handle(e);
		}
	}

	private static ComponentName getLauncherComponent(Context context) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		return intent == null ? null : intent.getComponent();
	}
}
