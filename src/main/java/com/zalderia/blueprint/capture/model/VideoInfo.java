package com.zalderia.blueprint.capture.model;

import com.zalderia.blueprint.util.WithoutProguard;

/**
 * chooseVideo 返回给页面的一项 (videoInfos 数组的元素)。
 * url/thumbnailUrl 先为 file:// 形式, 由 ChooseVideoDriver.BuildResult 转为 http 形式。
 */
@WithoutProguard
public class VideoInfo {

    /**
     * 视频地址
     */
    public String url;

    /**
     * 缩略图地址, 未生成时为 null
     */
    public String thumbnailUrl;

    /**
     * 文件大小, 单位字节
     */
    public long size;

    /**
     * 时长, 单位秒
     */
    public long duration;

    public String getUrl() {
        return url;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public long getSize() {
        return size;
    }

    public long getDuration() {
        return duration;
    }
}
