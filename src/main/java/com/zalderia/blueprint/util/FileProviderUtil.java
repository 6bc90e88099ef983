package com.zalderia.blueprint.util;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * 把本地文件转成可以交给其它应用的 content:// 地址（Android 7.0 起不允许直接传 file://）。
 * manifest 中需要声明 authority 为 "&lt;包名&gt;.fileprovider" 的 androidx FileProvider，
 * 路径配置为 res/xml/bp_file_paths.xml。
 */
public class FileProviderUtil {

	private static String getAuthority(Context context) {
		return context.getPackageName() + ".fileprovider";
	}

	public static Uri getUriForFile(Context context, File file) {
		return FileProvider.getUriForFile(context, getAuthority(context), file);
	}
}
