/*
 * Builds device identity and description objects. getDeviceId works out the id once and caches it
 * in a static field. getClientInfo and getDeviceInfo copy that id together with Build values, plus
 * package or display data when ContextUtil has a context.
 */
package com.zalderia.blueprint.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.zalderia.blueprint.Constant;
import com.zalderia.blueprint.base.BpSchema;
import com.zalderia.blueprint.base.ClientInfo;

import java.util.UUID;

/**
 * 设备标识和设备信息。
 */
public class DeviceUtil {

	private static final String PLATFORM = "android";

	private static final String KEY_DEVICE_ID = "bp_device_id";

	/**
	 * volatile for the double-checked locking in getDeviceId: the unlocked read sees either null
	 * or a fully set id.
	 */
	private static volatile String deviceId;

	/**
	 * 设备 id：系统的 ANDROID_ID；取不到时生成一个随机 id 并保存，之后一直使用它。
	 */
	public static String getDeviceId() {
		// Fast path without the lock once an id exists.
		if (deviceId != null) {
			return deviceId;
		}
		synchronized (DeviceUtil.class) {
			// Checked again under the lock so two threads that both passed the first check create
			// only one id.
			if (deviceId == null) {
				Context context = ContextUtil.getContext();
				String id = null;
				if (context != null) {
					// Sources in order: ANDROID_ID, then an id saved earlier in the
					// Constant.CONFIG_SP_NAME preferences, then a new UUID without hyphens (32 hex
					// characters) that is saved so later runs reuse it.
					id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
					if (TextUtils.isEmpty(id)) {
						SharedPreferences sp = context.getSharedPreferences(Constant.CONFIG_SP_NAME, Context.MODE_PRIVATE);
						id = sp.getString(KEY_DEVICE_ID, null);
						if (TextUtils.isEmpty(id)) {
							id = UUID.randomUUID().toString().replace("-", "");
							// apply writes in the background; the id is cached in memory below, so
							// nothing waits for the write.
							sp.edit().putString(KEY_DEVICE_ID, id).apply();
						}
					}
				}
				// Without a context this stays null, and the next call tries again.
				deviceId = id;
			}
			return deviceId;
		}
	}

	public static ClientInfo getClientInfo() {
		ClientInfo info = new ClientInfo();
		info.setDeviceId(getDeviceId());
		info.setPlatform(PLATFORM);
		info.setOsVersion(Build.VERSION.RELEASE);
		info.setManufacturer(Build.MANUFACTURER);
		info.setModel(Build.MODEL);
		info.setSdkVersion(BpSchema.sdkVersion);
		Context context = ContextUtil.getContext();
		if (context != null) {
			info.setPackageName(context.getPackageName());
			info.setAppVersion(getVersionName(context));
		}
		return info;
	}

	public static DeviceInfo getDeviceInfo() {
		DeviceInfo info = new DeviceInfo();
		info.setDeviceId(getDeviceId());
		info.setPlatform(PLATFORM);
		info.setOsVersion(Build.VERSION.RELEASE);
		info.setManufacturer(Build.MANUFACTURER);
		info.setModel(Build.MODEL);
		Context context = ContextUtil.getContext();
		if (context != null) {
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			info.setScreenWidth(metrics.widthPixels);
			info.setScreenHeight(metrics.heightPixels);
			info.setDensity(metrics.density);
		}
		return info;
	}

	private static String getVersionName(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionName;
		} catch (Exception e) {
			return null;
		}
	}
}
