/*
 * Builds failure payloads for the JS bridge as JSON objects carrying a numeric code and a message,
 * written through JsonUtil.
 */
package com.zalderia.blueprint.webview;

import com.zalderia.blueprint.util.JsonUtil;

import org.json.JSONObject;

/**
 * JS 桥的工具方法。
 */
public class BridgeUtil {

	/**
	 * 失败结果：{"code": code, "msg": msg}。
	 */
	public static JSONObject error(int code, String msg) {
		JSONObject json = new JSONObject();
		JsonUtil.put(json, "code", code);
		JsonUtil.put(json, "msg", msg);
		return json;
	}
}
