/*
 * Closes any Closeable, such as a Cursor or stream, ignoring null and logging any exception close
 * throws.
 */
package com.zalderia.blueprint.util;

import java.io.Closeable;

/**
 * 安静地关闭资源（游标、流等），null 忽略，关闭时的异常只记日志。
 */
public class CloseUtil {

	public static void close(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (Exception e) {
			LogUtil.warn("BLUEPRINT", "close failed: " + e.getMessage());
		}
	}
}
