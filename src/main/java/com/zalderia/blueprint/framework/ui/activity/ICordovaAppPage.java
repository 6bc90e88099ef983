/*
 * Declares what CordovaAppPresenter needs from a page: its activity, URL loading, WebView
 * debugging, and a cover view with progress.
 */
package com.zalderia.blueprint.framework.ui.activity;

import android.app.Activity;

import com.zalderia.blueprint.database.AppInfo;

/**
 * 活动容器
 */
public interface ICordovaAppPage {
    Activity getActivity();

    CordovaAppPresenter getPresenter();

    void initView();

    void loadUrl(String url);

    void showCoverView(AppInfo coverInfo);

    void hideCoverView();

    void setCoverProgress(int progress);

    void setWebviewDebugable(boolean enabled);

}
