/*
 * Shows toasts from any thread by posting to the UI thread, converts dp to pixels, and maps the
 * display rotation to degrees. Calls without a context argument read the global context from
 * ContextUtil, and they do nothing, or return 0, when it is missing.
 */
package com.zalderia.blueprint.util;

import android.content.Context;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Toast;

/**
 * 界面工具：Toast、尺寸换算、屏幕方向。Toast 总在 UI 线程显示。
 */
public class UIUtil {

	public static void showToast(final String msg) {
		final Context context = ContextUtil.getContext();
		if (context == null || msg == null) {
			return;
		}
		ThreadUtil.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * An int argument is treated as a string resource id, and getString throws for an unknown id.
	 */
	public static void showToast(int resId) {
		showToastRes(resId);
	}

	public static void showToastRes(int resId) {
		Context context = ContextUtil.getContext();
		if (context == null) {
			return;
		}
		showToast(context.getString(resId));
	}

	/**
	 * dp 转像素（四舍五入）。
	 */
	public static int dp2px(Context context, float dp) {
		float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds: 10 dp at density 2.625 gives 26.25 + 0.5 = 26.75,
		// which casts to 26.
		return (int) (dp * density + 0.5f);
	}

	/**
	 * 屏幕当前的旋转角度（0、90、180、270），用于把传感器方向换算成屏幕方向。
	 */
	public static int getScreenRotation() {
		Context context = ContextUtil.getContext();
		if (context == null) {
			return 0;
		}
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		if (windowManager == null || windowManager.getDefaultDisplay() == null) {
			return 0;
		}
		switch (windowManager.getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_90:
				return 90;
			case Surface.ROTATION_180:
				return 180;
			case Surface.ROTATION_270:
				return 270;
			default:
				return 0;
		}
	}
}
