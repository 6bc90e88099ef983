package com.zalderia.blueprint.base;

/**
 * SDK 的版本信息。
 */
public class BpSchema {

	/**
	 * SDK 初始化时填入（宿主应用的 versionName）。
	 */
	public static String sdkVersion;
}
