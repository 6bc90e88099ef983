package com.zalderia.blueprint.capture.operator;

import android.content.ContentResolver;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.zalderia.blueprint.capture.model.VideoFullInfo;
import com.zalderia.blueprint.util.ContextUtil;

import rx.functions.Func1;

/**
 * 1. 选择器/录像返回的 Uri -> VideoFullInfo: 记下来源地址、本地路径 (file://) 与扩展名。
 */
public class UriToVideoFullInfoFun implements Func1<Uri, VideoFullInfo> {

    public static final String DEFAULT_EXT = "mp4";

    @Override
    public VideoFullInfo call(Uri uri) {
        if (uri == null) {
            throw new IllegalArgumentException("视频地址为空");
        }
        VideoFullInfo info = new VideoFullInfo(uri);
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            info.path = uri.getPath();
        }
        info.ext = getExtension(info);
        return info;
    }

    public final String getExtension(VideoFullInfo info) {
        String ext = null;
        if (info.path != null) {
            // The path is percent-encoded, keeping slashes, so that spaces and similar characters
            // don't break the URL parsing. For example, "/sd/my clip.MOV" yields "MOV", which ends
            // up as "mov" below.
            ext = MimeTypeMap.getFileExtensionFromUrl(Uri.encode(info.path, "/"));
        } else {
            String type = ContextUtil.getContext().getContentResolver().getType(info.uri);
            if (type != null) {
                ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
            }
        }
        // Null or empty results fall back to mp4, so a path with no dot or an unknown MIME type
        // gives "mp4".
        return TextUtils.isEmpty(ext) ? DEFAULT_EXT : ext.toLowerCase();
    }
}
