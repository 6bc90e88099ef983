/*
 * Uploads a local file in 204800-byte partitions and resumes after the partitions the server
 * already holds. execute gets the path, name, md5 and mime type from the uri, copies the file into
 * the local store, then asks the server about the whole resource and each partition. If the whole
 * resource is already stored, it is reported at once. Otherwise uploadPartition sends the
 * partitions in order and blocks on each reply, then commitUpload asks the server to join the
 * collected partition ids. fileSize, uploadedSize, partResourceIds and retryCount carry state
 * between these steps.
 */
package com.zalderia.blueprint.remoteresource.download;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.zalderia.blueprint.net.message.core.protocol.NetResponse;
import com.zalderia.blueprint.remoteresource.model.ResourceInfo;
import com.zalderia.blueprint.remoteresource.protocol.RemoteResourceProtocol;
import com.zalderia.blueprint.remoteresource.protocol.model.QueryResourceRequest;
import com.zalderia.blueprint.remoteresource.protocol.model.QueryResourceResponse;
import com.zalderia.blueprint.remoteresource.protocol.model.UpSynchResourceCompleteResponse;
import com.zalderia.blueprint.util.CollectionUtil;
import com.zalderia.blueprint.util.ExceptionHandler;
import com.zalderia.blueprint.util.FileUtil;
import com.zalderia.blueprint.util.IoUtils;
import com.zalderia.blueprint.util.LantuFileLocationConfig;
import com.zalderia.blueprint.util.MD5Util;
import com.zalderia.blueprint.util.inter.Consumer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public class UploadLocalFileTask extends AbsTask {
    /**
     * Both ids go unchanged into every protocol call.
     */
    public String userUniId;
    public String serverId;
    /**
     * Must be a file uri with a seven-character scheme prefix, which execute cuts off to get
     * localPath.
     */
    public String uri;
    public String fileName;
    public String localPath;
    public String mimeType;
    /**
     * The md5 of the whole file, computed before the copy and sent with the commit.
     */
    public String fileMd5;
    /**
     * Stays open from startPartitionUpload until the commit or the last failed retry closes it.
     */
    public RandomAccessFile randomAccessFile;
    /**
     * Bytes the server holds in an unbroken run of partitions starting at 1; this value picks the
     * resume partition.
     */
    public int uploadedSize;
    public long fileSize;
    // one partition is 204800 bytes
    public final byte[] buffer = new byte[204800];
    /**
     * Stored partition ids in partition order. queryResourceInfo adds the resumed ones,
     * uploadPartition adds the new ones, and the list goes with the commit.
     */
    public List<String> partResourceIds = new ArrayList<>();
    /**
     * A single budget of five retries, shared by partition uploads and commit attempts and never
     * reset.
     */
    public int retryCount;

    public UploadLocalFileTask(String userUniId, String serverId, String uri, String resourceId) {
        this.userUniId = userUniId;
        this.serverId = serverId;
        this.uri = uri;
        initResourceId(resourceId);
    }

    @Override
    public void execute() {
        localPath = uri.substring(7);
        int indexOfLastSlash = uri.lastIndexOf("/");
        fileName = uri.substring(indexOfLastSlash + 1);
        fileMd5 = MD5Util.fileMd5(new File(localPath));
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.encode(uri));
        // Null for an extension the platform does not know; the commit then sends a null mime
        // type.
        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // The copy does not change localPath, so the query and the upload still read the original
        // file. A failed copy throws before any network call.
        copyToLocalStore();
        ResourceInfo resourceInfo = queryResourceInfo();
        // A query that times out also returns null, and the upload then starts from partition 1.
        if (resourceInfo != null) {
            onUploaded(resourceInfo);
        } else {
            startPartitionUpload();
        }
    }

    /**
     * Blocks for up to a minute. Returns the whole resource when its status is normal; otherwise
     * returns null after setting uploadedSize and partResourceIds. A failed response is rethrown
     * as a RuntimeException on the caller's thread.
     */
    public final ResourceInfo queryResourceInfo() {
        List<String> idList = new ArrayList<>(1);
        idList.add(resourceId);
        fileSize = new File(localPath).length();
        // Rounds up: 500000 bytes gives 2.44, so 3 partitions and the ids id, id@1, id@2 and id@3.
        int partitionCount = (int) Math.ceil(fileSize / 204800.0);
        for (int i=0;i<partitionCount;++i) {
            idList.add(resourceId + "@" + (i+1));
        }
        final AtomicReference<ResourceInfo> result = new AtomicReference<>();
        final AtomicReference<RuntimeException> err = new AtomicReference<>();
        final byte[] lock = new byte[0];
        // The query starts while lock is held, so a callback on another thread cannot notify
        // before wait releases the monitor.
        synchronized (lock) {
            RemoteResourceProtocol.queryResourceInfo(userUniId, serverId, idList, QueryResourceRequest.TYPE_RESOURCE, new Consumer<NetResponse>() {

                @Override
                public void accept(NetResponse netResponse) {
                    if (netResponse.isSuccess()) {
                        QueryResourceResponse queryResourceResponse = (QueryResourceResponse) netResponse;
                        List<ResourceInfo> dataInfoList = queryResourceResponse.getDataInfoList();
                        if (!CollectionUtil.isEmpty(dataInfoList)) {
                            // Entry 0 is read as the whole resource, and later entries as
                            // partitions 1, 2 and so on.
                            if (dataInfoList.get(0).getStatus() == ResourceInfo.STATUS_NORMAL) {
                                result.set(dataInfoList.get(0));
                            } else {
                                uploadedSize = 0;
                                // Counting stops at the first missing or non-normal partition:
                                // with 1 and 2 stored and 3 missing, uploadedSize is 409600.
                                for (int i=1;i<dataInfoList.size();++i) {
                                    ResourceInfo resourceInfo = dataInfoList.get(i);
                                    if (resourceInfo == null || resourceInfo.getStatus() != ResourceInfo.STATUS_NORMAL) {
                                        break;
                                    }
                                    uploadedSize += dataInfoList.get(i).getSize();
                                    // Partitions already stored are part of the commit as well.
                                    partResourceIds.add(resourceId + "@" + i);
                                }
                            }
                        }
                    } else {
                        err.set(new RuntimeException("网络异常！"));
                    }
                    synchronized (lock) {
                        lock.notifyAll();
                    }
                }
            });
            try {
                // On timeout both references stay empty and null is returned.
                lock.wait(1000 * 60);
            } catch (InterruptedException e) {
                ExceptionHandler.getInstance().handle(e);
            }
        }
        if (err.get() != null) {
            throw err.get();
        }
        return result.get();
    }


    public final void copyToLocalStore() {
        File localStoreFile = LantuFileLocationConfig.newInstance().getFileWithType(resourceId, fileName);
        if (localStoreFile.getAbsolutePath().equals(localPath)) {
            return;
        }
        boolean success = FileUtil.copyFile(new File(localPath), localStoreFile);
        if (!success) {
            throw new RuntimeException("复制文件错误！");
        }
    }

    /**
     * Any IOException from opening or reading the file ends the task through onFailed.
     */
    public final void startPartitionUpload() {
        File file = new File(localPath);
        fileSize = file.length();
        try {
            randomAccessFile = new RandomAccessFile(file, "r");
            // Resume point, e.g. uploadedSize 409600 gives 409600 / 204800 + 1 = partition 3; a
            // stored short last partition counts whole, so the upload goes straight to the commit.
            uploadPartition(resourceId, (uploadedSize + 204799) / 204800 + 1);
        } catch (IOException e) {
            onFailed(e);
        }
    }

    /**
     * Closes the file first, because no partition is read after the commit. A network error
     * resends the commit while the shared retry budget lasts, and any other error fails at once. A
     * success of the complete-response type is reported with its ResourceInfo; any other success
     * goes through onUploadCompleted.
     */
    public final void commitUpload(final String baseResourceId) {
        IoUtils.closeQuietly(randomAccessFile);
        randomAccessFile = null;
        RemoteResourceProtocol.upSynchResourceComplete(userUniId, serverId, baseResourceId,
                partResourceIds, fileMd5, null, null,
                fileName, mimeType, new Consumer<NetResponse>() {
            @Override
            public void accept(NetResponse netResponse) {
                if (netResponse.isSuccess()) {
                    if (netResponse instanceof UpSynchResourceCompleteResponse) {
                        UpSynchResourceCompleteResponse upSynchResourceCompleteResponse =
                                (UpSynchResourceCompleteResponse) netResponse;
                        onUploaded(upSynchResourceCompleteResponse.getResourceInfo());
                    } else {
                        onUploadCompleted();
                    }
                } else if (netResponse.isNetErr()) {
                    if (retryCount < 5) {
                        ++retryCount;
                        commitUpload(baseResourceId);
                    } else {
                        onFailed(new RuntimeException(netResponse.getStateDesc()));
                    }
                } else {
                    onFailed(new RuntimeException(netResponse.getStateDesc()));
                }
            }
        });
    }

    /**
     * Sends one partition and waits for its reply. It then calls itself for the next partition or
     * for a retry, or it commits or fails.
     */
    public final void uploadPartition(final String baseResourceId, final int partition) throws IOException {
        // Partitions count from 1, so partition 3 starts at byte 409600.
        randomAccessFile.seek((partition - 1) * 204800);
        int readLength = randomAccessFile.read(buffer);
        // A read of 0 or -1 bytes means every partition is stored: the upload commits.
        if (readLength <= 0) {
            commitUpload(baseResourceId);
        } else {
            byte[] data;
            // buffer can be sent without a copy because the next read into it happens only after
            // this reply. A short last read is trimmed so the md5 and the payload cover only the
            // bytes read.
            if (readLength == 204800) {
                data = buffer;
            } else {
                data = Arrays.copyOfRange(buffer, 0, readLength);
            }
            final String md5 = MD5Util.bytesMd5(data);
            final String partResourceId = baseResourceId + "@" + partition;
            final CountDownLatch countDownLatch = new CountDownLatch(1);
            final AtomicReference<NetResponse> result = new AtomicReference<>();
            RemoteResourceProtocol.upSynchResourcePartition(userUniId, serverId, partResourceId, null, md5,
                    data, new Consumer<NetResponse>() {
                @Override
                public void accept(NetResponse netResponse) {
                    result.set(netResponse);
                    countDownLatch.countDown();
                }
            });
            try {
                // An interrupt is swallowed and leaves result empty, which counts as a failure
                // below.
                countDownLatch.await();
            } catch (InterruptedException e) {
            }
            if (result.get() != null && result.get().isSuccess()) {
                partResourceIds.add(partResourceId);
                // For example, fileSize 500000 with partition 3 reading 90400 bytes: 409600 +
                // 90400 = 500000, so the commit follows.
                if (fileSize == (partition - 1) * 204800 + readLength) {
                    commitUpload(baseResourceId);
                } else {
                    uploadPartition(baseResourceId, partition + 1);
                }
            } else {
                if (retryCount < 5) {
                    ++retryCount;
                    uploadPartition(baseResourceId, partition);
                } else {
                    IoUtils.closeQuietly(randomAccessFile);
                    onFailed(result.get() == null ? new RuntimeException("网络异常") :
                            new RuntimeException(result.get().getStateDesc()));
                }
            }
        }
    }
}
