/*
 * A fastjson serializer that writes a BpUser as its properties map alone, so the JSON is a flat
 * object of those keys. A null user is written as JSON null.
 */
package com.zalderia.blueprint.host.model;

import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * BpUser 的全部信息都在 properties 中，JSON 中只写出 properties 的键值
 */
public class BpUserSerializer implements ObjectSerializer {

	@Override
	public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features) throws IOException {
		if (object == null) {
			serializer.getWriter().writeNull();
			return;
		}
		// The map goes back to the same serializer, which picks the serializer for the map type.
		serializer.write(((BpUser) object).getProperties());
	}
}
