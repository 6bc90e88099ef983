/*
 * Reads the "lang" entry from Hoster's global params and applies it to a Context and to the
 * process default Locale. applyLanguage looks up the language on every call, so a changed "lang"
 * takes effect on the next call.
 */
package com.zalderia.blueprint.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import com.zalderia.blueprint.host.Hoster;

import java.util.Locale;
import java.util.Map;

/**
 * 应用宿主设置的语言（BpSDKInstance.setProperties 的 "lang"，例如 "zh-CN"、"en"）。
 */
public class LanguageUtil {

	/**
	 * 宿主设置的语言；没有设置时返回 null。
	 */
	private static Locale getLocale() {
		Map<String, Object> params = Hoster.getGlobalParams();
		Object lang = params == null ? null : params.get("lang");
		if (!(lang instanceof String) || TextUtils.isEmpty((String) lang)) {
			return null;
		}
		// Underscores are turned into hyphens first, so "zh_CN" is read as the language tag
		// "zh-CN".
		return Locale.forLanguageTag(((String) lang).replace('_', '-'));
	}

	/**
	 * 把宿主设置的语言设为默认语言并应用到 context 的资源上，返回使用该语言的 Context
	 * （Android 7.0 起是新建的配置 Context，之前就是 context 本身）。没有设置语言时原样返回。
	 */
	@SuppressWarnings("deprecation")
	public static Context applyLanguage(Context context) {
		Locale locale = getLocale();
		if (context == null || locale == null) {
			return context;
		}
		Resources resources = context.getResources();
		Configuration config = new Configuration(resources.getConfiguration());
		config.setLocale(locale);
		// setDefault changes the default Locale for the whole process, not only for this context.
		Locale.setDefault(locale);
		// The resources are also updated in place, so before Android 7.0, where context itself is
		// returned, its strings still follow the language.
		resources.updateConfiguration(config, resources.getDisplayMetrics());
		if (OsVersionUtils.supportsLocaleContext()) {
			return context.createConfigurationContext(config);
		}
		return context;
	}
}
