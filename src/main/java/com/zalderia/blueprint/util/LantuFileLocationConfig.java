/*
 * Derives every on-disk path of the SDK from one root directory fixed by init. A volatile
 * singleton holds that root; newInstance lazily calls init with defaults if nothing has set it
 * yet. Each accessor builds its path through dir(), which creates the subfolder on demand. Ids and
 * names pass through safeName, so a slash in them cannot add directory levels. The
 * distinguishByUser flag decides whether app folders get a per-user level, and it is carried over
 * when init runs again.
 */
package com.zalderia.blueprint.util;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

/**
 * SDK 的文件布局。根目录 = init 的 rootPath（为空时用应用的 files 目录）下的 rootName（为空时 "blueprint"；
 * rootName 是绝对路径时就是根目录本身）：
 * <pre>
 * root/log/                          日志（按天一个文件）
 * root/dump/                         崩溃堆栈
 * root/config/bp_config.db           配置数据库
 * root/image/&lt;id&gt;                    图片资源（按资源 id 存放）
 * root/image/&lt;id&gt;_&lt;variant&gt;          图片的变体，例如缩略图 &lt;id&gt;_thumb200
 * root/file/&lt;id&gt;/&lt;name&gt;              其它文件资源（视频、录音、下载的文件……）
 * root/app/[&lt;userId&gt;/]&lt;appIdWithDomainServer&gt;/        应用目录（&lt;version&gt;.zip 和解压后的 &lt;version&gt;/）
 * </pre>
 * 应用目录默认按用户区分（setAppFileStorageDistinguishByUser），用户 id 为空时不区分。
 */
public class LantuFileLocationConfig {

	private static final String DEFAULT_ROOT_NAME = "blueprint";

	private static final String CONFIG_DB_NAME = "bp_config.db";

	private static final String HOME_PAGE = "index.html";

	private static final String THUMBNAIL_VARIANT = "thumb";

	/**
	 * Volatile so that the double-checked lazy init in newInstance publishes a fully built object.
	 */
	private static volatile LantuFileLocationConfig instance;

	private final File root;

	/**
	 * Read on every getApplicationDir call. Changing it moves the app paths handed out later but
	 * does not move folders that already exist.
	 */
	private volatile boolean distinguishByUser = true;

	private LantuFileLocationConfig(File root) {
		this.root = root;
	}

	/**
	 * 设置根目录；SDK 初始化时调用一次。
	 */
	public static synchronized void init(Context context, String rootPath, String rootName) {
		// context is read only when rootPath is empty, so it must not be null in that case.
		File base = TextUtils.isEmpty(rootPath) ? context.getFilesDir() : new File(rootPath);
		// Example: rootPath "/data/a" with rootName "bp" gives /data/a/bp, while rootName
		// "/data/b" gives /data/b and ignores the base.
		String name = TextUtils.isEmpty(rootName) ? DEFAULT_ROOT_NAME : rootName;
		// the app hands a whole folder as the root name: it is the root itself
		File root = new File(name).isAbsolute() ? new File(name) : new File(base, name);
		LantuFileLocationConfig config = new LantuFileLocationConfig(root);
		// A repeated init keeps the previous user-separation setting instead of resetting it to
		// true.
		if (instance != null) {
			config.distinguishByUser = instance.distinguishByUser;
		}
		// Objects already obtained from newInstance keep the old root; only later calls see the
		// new one.
		instance = config;
	}

	/**
	 * 当前的文件布局（init 之前取用时，按默认根目录初始化）。
	 */
	public static LantuFileLocationConfig newInstance() {
		if (instance == null) {
			synchronized (LantuFileLocationConfig.class) {
				if (instance == null) {
					// init is itself synchronized on this class, so this nested call simply
					// re-enters the monitor already held.
					init(ContextUtil.getContext(), null, null);
				}
			}
		}
		return instance;
	}

	/**
	 * 应用文件是否按用户分开存放。
	 */
	public void setAppFileStorageDistinguishByUser(boolean distinguish) {
		distinguishByUser = distinguish;
	}

	// ------------------------------------------------------------------ 目录

	public String getLogDir() {
		return dir("log").getAbsolutePath();
	}

	public String getDumpDir() {
		return dir("dump").getAbsolutePath();
	}

	public String getConfigDB() {
		return new File(dir("config"), CONFIG_DB_NAME).getAbsolutePath();
	}

	public File getFileDir() {
		return dir("file");
	}

	// ------------------------------------------------------------------ 应用

	/**
	 * 应用目录（不存在时创建）。
	 */
	public String getApplicationDir(String userId, String appIdWithDomainServer) {
		File appRoot = dir("app");
		// An empty userId means no user level even when separation is on. Example: user "u1" and
		// app "a/b" give root/app/u1/a_b.
		if (distinguishByUser && !TextUtils.isEmpty(userId)) {
			appRoot = new File(appRoot, safeName(userId));
		}
		File appDir = new File(appRoot, safeName(appIdWithDomainServer));
		if (!appDir.exists()) {
			appDir.mkdirs();
		}
		return appDir.getAbsolutePath();
	}

