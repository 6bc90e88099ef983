/*
 * Combines liveness and toasts with finishing, intent data and progress display, giving presenters
 * one view type.
 */
package com.zalderia.blueprint.util.ui;

import android.os.Bundle;

/**
 * MVP 中的页面（Activity / Fragment）。
 */
public interface IPage extends IActive, IToast {

	void finish();

	Bundle getIntentData();

	void showIndeterminateProgress();

	void dismissProgress();
}
