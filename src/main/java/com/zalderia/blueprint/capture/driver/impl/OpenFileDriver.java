/*
 * Opens a local file in another app with ACTION_VIEW. The page's url becomes a File, taken from
 * one of three forms, and must be an existing regular file. It is shared as a content Uri on
 * Android 7 and later or as a file Uri before that, with a MIME type from getMimeType.
 */
package com.zalderia.blueprint.capture.driver.impl;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.capture.driver.base.AbsDriver;
import com.zalderia.blueprint.capture.driver.base.DriverCallback;
import com.zalderia.blueprint.util.ExceptionHandler;
import com.zalderia.blueprint.util.FileProviderUtil;
import com.zalderia.blueprint.util.FileUtil;
import com.zalderia.blueprint.util.OsVersionUtils;

import java.io.File;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 用其他应用打开本地文件
 * <p>
 * args: {url: file://…、http://localhost/_app_file_… 或文件路径}
 */
public class OpenFileDriver extends AbsDriver {

    @Override
    public String getSign() {
        return "openFile";
    }

    @Override
    public void exec(IPageContext pageContext, JSONObject args, DriverCallback callback) {
        // Needs an Activity context, since that context starts the viewer and is passed to
        // FileProviderUtil.
        if (pageContext == null || !(pageContext.context() instanceof Activity)) {
            callback.onFailed(null);
            return;
        }
        Activity activity = (Activity) pageContext.context();
        String url = args.optString("url");
        if (TextUtils.isEmpty(url)) {
            callback.onFailed("参数为空！");
            return;
        }
        File file;
        if (url.startsWith("file://")) {
            file = new File(Uri.parse(url).getPath());
        } else if (url.startsWith("http://localhost/_app_file_")) {
            // The local http form is first mapped back to a file url by FileUtil, then decoded the
            // same way.
            file = new File(Uri.parse(FileUtil.httpUrl2FileUrl(url)).getPath());
        } else {
            file = new File(url);
        }
        // isFile is false both for a missing path and for a directory.
        if (!file.isFile()) {
            callback.onFailed("文件不存在!");
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        // From Android 7, handing a file Uri to another app throws. A content Uri with a read
        // grant is used instead.
        if (OsVersionUtils.isAtLeastN()) {
            uri = FileProviderUtil.getUriForFile(activity, file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, getMimeType(file.getName()));
        try {
            activity.startActivity(intent);
            callback.onSuccess();
        } catch (ActivityNotFoundException e) {
            ExceptionHandler.getInstance().handle(e);
            callback.onFailed("没有可以打开此文件的应用!");
        }
    }

    /**
     * The type known for the file's extension, else any type.
     */
    public static String getMimeType(String fileName) {
        int dot = fileName.lastIndexOf('.');
        if (dot >= 0) {
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase(Locale.US));
            if (type != null) {
                return type;
            }
        }
        return "*/*";
    }
}
