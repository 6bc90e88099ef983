/*
 * Fills in a VideoFullInfo in place with the video's duration in whole seconds, plus its byte size
 * when a local path is known. It reads the media with MediaMetadataRetriever, from the path when
 * there is one and otherwise from the content Uri through the app context.
 */
package com.zalderia.blueprint.capture.operator;

import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import com.zalderia.blueprint.capture.model.VideoFullInfo;
import com.zalderia.blueprint.util.ContextUtil;

import java.io.File;

import rx.functions.Action1;

/**
 * 2. 读取视频的时长 (秒) 与大小。无法作为媒体读取的文件抛出异常, 结束整条处理链。
 */
public class GetVideoInfoAction implements Action1<VideoFullInfo> {

    @Override
    public void call(VideoFullInfo info) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (info.path != null) {
                retriever.setDataSource(info.path);
                // Only the path branch sets size, so a content Uri leaves info.size as it was.
                info.size = new File(info.path).length();
            } else {
                retriever.setDataSource(ContextUtil.getContext(), info.uri);
            }
            // For example, "2500" ms gives 2.5 s, which rounds to 3, and a missing value gives 0.
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // 毫秒 -> 秒, 四舍五入
            info.duration = TextUtils.isEmpty(duration) ? 0 : Math.round(Long.parseLong(duration) / 1000.0);
        } finally {
            try {
                // The release sits in finally so the retriever is freed even when setDataSource
                // throws; that exception still ends the chain.
                retriever.release();
            } catch (Exception e) {
                // 释放失败不影响已读到的信息
            }
        }
    }
}
