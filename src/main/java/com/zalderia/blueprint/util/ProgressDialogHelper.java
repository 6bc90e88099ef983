/*
 * Wraps one lazily created ProgressDialog bound to the context given at construction. The two
 * setters only store flags, and show() copies them onto the dialog each time it runs, so a change
 * takes effect on the next show. Both show() and dismiss() hop to the UI thread through
 * ThreadUtil, which keeps every touch of the dialog field on that thread.
 */
package com.zalderia.blueprint.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * 进度对话框。show/dismiss 可以在任意线程调用，页面已结束时不显示。
 */
public class ProgressDialogHelper {

	private final Context context;

	private ProgressDialog dialog;

	private boolean indeterminate = true;

	private boolean cancelable = true;

	public ProgressDialogHelper(Context context) {
		this.context = context;
	}

	public void setIndeterminate(boolean indeterminate) {
		this.indeterminate = indeterminate;
	}

	public void setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
	}

	public void show() {
		ThreadUtil.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A finishing activity can no longer host a window, so the show is dropped instead
				// of failing.
				if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) {
					return;
				}
				if (dialog == null) {
					dialog = new ProgressDialog(context);
				}
				dialog.setIndeterminate(indeterminate);
				dialog.setCancelable(cancelable);
				dialog.setCanceledOnTouchOutside(false);
				if (!dialog.isShowing()) {
					dialog.show();
				}
			}
		});
	}

	/**
	 * 同 show。
	 */
	public void showDialog() {
		show();
	}

	public void dismiss() {
		ThreadUtil.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (dialog != null && dialog.isShowing()) {
					try {
						dialog.dismiss();
					} catch (IllegalArgumentException e) {
						// 窗口已随页面销毁
					}
				}
			}
		});
	}
}
