/*
 * Compresses and decompresses whole byte arrays in memory with gzip. I/O failures are rethrown as
 * RuntimeException, so callers handle no checked exceptions.
 */
package com.zalderia.blueprint.net.message.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * GDP 包体和附件的 gzip 压缩（compressType = 2）。null 进 null 出。
 */
public class MessageGZIP {

	/**
	 * gzip 压缩
	 */
	public static byte[] compress(byte[] data) {
		if (data == null) {
			return null;
		}
		// The initial buffer guesses half the input size, with a minimum of 32 bytes; 1000 bytes
		// start at 500, and the buffer grows as needed.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(32, data.length / 2));
		try {
			GZIPOutputStream gzip = new GZIPOutputStream(out);
			gzip.write(data);
			// Closing the gzip stream writes its trailer; reading the output before the close
			// would give truncated data.
			gzip.close();
		} catch (IOException e) {
			throw new RuntimeException("gzip 压缩失败", e);
		}
		return out.toByteArray();
	}

	/**
	 * gzip 解压
	 */
	public static byte[] decompress(byte[] data) {
		if (data == null) {
			return null;
		}
		// Starts at twice the compressed size, with a minimum of 32 bytes, then copies in 4 KB
		// chunks until end of stream. Corrupt input throws from read and is rethrown.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(32, data.length * 2));
		try {
			GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data));
			byte[] buffer = new byte[4096];
			int n;
			while ((n = gzip.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			gzip.close();
		} catch (IOException e) {
			throw new RuntimeException("gzip 解压失败", e);
		}
		return out.toByteArray();
	}
}
