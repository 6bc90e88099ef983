/*
 * An RxJava Action1 step that sets a video's thumbnailUrl from VideoUtil.createThumbnail on the
 * copied file.
 */
package com.zalderia.blueprint.capture.operator;

import com.zalderia.blueprint.capture.model.VideoFullInfo;
import com.zalderia.blueprint.util.VideoUtil;

import rx.functions.Action1;

/**
 * 4. 由复制后的视频生成缩略图 (边长不超过 size)。缩略图可选: 生成失败时 thumbnailUrl 为 null, 不中断处理。
 */
public class BuildVideoThumbnailAction implements Action1<VideoFullInfo> {

    public int size;

    public BuildVideoThumbnailAction(int size) {
        this.size = size;
    }

    @Override
    public void call(VideoFullInfo info) {
        // Reads info.file, so it must run after CopyToLtResAction has set it.
        info.thumbnailUrl = VideoUtil.createThumbnail(info.file.getPath(), size);
    }
}
