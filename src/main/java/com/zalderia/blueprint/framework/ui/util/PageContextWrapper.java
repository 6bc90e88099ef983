/*
 * Implements IPageContext by forwarding each call to the public activity field, the public
 * progressDialog field, or the shared AccountManager and ApplicationResManager singletons. Nothing
 * is created here, so whoever builds the wrapper must assign activity before context, finish,
 * isPageActive or getIntentData run, and progressDialog before either progress method.
 */
package com.zalderia.blueprint.framework.ui.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.accountmanager.AccountManager;
import com.zalderia.blueprint.apppackage.ApplicationResManager;
import com.zalderia.blueprint.util.AppID;
import com.zalderia.blueprint.util.ProgressDialogHelper;
import com.zalderia.blueprint.util.StringUtil;
import com.zalderia.blueprint.util.UIUtil;

public class PageContextWrapper implements IPageContext {

	public Activity activity;
	public ProgressDialogHelper progressDialog;

	@Override
	public Context context() {
		return activity;
	}

	@Override
	public void toast(String msg) {
		UIUtil.showToast(msg);
	}

	@Override
	public void showIndeterminateProgress() {
		// Both flags are set before show() so the dialog appears indeterminate and not cancelable;
		// dismissProgress is the matching call that closes it.
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	@Override
	public void dismissProgress() {
		progressDialog.dismiss();
	}

	@Override
	public String getDomain() {
		String userUniId  = getUserUniId();
		// With no current user id (null or empty), the domain is the empty string and
		// StringUtil.getDomain is not called.
		if (!TextUtils.isEmpty(userUniId)) {
			return StringUtil.getDomain(userUniId);
		}
		return "";
	}

	@Override
	public String getUserUniId() {
		return AccountManager.getInstance().getCurrentUserId();
	}

	@Override
	public void setUserUniId(String userUniId) {
		AccountManager.getInstance().setFocusUserId(userUniId);
	}

	@Override
	public void finish() {
		activity.finish();
	}

	@Override
	public boolean isPageActive() {
		// Turns false as soon as finish() has been called on the activity, even while it is still
		// on screen.
		return !activity.isFinishing();
	}

	@Override
	public String getAppId() {
		// Each of the three app getters falls back when the resource manager or its app JSON is
		// null: "" here, null from getAppIdObj and 0 from getVersion.
		if (getAppResManager()!=null && getAppResManager().getAppJson()!=null) {
			return getAppResManager().getAppJson().getAppId();
		}
		return "";
	}

	@Override
	public AppID getAppIdObj() {
		if (getAppResManager()!=null && getAppResManager().getAppJson()!=null) {
			return AppID.fromFormatString(getAppResManager().getAppId());
		}
		return null;
	}

	@Override
	public int getVersion() {
		if (getAppResManager()!=null && getAppResManager().getAppJson()!=null) {
			return getAppResManager().getAppJson().getVersion();
		}
		return 0;
	}

	@Override
	public Bundle getIntentData() {
		// getExtras() returns null when the intent carried no extras, so callers can receive null.
		return activity.getIntent().getExtras();
	}

	@Override
	public ApplicationResManager getAppResManager() {
		return ApplicationResManager.getAnyInstance();
	}

}
