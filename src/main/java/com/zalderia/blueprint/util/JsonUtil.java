/*
 * Wraps fastjson with its own SerializeConfig and ParserConfig. The static block sets them up so
 * that org.json JSONObject, JSONArray and NULL go through OrgJsonCodec, and Uri goes through
 * ToStringSerializer. toJson is the central writer, and toJSONObject and toJSONArray build
 * org.json values on top of it. fromJson, parseList and parse read text with the shared
 * parserConfig, while toMap and fromJsonValue recurse to turn org.json trees into plain maps and
 * lists. Both configs are static state shared by every caller: registerSerializer changes output
 * for all later calls. Read failures are logged and returned as null rather than thrown.
 */
package com.zalderia.blueprint.util;

import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;
import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializeWriter;
import com.alibaba.fastjson.serializer.SerializerFeature;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * JSON 工具（基于 fastjson）。
 * <p>
 * 与直接调用 fastjson 的区别：
 * <ul>
 * <li>org.json 的 JSONObject / JSONArray / JSONObject.NULL 作为字段或集合元素时按真正的 JSON 写出
 * （fastjson 会把它们当成普通 bean 写成 {}），解析时也能填充 org.json 类型的字段；</li>
 * <li>实现了 {@link IJsonEncode} 的类由其自己的 jsonDecode 解析；</li>
 * <li>可以为某个类注册自定义的序列化器（{@link #registerSerializer}）；</li>
 * <li>解析失败时返回 null，而不是抛出异常。</li>
 * </ul>
 */
public class JsonUtil {

	private static final String TAG = "BLUEPRINT_JSON";

	/**
	 * A separate instance, so codecs put here affect only calls that pass this config, not
	 * fastjson's global one.
	 */
	private static final SerializeConfig serializeConfig = new SerializeConfig();

	private static final ParserConfig parserConfig = new ParserConfig();

	/**
	 * With reference detection off, an object reached twice is written out in full both times
	 * instead of as a "$ref" marker. The object graph must therefore have no cycles.
	 */
	private static final SerializerFeature[] FEATURES = {SerializerFeature.DisableCircularReferenceDetect};

	static {
		OrgJsonCodec codec = new OrgJsonCodec();
		serializeConfig.put(JSONObject.class, codec);
		serializeConfig.put(JSONArray.class, codec);
		// The NULL sentinel has its own class, so it is registered through getClass() rather than
		// by name.
		serializeConfig.put(JSONObject.NULL.getClass(), codec);
		serializeConfig.put(Uri.class, ToStringSerializer.INSTANCE);
		parserConfig.putDeserializer(JSONObject.class, codec);
		parserConfig.putDeserializer(JSONArray.class, codec);
	}

	/**
	 * 能把自己转成 org.json JSONObject 的对象。
	 */
	public interface IToJsonObject {
		JSONObject toJsonObject();
	}

	/**
	 * 为 type 注册序列化器；之后 toJson 遇到该类（包括作为其它对象的字段）都用它写出。
	 */
	public static void registerSerializer(Class<?> type, ObjectSerializer serializer) {
		// The registration also makes hasCustomSerializer true for this exact class. From then on,
		// toJson and toJSONObject stop using its IToJsonObject.toJsonObject and the registered
		// serializer wins.
		serializeConfig.put(type, serializer);
	}

	// ------------------------------------------------------------------ 对象 -> 文本

	/**
	 * 对象转 JSON 文本。null 写成 "null"；字符串写成带引号的 JSON 字符串。
	 */
	public static String toJson(Object object) {
		// Gives the JSON literal text rather than Java null, so the result of toJson is never
		// null.
		if (object == null) {
			return "null";
		}
		// org.json values print their own JSON text; sending them through fastjson at top level
		// would treat them as beans.
		if (object instanceof JSONObject || object instanceof JSONArray) {
			return object.toString();
		}
		// A class that builds its own JSONObject is asked for it directly. If that method returns
		// null, the text "null" is returned.
		if (object instanceof IToJsonObject && !hasCustomSerializer(object.getClass())) {
			JSONObject json = ((IToJsonObject) object).toJsonObject();
			return json == null ? "null" : json.toString();
		}
		// Everything else, Strings included, goes through fastjson. For example, the String ab
		// becomes "ab" with its quotes.
		return JSON.toJSONString(object, serializeConfig, FEATURES);
	}

	public static String toJSONString(Object object) {
		return toJson(object);
	}

	public static String toJsonString(Object object) {
		return toJson(object);
	}

	public static String beanToJson(Object bean) {
		return toJson(bean);
	}

	public static String mapToJson(Map<?, ?> map) {
		return toJson(map);
	}

	// ------------------------------------------------------------------ 对象 -> org.json

	/**
	 * 转成 org.json JSONObject：字符串按 JSON 文本解析，其它对象先序列化再解析。
	 * null、无法解析的文本或不是对象的 JSON 返回 null。
	 */
	public static JSONObject toJSONObject(Object object) {
		// The JSON null sentinel is treated like a missing value.
		if (object == null || object == JSONObject.NULL) {
			return null;
		}
		// The same instance is returned, not a copy, so changes to the result also change the
		// argument.
		if (object instanceof JSONObject) {
			return (JSONObject) object;
		}
		if (object instanceof IToJsonObject && !hasCustomSerializer(object.getClass())) {
			return ((IToJsonObject) object).toJsonObject();
		}
		// A String argument is taken as JSON text rather than serialized, so "{\"a\":1}" yields
		// {"a":1}. Text that is not an object, such as "[1]", fails in the JSONObject constructor
		// below and gives null.
		String text = object instanceof String ? (String) object : toJson(object);
		// toJson never returns empty text, so this catches only an empty String argument.
		if (TextUtils.isEmpty(text)) {
			return null;
		}
		try {
			return new JSONObject(text);
		} catch (JSONException e) {
			LogUtil.debug(TAG, "not a json object: " + e.getMessage());
			return null;
		}
	}

	public static JSONObject toJsonObject(Object object) {
		return toJSONObject(object);
	}

	public static JSONObject beanToJsonObject(Object bean) {
		return toJSONObject(bean);
	}

	/**
	 * 集合中的每个元素转成 JSON 值（bean 转成 JSONObject，基本类型和字符串保持原样）。
	 */
	public static JSONArray toJSONArray(Collection<?> list) {
		JSONArray array = new JSONArray();
		// A null collection gives an empty array, not null.
		if (list == null) {
			return array;
		}
		for (Object item : list) {
			// toJsonValue turns a null element into JSONObject.NULL, so every element keeps its
			// index.
			array.put(toJsonValue(item));
		}
		return array;
	}

	public static JSONArray arrayToJsonArray(Object[] items) {
		JSONArray array = new JSONArray();
		if (items == null) {
			return array;
		}
		for (Object item : items) {
			array.put(toJsonValue(item));
		}
		return array;
	}

	// ------------------------------------------------------------------ 文本 -> 对象

	/**
	 * JSON 文本转对象。实现了 IJsonEncode 的类调用其 jsonDecode；org.json 的 JSONObject/JSONArray 直接构造。
	 * 文本为空或无法解析时返回 null。
	 */
	@SuppressWarnings("unchecked")
	public static <T> T fromJson(String json, Class<T> clazz) {
		// Empty text or a missing class gives null before any parsing is tried.
		if (TextUtils.isEmpty(json) || clazz == null) {
			return null;
		}
		try {
			// org.json targets are built by org.json itself, bypassing fastjson and the
			// IJsonEncode path.
			if (clazz == JSONObject.class) {
				return (T) new JSONObject(json);
			}
			if (clazz == JSONArray.class) {
				return (T) new JSONArray(json);
			}
			// The text is returned unchanged, not unquoted: fromJson("\"a\"", String.class)
			// returns the text with both quotes.
			if (clazz == String.class) {
				return (T) json;
			}
			// The class needs a no-argument constructor; a private one also works through
			// setAccessible. A missing constructor throws NoSuchMethodException, which the catch
			// below turns into null.
			if (IJsonEncode.class.isAssignableFrom(clazz)) {
				Constructor<T> constructor = clazz.getDeclaredConstructor();
				constructor.setAccessible(true);
				T t = constructor.newInstance();
				((IJsonEncode<?>) t).jsonDecode(json);
				return t;
			}
			// Uses parserConfig so that fields typed as org.json JSONObject or JSONArray are
			// filled by OrgJsonCodec.
			return JSON.parseObject(json, clazz, parserConfig, JSON.DEFAULT_PARSER_FEATURE);
		} catch (Exception e) {
			// Every failure ends here, including reflection errors and JSONException from
			// jsonDecode. It is logged at warn level and gives null.
			LogUtil.warn(TAG, "fromJson " + clazz.getName() + " failed: " + e.getMessage());
			return null;
		}
	}

	public static <T> T jsonToBean(String json, Class<T> clazz) {
		return fromJson(json, clazz);
	}

	public static <T> T jsonObjectToBean(JSONObject json, Class<T> clazz) {
		if (json == null) {
			return null;
		}
		// Goes through text, so the object is printed and parsed again rather than mapped field by
		// field.
		return fromJson(json.toString(), clazz);
	}

	/**
	 * JSON 数组文本转成 clazz 的列表；无法解析时返回 null。
	 */
	public static <T> List<T> parseList(String json, Class<T> clazz) {
		if (TextUtils.isEmpty(json) || clazz == null) {
			return null;
		}
		try {
			return JSON.parseArray(json, clazz, parserConfig);
		} catch (Exception e) {
			LogUtil.warn(TAG, "parseList failed: " + e.getMessage());
			return null;
		}
	}

	/**
	 * 解析任意 JSON 文本（对象、数组或值），得到 fastjson 的对象；无法解析时返回 null。
	 */
	public static Object parse(String json) {
		if (TextUtils.isEmpty(json)) {
			return null;
		}
		try {
			// The result uses fastjson's own types: objects come back as fastjson JSONObject and
			// arrays as fastjson JSONArray, not the org.json classes.
			return JSON.parse(json, parserConfig);
		} catch (Exception e) {
			LogUtil.warn(TAG, "parse failed: " + e.getMessage());
			return null;
		}
	}

	/**
	 * JSON 对象文本转 Map；不是 JSON 对象（例如一个 URL）时返回 null。
	 */
	public static Map<String, Object> jsonToMap(String json) {
		if (TextUtils.isEmpty(json)) {
			return null;
		}
		String text = json.trim();
		// Only text that starts with '{' after trimming is parsed. Anything else, such as a URL or
		// "[1]", returns null without a parse attempt.
		if (!text.startsWith("{")) {
			return null;
		}
		try {
			return toMap(new JSONObject(text));
		} catch (JSONException e) {
			return null;
		}
	}

	// ------------------------------------------------------------------ org.json -> java

	/**
	 * org.json JSONObject 转 Map：嵌套的对象转成 Map，数组转成 List，JSONObject.NULL 转成 null。
	 */
	public static Map<String, Object> toMap(JSONObject json) {
		if (json == null) {
			return null;
		}
		// A HashMap, so the key order of the JSON text is not kept.
		Map<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// opt does not throw for a present key. Nested objects, arrays and NULL are converted
			// by fromJsonValue.
			map.put(key, fromJsonValue(json.opt(key)));
		}
		return map;
	}

	/**
	 * JSONArray 转 List，元素原样取出（JSONObject.NULL 转成 null）。
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> toList(JSONArray array) {
		if (array == null) {
			return null;
		}
		List<T> list = new ArrayList<T>(array.length());
		for (int i = 0; i < array.length(); i++) {
			Object value = array.opt(i);
			// Unlike toMap, nested JSONObject and JSONArray elements stay org.json objects. The
			// cast is unchecked, so a wrong T shows up as a ClassCastException only where the
			// caller uses an element.
			list.add(value == JSONObject.NULL ? null : (T) value);
		}
		return list;
	}

	public static List<String> toStringList(JSONArray array) {
		if (array == null) {
			return null;
		}
		List<String> list = new ArrayList<String>(array.length());
		for (int i = 0; i < array.length(); i++) {
			Object value = array.opt(i);
			// Non-string values become text, for example 5 gives "5" and a nested object gives its
			// JSON text. Both null and NULL give a null entry.
			list.add(value == null || value == JSONObject.NULL ? null : String.valueOf(value));
		}
		return list;
	}

	/**
	 * 取字符串值；没有该键或值为 null 时返回 defaultValue。
	 */
	public static String getString(JSONObject json, String key, String defaultValue) {
		// The has and isNull checks make both a missing key and an explicit JSON null return
		// defaultValue.
		if (json == null || key == null || !json.has(key) || json.isNull(key)) {
			return defaultValue;
		}
		// A value that is not a string is returned as text, for example 12 gives "12".
		return json.optString(key, defaultValue);
	}

	/**
	 * 接口返回的 JSON null（或缺失）统一成 null。
	 */
	public static JSONObject wrapNull(JSONObject json) {
		if (json == null || JSONObject.NULL.equals(json)) {
			return null;
		}
		return json;
	}

	// ------------------------------------------------------------------ put，不抛 JSONException

	public static void put(JSONObject json, String key, Object value) {
		if (json == null || key == null) {
			return;
		}
		try {
			// A Uri is stored as its string form; any other value is handed to JSONObject.put
			// unchanged. A JSONException is logged instead of thrown.
			json.put(key, value instanceof Uri ? value.toString() : value);
		} catch (JSONException e) {
			LogUtil.error(TAG, "put " + key + " failed", e);
		}
	}

	public static void put(JSONObject json, String key, double value) {
		// The primitive overloads box the value and reuse the Object overload, so they share its
		// null checks and logging.
		put(json, key, (Object) value);
	}

	public static void put(JSONObject json, String key, long value) {
		put(json, key, (Object) value);
	}

	public static void put(JSONObject json, String key, int value) {
		put(json, key, (Object) value);
	}

	public static void put(JSONObject json, String key, boolean value) {
		put(json, key, (Object) value);
	}

	// ------------------------------------------------------------------ 内部

	private static boolean hasCustomSerializer(Class<?> clazz) {
		// Looks up exactly this class in serializeConfig. A serializer registered for a superclass
		// or interface does not count here.
		return serializeConfig.get(clazz) != null;
	}

	/**
	 * Converts one element for toJSONArray and arrayToJsonArray. Scalars and org.json values pass
	 * through, and Uri, Character and Enum become their string form. Anything else is serialized
	 * with toJson and read back: text starting with '[' becomes a JSONArray, any other text a
	 * JSONObject. Text that parses as neither, such as a bare 12, is kept as the String "12".
	 */
	private static Object toJsonValue(Object item) {
		if (item == null) {
			return JSONObject.NULL;
		}
		if (item instanceof String || item instanceof Number || item instanceof Boolean
				|| item instanceof JSONObject || item instanceof JSONArray) {
			return item;
		}
		if (item instanceof Uri || item instanceof Character || item instanceof Enum) {
			return item.toString();
		}
		String text = toJson(item);
		try {
			return text.startsWith("[") ? new JSONArray(text) : new JSONObject(text);
		} catch (JSONException e) {
			return text;
		}
	}

	/**
	 * The reverse of toJsonValue, used by toMap. It recurses so that nested objects become Maps,
	 * arrays become Lists and NULL becomes null at any depth; other values are returned as they
	 * are.
	 */
	private static Object fromJsonValue(Object value) {
		if (value == null || value == JSONObject.NULL) {
			return null;
		}
		if (value instanceof JSONObject) {
			return toMap((JSONObject) value);
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			List<Object> list = new ArrayList<Object>(array.length());
			for (int i = 0; i < array.length(); i++) {
				list.add(fromJsonValue(array.opt(i)));
			}
			return list;
		}
		return value;
	}

	/**
	 * org.json 类型的读写：写出它们自己的 JSON 文本；读入时把 fastjson 解析出的值转成 org.json 对象。
	 */
	private static class OrgJsonCodec implements ObjectSerializer, ObjectDeserializer {

		@Override
		public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType,
				int features) throws IOException {
			// Writes the org.json value's own text straight into the output, so it appears as real
			// JSON and not as an empty bean. NULL is written as null.
			SerializeWriter out = serializer.out;
			if (object == null || object == JSONObject.NULL) {
				out.writeNull();
				return;
			}
			out.write(object.toString());
		}

		@SuppressWarnings("unchecked")
		@Override
		public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
			// fastjson first reads the value into its own object. That object is then printed and
			// parsed again by org.json, so the conversion goes through text.
			Object value = parser.parse();
			if (value == null) {
				return null;
			}
			String text = JSON.toJSONString(value);
			try {
				// The declared type is compared by identity. Only a field declared exactly as
				// JSONArray becomes an array; any other type is parsed as a JSONObject, and an
				// array value there fails.
				if (type == JSONArray.class) {
					return (T) new JSONArray(text);
				}
				return (T) new JSONObject(text);
			} catch (JSONException e) {
				// Rethrown as fastjson's exception so the failure travels out through fastjson's
				// parse and ends in the calling method's null return.
				throw new com.alibaba.fastjson.JSONException(e.getMessage(), e);
			}
		}

		@Override
		public int getFastMatchToken() {
			return JSONToken.LBRACE;
		}
	}

	/**
	 * 写出对象的 toString()（作为 JSON 字符串）。
	 */
	private static class ToStringSerializer implements ObjectSerializer {

		static final ToStringSerializer INSTANCE = new ToStringSerializer();

		@Override
		public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType,
				int features) throws IOException {
			if (object == null) {
				serializer.out.writeNull();
				return;
			}
			// serializer.write(String) writes a quoted, escaped JSON string, so a Uri appears as
			// its string form in quotes.
			serializer.write(object.toString());
		}
	}
}
