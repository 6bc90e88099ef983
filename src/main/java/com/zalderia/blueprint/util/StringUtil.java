/*
 * Small null-tolerant string helpers: emptiness checks, null-to-empty conversion, domain
 * extraction from user ids and bracketed rendering of collections.
 */
package com.zalderia.blueprint.util;

import java.util.Collection;

/**
 * 字符串工具。
 */
public class StringUtil {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * null 转成空串。
	 */
	public static String nullToEmpty(String s) {
		return s == null ? "" : s;
	}

	/**
	 * 用户 id（user@domain）中的域；没有域时返回空串。
	 */
	public static String getDomain(String userId) {
		if (isEmpty(userId)) {
			return "";
		}
		// lastIndexOf takes only the part after the last separator, so a trailing separator yields
		// an empty string.
		int index = userId.lastIndexOf(AppID.DOMAIN_SEPARATOR);
		return index >= 0 ? userId.substring(index + 1) : "";
	}

	/**
	 * 集合元素用逗号连接，null 集合得到 "null"。
	 */
	public static String listToString(Collection<?> list) {
		if (list == null) {
			return "null";
		}
		// {1, 2} becomes "[1, 2]", an empty collection gives "[]", and null elements print as
		// "null".
		StringBuilder sb = new StringBuilder("[");
		boolean first = true;
		for (Object item : list) {
			if (!first) {
				sb.append(", ");
			}
			sb.append(item);
			first = false;
		}
		return sb.append(']').toString();
	}
}
