package com.zalderia.blueprint.util;

import org.json.JSONException;

/**
 * 自己从 JSON 文本解析字段的对象。JsonUtil.fromJson 遇到实现了本接口的类时，
 * 先用无参构造创建实例，再调用 jsonDecode。
 */
public interface IJsonEncode<T> {

	void jsonDecode(String json) throws JSONException;
}
