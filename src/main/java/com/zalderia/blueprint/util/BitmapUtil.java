/*
 * Writes a Bitmap to a file in the given format at quality 90.
 */
package com.zalderia.blueprint.util;

import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 图片工具。
 */
public class BitmapUtil {

	private static final int QUALITY = 90;

	/**
	 * 按 format 把图片写到 file（覆盖已有文件，所在目录不存在时创建）。
	 */
	public static void saveBitmap(Bitmap bitmap, File file, Bitmap.CompressFormat format) throws IOException {
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		// mkdirs' result is not checked; if the directory still doesn't exist, this constructor
		// throws FileNotFoundException.
		OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
		try {
			// A false return from compress becomes an IOException; the finally block closes the
			// stream either way.
			if (!bitmap.compress(format, QUALITY, out)) {
				throw new IOException("compress bitmap failed: " + file);
			}
			out.flush();
		} finally {
			IoUtils.closeQuietly(out);
		}
	}
}
