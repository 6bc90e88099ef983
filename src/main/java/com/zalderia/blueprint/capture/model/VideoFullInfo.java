package com.zalderia.blueprint.capture.model;

import android.net.Uri;

import java.io.File;

/**
 * 选取/录制的一个视频在处理链 (ChooseVideoDriver) 中逐步补全的全部信息:
 * 来源 uri/path -> 时长 -> 复制到应用存储的文件与大小 -> 缩略图。
 */
public class VideoFullInfo {

    /**
     * 选择器或录像界面返回的原始 Uri (file:// 或 content://)
     */
    public Uri uri;

    /**
     * 原始文件路径, 仅当 uri 为 file:// 时有值
     */
    public String path;

    /**
     * 扩展名 (不带点), 取自原始路径或 mime 类型, 默认 mp4
     */
    public String ext;

    /**
     * 时长, 单位秒 (与 durationLimit 比较)
     */
    public long duration;

    /**
     * 复制到应用存储后的文件
     */
    public File file;

    /**
     * 复制后文件的大小, 单位字节
     */
    public long size;

    /**
     * 缩略图的 file:// 地址, 未生成时为 null
     */
    public String thumbnailUrl;

    public VideoFullInfo(Uri uri) {
        this.uri = uri;
    }
}
