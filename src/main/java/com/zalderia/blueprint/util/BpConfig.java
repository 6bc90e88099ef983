package com.zalderia.blueprint.util;

/**
 * SDK 的可配置项。
 */
public class BpConfig {

	public static final WebViewConfig webViewConfig = new WebViewConfig();

	/**
	 * WebView 相关配置。
	 */
	public static class WebViewConfig {

		/**
		 * 引擎的 View 不是系统 WebView 时，注入页面的 JS 桥对象的类名；
		 * 该类需要一个参数为 CordovaWebviewJsbridgeWrapper 的构造方法。
		 */
		private final String jsBridgeClassName = "com.zalderia.blueprint.framework.ui.util.JSBridge";

		public String getJsBridgeClassName() {
			return jsBridgeClassName;
		}
	}
}
