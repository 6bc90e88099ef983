/*
 * Computes MD5 digests of byte arrays, UTF-8 strings and file contents, and renders them as
 * lowercase hex. Each call gets a fresh MessageDigest from newDigest, so no digest state is shared
 * between calls or threads. fileMd5 streams the file in 8 KB chunks instead of loading it whole.
 */
package com.zalderia.blueprint.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 摘要。
 */
public class MD5Util {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	public static byte[] md5(byte[] data) {
		return newDigest().digest(data);
	}

	/**
	 * 字符串按 UTF-8 编码后的 MD5。
	 */
	public static byte[] md5(String text) {
		try {
			return md5(text.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// Java platforms must support UTF-8, so this branch is not reached in practice.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 数据 MD5 的十六进制（小写）文本。
	 */
	public static String bytesMd5(byte[] data) {
		return toHex(md5(data));
	}

	/**
	 * 文件内容 MD5 的十六进制（小写）文本；读失败时返回 null。
	 */
	public static String fileMd5(File file) {
		// Directories and missing files return null without being opened.
		if (file == null || !file.isFile()) {
			return null;
		}
		MessageDigest digest = newDigest();
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			byte[] buffer = new byte[8 * 1024];
			int n;
			while ((n = in.read(buffer)) != -1) {
				digest.update(buffer, 0, n);
			}
			return toHex(digest.digest());
		} catch (IOException e) {
			ExceptionHandler.getInstance().handle(e);
			return null;
		} finally {
			IoUtils.closeQuietly(in);
		}
	}

	private static MessageDigest newDigest() {
		try {
			// Java platforms must provide MD5, so the catch below is not expected to run.
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String toHex(byte[] bytes) {
		char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// The high nibble is written first, then the low one. Masking with 0x0f removes the
			// sign bits the shift keeps: byte 0xA5 (-91) gives 'a' and then '5'.
			chars[i * 2] = HEX[(bytes[i] >> 4) & 0x0f];
			chars[i * 2 + 1] = HEX[bytes[i] & 0x0f];
		}
		return new String(chars);
	}
}