	/**
	 * 应用某个版本解压后的目录（不会创建）。
	 */
	public File getApplicationDirFile(String userId, String appIdWithDomainServer, int version) {
		// getApplicationDir creates the app folder, but the version subfolder is not created.
		// Version 3 gives <appDir>/3.
		return new File(getApplicationDir(userId, appIdWithDomainServer), String.valueOf(version));
	}

	/**
	 * 应用某个版本的首页地址（file://）。
	 */
	public String getAppHomeUrl(String userId, String appIdWithDomainServer, int version) {
		File home = new File(getApplicationDirFile(userId, appIdWithDomainServer, version), HOME_PAGE);
		return Uri.fromFile(home).toString();
	}

	// ------------------------------------------------------------------ 资源文件

	public File getImageFile(String resourceId) {
		// Only the image folder is created, not the file itself.
		return new File(dir("image"), safeName(resourceId));
	}

	/**
	 * 图片的某个变体（例如缩略图）；variant 为空时就是图片本身。
	 */
	public File getImageFile(String resourceId, String variant) {
		if (TextUtils.isEmpty(variant)) {
			return getImageFile(resourceId);
		}
		// Example: resource "abc" with variant "thumb200" gives root/image/abc_thumb200.
		return new File(dir("image"), safeName(resourceId) + "_" + safeName(variant));
	}

	public File getThumbnailFile(String guid, int size) {
		// The size is appended to "thumb": 200 gives the variant "thumb200".
		return getImageFile(guid, THUMBNAIL_VARIANT + size);
	}

	public File newLocationOfImage(String guid) {
		return getImageFile(guid);
	}

	/**
	 * 新图片的位置：图片统一按 id 存放，与来源 uri 的文件名无关。
	 */
	public File newLocationOfImage(Uri uri, String guid) {
		// uri is not used; the path depends only on guid.
		return getImageFile(guid);
	}

	/**
	 * 新文件的位置：root/file/&lt;guid&gt;/&lt;来源文件名&gt;（取不到文件名时用 guid）。
	 */
	public File newLocationOfFile(Uri uri, String guid) {
		String fileName = FileUtil.getFileName(ContextUtil.getContext(), uri);
		// The source file name is kept, so its extension survives. Without a name, the file is
		// called after its guid.
		return getFileWithType(guid, TextUtils.isEmpty(fileName) ? guid : fileName);
	}

	/**
	 * 资源 id 下名为 fileName 的文件（所在目录不存在时创建）。
	 */
	public File getFile(String resourceId, String fileName) {
		File folder = new File(getFileDir(), safeName(resourceId));
		if (!folder.exists()) {
			folder.mkdirs();
		}
		// fileName is also passed through safeName, so "a/b.txt" is stored as "a_b.txt" inside the
		// id folder.
		return new File(folder, safeName(fileName));
	}

	/**
	 * 资源 id 下保留原文件名（也就保留了类型）的文件。
	 */
	public File getFileWithType(String resourceId, String fileName) {
		return getFile(resourceId, TextUtils.isEmpty(fileName) ? resourceId : fileName);
	}

	public File getVideoFileByExt(String guid, String ext) {
		// Example: guid "v1" with ext "mp4" gives root/file/v1/v1.mp4.
		return getFile(guid, guid + "." + ext);
	}

	/**
	 * 本地已有的资源文件：先找图片，再找文件目录里的文件，最后找它的缩略图；都没有时返回 null。
	 */
	public File getExistResourceConsiderThumbnail(String resourceId) {
		if (TextUtils.isEmpty(resourceId)) {
			return null;
		}
		File image = getImageFile(resourceId);
		if (image.isFile()) {
			return image;
		}
		File folder = new File(getFileDir(), safeName(resourceId));
		// listFiles gives null when the folder is missing. Its order is unspecified, so if there
		// are several files, whichever is listed first is returned.
		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isFile()) {
					return file;
				}
			}
		}
		// A prefix match, so "abc_thumb" finds "abc_thumb200" or "abc_thumb64". The separator
		// keeps "ab" from matching "abc_thumb…".
		final String thumbnailPrefix = safeName(resourceId) + "_" + THUMBNAIL_VARIANT;
		File[] images = dir("image").listFiles();
		if (images != null) {
			for (File file : images) {
				if (file.isFile() && file.getName().startsWith(thumbnailPrefix)) {
					return file;
				}
			}
		}
		return null;
	}

	// ------------------------------------------------------------------ 内部

	private File dir(String name) {
		// Called by every accessor, so a deleted folder is created again on the next call.
		File dir = new File(root, name);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * 文件名中不能出现的路径分隔符替换掉。
	 */
	private static String safeName(String name) {
		if (name == null) {
			// A null id becomes the literal folder or file name "null".
			return "null";
		}
		// Only path separators are replaced: "a/b\\c" becomes "a_b_c".
		return name.replace('/', '_').replace('\\', '_');
	}
}
