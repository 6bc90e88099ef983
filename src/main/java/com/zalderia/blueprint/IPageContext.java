/*
 * Gives driver code one handle on the current page: its Context, a progress indicator and
 * finishing, the signed-in user's domain and id, and the current app's id, version, intent data
 * and resources. It also carries IActive and IToast behaviour.
 */
package com.zalderia.blueprint;

import android.content.Context;
import android.os.Bundle;

import com.zalderia.blueprint.apppackage.ApplicationResManager;
import com.zalderia.blueprint.util.AppID;
import com.zalderia.blueprint.util.ui.IActive;
import com.zalderia.blueprint.util.ui.IToast;

/**
 * 页面上下文：driver 通过它访问当前页面（Activity）、当前用户和当前应用。
 */
public interface IPageContext extends IActive, IToast {

	/**
	 * 页面所在的 Context（一般是 Activity）。
	 */
	Context context();

	void showIndeterminateProgress();

	void dismissProgress();

	/**
	 * 当前用户所在的域。
	 */
	String getDomain();

	String getUserUniId();

	void setUserUniId(String userUniId);

	void finish();

	String getAppId();

	AppID getAppIdObj();

	int getVersion();

	Bundle getIntentData();

	ApplicationResManager getAppResManager();
}
