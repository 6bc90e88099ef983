/*
 * Copies the source video into a new guid-named file that keeps info.ext, then stores that file
 * and its byte size on the info. The copy reads from the path when one is known and from the
 * content Uri otherwise.
 */
package com.zalderia.blueprint.capture.operator;

import com.zalderia.blueprint.capture.model.VideoFullInfo;
import com.zalderia.blueprint.storage.GuidController;
import com.zalderia.blueprint.util.ContextUtil;
import com.zalderia.blueprint.util.FileUtil;
import com.zalderia.blueprint.util.LantuFileLocationConfig;

import java.io.File;

import rx.exceptions.Exceptions;
import rx.functions.Action1;

/**
 * 3. 把视频复制到应用的视频存储 (新 guid 命名), 之后的步骤只用这份副本。
 */
public class CopyToLtResAction implements Action1<VideoFullInfo> {

    @Override
    public void call(VideoFullInfo info) {
        File newFile = LantuFileLocationConfig.newInstance().getVideoFileByExt(GuidController.newGuid(), info.ext);
        try {
            // 本地文件直接复制, content:// 通过 ContentResolver 读取
            if (info.path != null) {
                FileUtil.copyFile(new File(info.path), newFile);
            } else {
                FileUtil.copyFile(ContextUtil.getContext(), info.uri, newFile);
            }
        } catch (Exception e) {
            // Action1.call cannot throw checked exceptions, so propagate rethrows them unchecked
            // and the Rx chain ends in an error.
            throw Exceptions.propagate(e);
        }

        // A copy that raised nothing but left no file still fails the chain.
        if (!newFile.exists()) {
            throw new RuntimeException("复制视频失败");
        }

        // Set only once the copy is confirmed to exist; size is the copy's length in bytes.
        info.file = newFile;
        info.size = newFile.length();
    }
}
