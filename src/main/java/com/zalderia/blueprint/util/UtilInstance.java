package com.zalderia.blueprint.util;

import android.content.Context;

/**
 * 工具包初始化：全局 Context 和日志目录。
 */
public class UtilInstance {

	/**
	 * @param context      全局 Context（取其 Application Context）
	 * @param configSpName SDK 配置的 SharedPreferences 文件名（Constant.CONFIG_SP_NAME，读写方自己打开）
	 * @param logDir       日志文件目录，null 表示日志不写文件
	 */
	public static void init(Context context, String configSpName, String logDir) {
		ContextUtil.init(context);
		LogUtil.setLogDir(logDir);
	}
}
