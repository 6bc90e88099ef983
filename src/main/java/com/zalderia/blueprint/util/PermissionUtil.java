/*
 * Checks runtime permissions and requests the ones that are missing. Every public check ends in
 * the private checkAndRequest, which takes the Activity behind an IPageContext, or null. It
 * returns true only when nothing is missing; otherwise it starts a system request and returns
 * false. The answer arrives later through the Activity, and isAllGranted reads its grant array. An
 * empty or null permission list counts as all granted.
 */
package com.zalderia.blueprint.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zalderia.blueprint.IPageContext;

import java.util.ArrayList;
import java.util.List;

/**
 * 运行时权限。check 系列方法：权限都已授予时返回 true；否则向页面的 Activity 申请缺少的权限并返回 false，
 * 结果通过 Activity 的 onRequestPermissionsResult 交给登记在 {@link PermissionCallbackHolder} 上的
 * {@link PermissionCallback}。
 */
public class PermissionUtil {

	/**
	 * 权限申请结果的回调。
	 */
	public interface PermissionCallback {
		void onRequestPermissionResult(IPageContext pageContext, int requestCode, int[] grantResults);
	}

	/**
	 * 可以登记权限回调的页面。
	 */
	public interface PermissionCallbackHolder {
		void addPermissionCallback(PermissionCallback callback);

		void removePermissionCallback(PermissionCallback callback);
	}

	/**
	 * 应用内广播使用的权限（manifest 中声明为 signature 级别）。
	 */
	public static String getBroadcastPermission() {
		Context context = ContextUtil.getContext();
		// Without an application context, a fixed package name is used instead.
		String packageName = context != null ? context.getPackageName() : "com.zalderia.blueprint";
		return packageName + ".permission.BP_BROADCAST";
	}

	/**
	 * SDK 页面启动时需要的权限：读写外部存储（Android 10 以下，之后按分区存储不再需要）、发通知（Android 13 起）。
	 */
	private static String[] getBasePermissions() {
		List<String> permissions = new ArrayList<String>();
		// On API 29 to 32 neither branch adds anything, so the list is empty and checkAndRequest
		// returns true at once.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			permissions.add(Manifest.permission.POST_NOTIFICATIONS);
		}
		return permissions.toArray(new String[0]);
	}

	/**
	 * 检查并申请 SDK 页面需要的基础权限。
	 */
	public static boolean checkAndRequest(Activity activity, int requestCode) {
		return checkAndRequest(activity, requestCode, getBasePermissions());
	}

	public static boolean checkPermissions(IPageContext pageContext, int requestCode, String... permissions) {
		return checkAndRequest(activityOf(pageContext), requestCode, permissions);
	}

	public static boolean checkAndRequestPermission(IPageContext pageContext, int requestCode, String permission) {
		return checkAndRequest(activityOf(pageContext), requestCode, permission);
	}

	public static boolean checkAndRequestPermissions(IPageContext pageContext, int requestCode, String... permissions) {
		return checkAndRequest(activityOf(pageContext), requestCode, permissions);
	}

	/**
	 * 所有权限都被授予（空结果视为没有授予，申请被打断时系统给出的就是空结果）。
	 */
	public static boolean isAllGranted(int[] grantResults) {
		// Example: {GRANTED, DENIED} gives false, and an empty array also gives false.
		if (grantResults == null || grantResults.length == 0) {
			return false;
		}
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	public static boolean allGranted(int[] grantResults) {
		return isAllGranted(grantResults);
	}

	private static boolean checkAndRequest(Activity activity, int requestCode, String... permissions) {
		// Checking works with the application context, but requesting needs an Activity.
		Context context = activity != null ? activity : ContextUtil.getContext();
		List<String> missing = new ArrayList<String>();
		if (permissions != null) {
			for (String permission : permissions) {
				// Only the permissions not yet granted are collected, so the request asks just for
				// those.
				if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
					missing.add(permission);
				}
			}
		}
		if (missing.isEmpty()) {
			return true;
		}
		if (activity == null) {
			// 没有页面就无法申请
			LogUtil.warn("BLUEPRINT", "no activity to request permissions " + missing);
			return false;
		}
		// The request is asynchronous: false here means "asked, wait for the result with
		// requestCode", not "denied".
		ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
		return false;
	}

	private static Activity activityOf(IPageContext pageContext) {
		if (pageContext == null) {
			return null;
		}
		Context context = pageContext.context();
		// A page whose context is not an Activity gets null, so missing permissions are only
		// logged, never requested.
		return context instanceof Activity ? (Activity) context : null;
	}
}
