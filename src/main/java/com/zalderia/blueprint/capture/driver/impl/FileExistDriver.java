/*
 * Reports whether a resource is already stored locally and, if it is not, its download state. A
 * local file answers exist true, its http url, status 1, progress 1 and its byte length. Otherwise
 * the downloader's status fills status, progress and totalSize, and two of its states restart the
 * download; with no status at all, all three are 0. exist is always present, url only when the
 * file exists.
 */
package com.zalderia.blueprint.capture.driver.impl;

import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.capture.driver.base.AbsDriver;
import com.zalderia.blueprint.capture.driver.base.DriverCallback;
import com.zalderia.blueprint.remoteresource.download.FileDownUploader;
import com.zalderia.blueprint.util.ExceptionHandler;
import com.zalderia.blueprint.util.FileUtil;
import com.zalderia.blueprint.util.LantuFileLocationConfig;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * des ：判断本地是否存在指定文件
 * Format：
 * {
 * "resourceId": id
 * }
 * <p>
 * 返回值
 * {
 * url: http:// + path
 * exist: true 本地存在  false 本地不存在
 * status : 下载状态，0 未开始下载 1 已下载
 * progress: 下载进度
 * totalSize: 文件总大小
 * }
 * <p>
 */

public class FileExistDriver extends AbsDriver {
    public static String resourceIdKey = "resourceId";
    public static String existKey = "exist";
    public static String urlKey = "url";
    public static String statusKey = "status";
    public static String progressKey = "progress";
    public static String totalSizeKey = "totalSize";

    @Override
    public String getSign() {
        return "fileExist";
    }

    @Override
    public void exec(IPageContext context, JSONObject input, DriverCallback callback) {
        try {
            String resourceId = input.optString(resourceIdKey);
            LantuFileLocationConfig fileLocationConfig = LantuFileLocationConfig.newInstance();
            // null means no local copy; the exist key below mirrors this.
            File file = fileLocationConfig.getExistResourceConsiderThumbnail(resourceId);
            JSONObject result = new JSONObject();
            result.put(existKey, file != null);
            if (file != null) {
                result.put(urlKey, FileUtil.path2HttpUri(file));
                result.put(statusKey, 1);
                result.put(progressKey, 1);
                result.put(totalSizeKey, file.length());
                callback.onSuccess(result);
                return;
            }

            FileDownUploader.FileDownloadStatus status = FileDownUploader.getInstance().getDownloadStatus(resourceId, false);
            if (status != null) {
                result.put(statusKey, status.status);
                result.put(progressKey, status.progress);
                result.put(totalSizeKey, status.totalSize);

                //状态为 1 或 3 时，重新触发下载
                if (status.status == 1
                        || status.status == 3) {
                    // The restart does not wait; the reply still carries the status read before
                    // it.
                    FileDownUploader.getInstance().startDownload(resourceId);
                }

                callback.onSuccess(result);
                return;
            }

            // No download record either: the reply is {exist:false, status:0, progress:0,
            // totalSize:0}.
            result.put(statusKey, 0);
            result.put(progressKey, 0);
            result.put(totalSizeKey, 0);
            callback.onSuccess(result);
        } catch (JSONException e) {
            ExceptionHandler.getInstance().handle(e);
            // Only JSON errors are caught here; a failing put is reported with this message.
            callback.onFailed("获取文件失败！");
        }
    }
}
