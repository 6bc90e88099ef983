/*
 * Pulls a resource in parts. run loops over downloadPart with a running offset; each call sends a
 * request through RemoteResourceProtocol and blocks on a latch until the answer arrives or the
 * timeout passes. Bytes go to absPath plus .part, and progress goes into the shared
 * FileDownloadStatus under the FileDownUploader lock. Only after the md5 check is the temporary
 * file renamed over the target. The outcome stays in resourceInfo or error and is then passed once
 * to the listener.
 */
package com.zalderia.blueprint.remoteresource.download;

import android.text.TextUtils;

import com.zalderia.blueprint.net.message.core.protocol.NetResponse;
import com.zalderia.blueprint.remoteresource.model.ResourceInfo;
import com.zalderia.blueprint.remoteresource.protocol.RemoteResourceProtocol;
import com.zalderia.blueprint.remoteresource.protocol.model.DownloadResourceResponse;
import com.zalderia.blueprint.util.IoUtils;
import com.zalderia.blueprint.util.LogUtil;
import com.zalderia.blueprint.util.MD5Util;
import com.zalderia.blueprint.util.inter.Consumer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Downloads one resource to a file on the calling thread, in parts of PART_SIZE bytes (1104).
 * The file appears only when it is complete (and matches the md5 the server gives, if any); on
 * failure there is no file. The end is reported to the StateListener, if set.
 */
public class ResourceDownloadTask implements Runnable {

    /**
     * 200 KiB per request; if the server returns full parts, a 500000-byte resource takes three
     * parts at offsets 0, 204800 and 409600.
     */
    public static final int PART_SIZE = 204800;
    /**
     * How long downloadPart waits for each part; FileDownUploader also uses it as its wait for an
     * upload's end.
     */
    public static final long PART_TIMEOUT_SECONDS = 60;

    public String userId;
    public String serverId;
    public String resourceId;
    public String absPath;
    public StateListener stateListener;
    public FileDownUploader.FileDownloadStatus progressStatus;
    public ResourceInfo resourceInfo;
    public Exception error;

    public ResourceDownloadTask(String userId, String serverId, String resourceId, String absPath) {
        this.userId = userId;
        this.serverId = serverId;
        this.resourceId = resourceId;
        this.absPath = absPath;
    }

    public void setStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    /**
     * Progress and total size are written into this status while downloading.
     */
    public void setProgressStatus(FileDownUploader.FileDownloadStatus progressStatus) {
        this.progressStatus = progressStatus;
    }

    public boolean isSuccess() {
        return resourceInfo != null && error == null;
    }

    @Override
    public void run() {
        if (stateListener != null) {
            stateListener.onStart(resourceId);
        }
        File target = new File(absPath);
        // Written first so a partial file never sits at absPath; the finally block deletes it
        // whatever happens.
        File temp = new File(absPath + ".part");
        OutputStream out = null;
        try {
            if (TextUtils.isEmpty(resourceId)) {
                throw new IOException("资源Id为空");
            }
            if (target.getParentFile() != null) {
                target.getParentFile().mkdirs();
            }
            out = new FileOutputStream(temp);
            ResourceInfo info = null;
            long offset = 0;
            long total = -1;
            // total is -1 until the first answer gives the size, so at least one part is always
            // fetched; a 0-byte resource ends after that first answer with empty content.
            while (total < 0 || offset < total) {
                info = downloadPart(offset);
                total = info.getSize();
                byte[] content = info.getContent();
                if (content == null || content.length == 0) {
                    // Empty content short of the size means the download was cut off. It is
                    // accepted only when offset already covers the size, as for an empty resource.
                    if (offset < total) {
                        throw new IOException("资源下载中断 : " + resourceId);
                    }
                    break;
                }
                out.write(content);
                // The offset advances by the bytes that actually arrived, not by PART_SIZE, so a
                // shorter part is followed by a request from the right place.
                offset += content.length;
                updateProgress(offset, total);
            }
            // Closed before the md5 is taken so every byte is on disk; out is nulled so the
            // finally block does not close it a second time.
            out.close();
            out = null;
            // The md5 from the last part's info is checked against the whole file; an empty md5
            // skips the check.
            if (!TextUtils.isEmpty(info.getMd5()) && !info.getMd5().equalsIgnoreCase(MD5Util.fileMd5(temp))) {
                throw new IOException("资源校验失败 : " + resourceId);
            }
            // The old target is removed first because File.renameTo may fail when the destination
            // exists.
            target.delete();
            if (!temp.renameTo(target)) {
                throw new IOException("文件保存失败 : " + absPath);
            }
            info.setContent(null);
            info.setFilePath(target.getAbsolutePath());
            resourceInfo = info;
        } catch (Exception e) {
            LogUtil.error("BLUEPRINT_NET", "download " + resourceId + " failed", e);
            error = e;
        } finally {
            IoUtils.closeQuietly(out);
            // After a successful rename temp no longer exists, so this delete only matters on
            // failure.
            temp.delete();
        }
        if (stateListener != null) {
            if (error == null) {
                stateListener.onFinish(resourceId, resourceInfo);
            } else {
                stateListener.onError(resourceId, error);
            }
        }
    }

    /**
     * One part, waited for; a failed or missing answer throws.
     */
    public ResourceInfo downloadPart(long offset) throws IOException, InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<NetResponse> result = new AtomicReference<>();
        RemoteResourceProtocol.downloadResource(userId, serverId, resourceId, offset, PART_SIZE,
                new Consumer<NetResponse>() {
                    @Override
                    public void accept(NetResponse response) {
                        result.set(response);
                        latch.countDown();
                    }
                });
        // An answer that arrives after the timeout still sets result, but nothing reads it
        // anymore.
        if (!latch.await(PART_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            throw new IOException("资源下载超时 : " + resourceId);
        }
        NetResponse response = result.get();
        // A missing, failed or wrongly typed answer, or one without resource info, throws. The
        // message is the server's state text whenever there is a response.
        if (response == null || !response.isSuccess() || !(response instanceof DownloadResourceResponse)
                || ((DownloadResourceResponse) response).getResourceInfo() == null) {
            throw new IOException(response == null ? "网络异常" : response.getStateDesc());
        }
        ResourceInfo info = ((DownloadResourceResponse) response).getResourceInfo();
        if (info.getStatus() != ResourceInfo.STATUS_NORMAL) {
            throw new IOException("资源不存在 : " + resourceId);
        }
        return info;
    }

    public void updateProgress(long offset, long total) {
        if (progressStatus != null) {
            synchronized (FileDownUploader.getInstance()) {
                progressStatus.totalSize = total;
                // Fraction done, e.g. 409600 of 500000 bytes gives about 0.82; a total of 0 counts
                // as complete (1). The FileDownUploader instance lock is the one that guards its
                // status map.
                progressStatus.progress = total > 0 ? (double) offset / total : 1;
            }
        }
    }
}
