/*
 * Two callbacks that report the URL when a page starts loading and when it finishes.
 */
package com.zalderia.blueprint.webview;

/**
 * 页面加载的开始和结束通知。
 */
public interface IBpWebViewClient {

	void onPageStarted(String url);

	void onPageFinished(String url);
}
