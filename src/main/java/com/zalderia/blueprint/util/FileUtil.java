package com.zalderia.blueprint.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * 文件工具。
 * <p>
 * 页面（WebView）用 http 地址访问本地文件：{@code file:///a/b.png} 对应
 * {@code http://localhost/_app_file_/a/b.png}（IonicWebView 本地服务器的文件前缀）。
 */
public class FileUtil {

	/**
	 * 本地文件在页面中的 http 地址前缀。
	 */
	public static final String LOCAL_FILE_HTTP_PREFIX = "http://localhost/_app_file_";

	private static final String FILE_SCHEME_PREFIX = "file://";

	/**
	 * 8 KB read buffer for copying.
	 */
	private static final int BUFFER_SIZE = 8 * 1024;

	private static final String[] IMAGE_EXTENSIONS = {"jpg", "jpeg", "png", "gif", "bmp", "webp", "heic", "heif"};

	// ------------------------------------------------------------------ 地址转换

	/**
	 * file:// 地址转成页面可用的 http 地址；其它地址原样返回。
	 */
	public static String fileUrl2HttpUrl(String url) {
		if (url == null || !url.startsWith(FILE_SCHEME_PREFIX)) {
			return url;
		}
		String path = Uri.parse(url).getPath();
		if (path == null) {
			return url;
		}
		return LOCAL_FILE_HTTP_PREFIX + Uri.encode(path, "/");
	}

	public static String[] fileUrls2HttpUrls(String[] urls) {
		if (urls == null) {
			return null;
		}
		String[] result = new String[urls.length];
		for (int i = 0; i < urls.length; i++) {
			result[i] = fileUrl2HttpUrl(urls[i]);
		}
		return result;
	}

	/**
	 * 页面的本地文件 http 地址转回 file:// 地址；其它地址原样返回。
	 */
	public static String httpUrl2FileUrl(String url) {
		if (url == null || !url.startsWith(LOCAL_FILE_HTTP_PREFIX)) {
			return url;
		}
		String path = Uri.decode(url.substring(LOCAL_FILE_HTTP_PREFIX.length()));
		return Uri.fromFile(new File(path)).toString();
	}

	/**
	 * 文件在页面中的 http 地址。
	 */
	public static String path2HttpUri(File file) {
		if (file == null) {
			return null;
		}
		return fileUrl2HttpUrl(path2UriString(file));
	}

	/**
	 * 文件的 file:// 地址。
	 */
	public static String path2UriString(File file) {
		if (file == null) {
			return null;
		}
		return Uri.fromFile(file).toString();
	}

	/**
	 * file:// 地址或页面的本地文件 http 地址转成文件路径；已经是路径的原样返回。
	 */
	public static String uriToPath(String uri) {
		if (TextUtils.isEmpty(uri)) {
			return uri;
		}
		String url = httpUrl2FileUrl(uri);
		if (url.startsWith(FILE_SCHEME_PREFIX)) {
			return Uri.parse(url).getPath();
		}
		return url;
	}

	/**
	 * 地址（http 本地地址、file:// 地址或路径）指向的文件长度；文件不存在时为 0。
	 */
	public static long getLengthByUrlString(String url) {
		String path = uriToPath(url);
		if (TextUtils.isEmpty(path)) {
			return 0;
		}
		// File.length returns 0 for a missing file, so no existence check is needed.
		return new File(path).length();
	}

	// ------------------------------------------------------------------ 文件信息

	/**
	 * 按扩展名判断是否是图片。
	 */
	public static boolean isImage(String fileName) {
		if (TextUtils.isEmpty(fileName)) {
			return false;
		}
		// Only the text after the last dot counts: "a.JPG" is an image, "b.png.zip" is not, and
		// "c." gives an empty extension.
		int index = fileName.lastIndexOf('.');
		if (index < 0) {
			return false;
		}
		String ext = fileName.substring(index + 1).toLowerCase(Locale.US);
		for (String imageExt : IMAGE_EXTENSIONS) {
			if (imageExt.equals(ext)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Uri 对应的文件名：content:// 取其显示名，其它取路径的最后一段。
	 */
	public static String getFileName(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		// Only content Uris are queried; other schemes, a failed query or an empty name fall back
		// to the last path segment.
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) && context != null) {
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(uri,
						new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					// Column 0 is DISPLAY_NAME, the only column requested.
					String name = cursor.getString(0);
					if (!TextUtils.isEmpty(name)) {
						return name;
					}
				}
			} catch (Exception e) {
				ExceptionHandler.getInstance().handle(e);
			} finally {
				// Runs on every path, including the early return above.
				CloseUtil.close(cursor);
			}
		}
		return uri.getLastPathSegment();
	}

	// ------------------------------------------------------------------ 读写

	/**
	 * 按 UTF-8 读出整个文件；读失败时返回 null。
	 */
	public static String readFile(String path) {
		if (TextUtils.isEmpty(path)) {
			return null;
		}
		// An empty path or a file that can't be opened gives null.
		try {
			return IoUtils.readString(new FileInputStream(path));
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	/**
	 * 把 Uri（content:// 或 file://）的内容复制到 target。
	 */
	public static void copyFile(Context context, Uri uri, File target) throws IOException {
		// The input is opened before the target's directory is created, so a missing source leaves
		// no new directories; openInputStream may also throw FileNotFoundException itself.
		InputStream in = context.getContentResolver().openInputStream(uri);
		if (in == null) {
			throw new FileNotFoundException(String.valueOf(uri));
		}
		ensureParent(target);
		// With close set to true, both streams are closed when the copy ends or fails.
		copyFile(in, new FileOutputStream(target), true);
	}

	/**
	 * 复制文件；源不是文件或复制失败时返回 false。
	 */
	public static boolean copyFile(File source, File target) {
		// Directories and missing sources are rejected up front. An IOException during the copy is
		// logged and returned as false, and the target may then be partly written.
		if (source == null || target == null || !source.isFile()) {
			return false;
		}
		try {
			ensureParent(target);
			copyFile(new FileInputStream(source), new FileOutputStream(target), true);
			return true;
		} catch (IOException e) {
			ExceptionHandler.getInstance().handle(e);
			return false;
		}
	}

	/**
	 * 把输入流写到输出流；close 为 true 时完成后（包括出错时）关闭两个流。
	 */
	public static void copyFile(InputStream in, OutputStream out, boolean close) throws IOException {
		try {
			byte[] buffer = new byte[BUFFER_SIZE];
			int n;
			// read returns -1 only at end of stream, and n can be less than the buffer size, so
			// only n bytes are written.
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			// Flushing inside try makes a failing final write throw to the caller.
			out.flush();
		} finally {
			// With close false, the caller keeps ownership of both streams.
			if (close) {
				IoUtils.closeQuietly(in);
				IoUtils.closeQuietly(out);
			}
		}
	}

	private static void ensureParent(File file) {
		File parent = file.getParentFile();
		// mkdirs' result is not checked; if creation fails, opening the target stream throws.
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
	}
}
