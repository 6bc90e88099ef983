package com.zalderia.blueprint;

/**
 * SDK 常量。
 */
public final class Constant {

	/**
	 * SDK 配置所在的 SharedPreferences 文件名（调试地址 app_url 等）。
	 */
	public static final String CONFIG_SP_NAME = "bp_config";

	/**
	 * 应用包默认的存储位置。
	 */
	public static final String APP_STORAGE_DEFAULT = "default";

	private Constant() {
	}
}
