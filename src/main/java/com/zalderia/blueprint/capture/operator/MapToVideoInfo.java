/*
 * Copies the page-facing fields of a VideoFullInfo into a new VideoInfo. The url comes from
 * info.file, so an earlier step must have set it.
 */
package com.zalderia.blueprint.capture.operator;

import android.net.Uri;

import com.zalderia.blueprint.capture.model.VideoFullInfo;
import com.zalderia.blueprint.capture.model.VideoInfo;

import rx.functions.Func1;

/**
 * 5. 取出返回给页面的字段: 副本的 file:// 地址、缩略图、大小与时长。
 */
public class MapToVideoInfo implements Func1<VideoFullInfo, VideoInfo> {

    @Override
    public VideoInfo call(VideoFullInfo info) {
        VideoInfo videoInfo = new VideoInfo();
        videoInfo.url = Uri.fromFile(info.file).toString();
        videoInfo.thumbnailUrl = info.thumbnailUrl;
        videoInfo.size = info.size;
        videoInfo.duration = info.duration;
        return videoInfo;
    }
}
