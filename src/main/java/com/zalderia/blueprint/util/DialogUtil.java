/*
 * Shows two one-button dialogs, each running an optional callback when it closes.
 */
package com.zalderia.blueprint.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.zalderia.blueprint.util.inter.Action0;

/**
 * 简单的提示对话框。
 */
public class DialogUtil {

	/**
	 * 不可取消的提示框，点“确定”后执行 onOk（可为 null）。
	 */
	public static void showAlert(Context context, String message, final Action0 onOk) {
		// Showing a dialog over a finishing Activity fails, so that case is skipped; onOk then
		// never runs.
		if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) {
			return;
		}
		new AlertDialog.Builder(context)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (onOk != null) {
							onOk.call();
						}
					}
				})
				.show();
	}

	/**
	 * 可取消的消息框，关闭时（点“确定”或取消）执行 onDismiss（可为 null）。
	 */
	public static void showMessageDialog(Activity activity, String message, final Action0 onDismiss) {
		if (activity == null || activity.isFinishing()) {
			return;
		}
		// A null button listener still dismisses the dialog, and that triggers the dismiss
		// listener below.
		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.create();
		// Runs on every kind of dismissal, whether by the button, the back key or a dismiss call.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				if (onDismiss != null) {
					onDismiss.call();
				}
			}
		});
		dialog.show();
	}
}
