/*
 * Reads an InputStream to its end, through an 8 KB buffer, into a UTF-8 string. A read failure is
 * reported to ExceptionHandler and gives null. Closing is delegated to CloseUtil through
 * closeQuietly.
 */
package com.zalderia.blueprint.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * 流工具。
 */
public class IoUtils {

	private static final int BUFFER_SIZE = 8 * 1024;

	public static void closeQuietly(Closeable closeable) {
		CloseUtil.close(closeable);
	}

	/**
	 * 把流读完并关闭，按 UTF-8 转成字符串；读失败时返回 null。
	 */
	public static String readString(InputStream in) {
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[BUFFER_SIZE];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return new String(out.toByteArray(), "UTF-8");
		} catch (IOException e) {
			ExceptionHandler.getInstance().handle(e);
			return null;
		} finally {
			// Runs on success and on IOException alike, so the caller's stream is always closed
			// afterwards and must not be reused.
			closeQuietly(in);
		}
	}
}
