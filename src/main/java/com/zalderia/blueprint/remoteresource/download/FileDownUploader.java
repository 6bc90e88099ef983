package com.zalderia.blueprint.remoteresource.download;

import com.zalderia.blueprint.remoteresource.model.ResourceInfo;
import com.zalderia.blueprint.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads and uploads resources in the background, one task per resource id at a time, and
 * keeps each resource's state for the pages (fileExist): status, progress 0..1 and total size.
 */
public class FileDownUploader {

    /**
     * Not started yet (queued).
     */
    public static final int STATUS_WAITING = 0;
    /**
     * Done: the file was downloaded (or uploaded).
     */
    public static final int STATUS_FINISHED = 1;
    public static final int STATUS_RUNNING = 2;
    /**
     * Failed or cancelled; startDownload tries again.
     */
    public static final int STATUS_FAILED = 3;

    /**
     * State of one resource.
     */
    public static class FileDownloadStatus {
        public String resourceId;
        public String userId;
        public String serverId;
        public String filePath;
        public boolean upload;
        public int status = STATUS_WAITING;
        public double progress;
        public long totalSize;
    }

    private static final FileDownUploader instance = new FileDownUploader();

    public static FileDownUploader getInstance() {
        return instance;
    }

    public final ExecutorService executor = Executors.newFixedThreadPool(2);

    public final Map<String, FileDownloadStatus> statuses = new HashMap<>();

    /**
     * Listeners of the resources whose task is queued or running.
     */
    public final Map<String, List<StateListener>> listeners = new HashMap<>();

    /**
     * The tracked state of a resource; when there is none, a new waiting one if create is set,
     * else null.
     */
    public synchronized FileDownloadStatus getDownloadStatus(String resourceId, boolean create) {
        FileDownloadStatus status = statuses.get(resourceId);
        if (status == null && create) {
            status = new FileDownloadStatus();
            status.resourceId = resourceId;
            statuses.put(resourceId, status);
        }
        return status;
    }

    /**
     * Downloads the resource to filePath in the background. A download of the same resource that is
     * still running gets the listener added instead of starting again.
     *
     * @param resourceInfo the resource's info when the caller has it (its size is shown before the
     *                     first part arrives), or null
     */
    public void download(String userId, String serverId, String resourceId, String filePath,
                         ResourceInfo resourceInfo, StateListener listener) {
        synchronized (this) {
            FileDownloadStatus status = getDownloadStatus(resourceId, true);
            status.userId = userId;
            status.serverId = serverId;
            status.filePath = filePath;
            status.upload = false;
            if (resourceInfo != null && resourceInfo.getSize() > 0) {
                status.totalSize = resourceInfo.getSize();
            }
            if (!addListener(resourceId, listener)) {
                return;
            }
            status.status = STATUS_WAITING;
            status.progress = 0;
        }
        submit(resourceId);
    }

    /**
     * Downloads a tracked resource again (for example after it failed) with the user, server and
     * path of its last download. Does nothing for an untracked resource or one that is running.
     */
    public void startDownload(String resourceId) {
        synchronized (this) {
            FileDownloadStatus status = statuses.get(resourceId);
            if (status == null || status.upload || status.filePath == null
                    || !addListener(resourceId, null)) {
                return;
            }
            status.status = STATUS_WAITING;
            status.progress = 0;
        }
        submit(resourceId);
    }

    /**
     * Uploads a local file ("file://…") as the resource, in the background.
     */
    public void upload(String userId, String serverId, String fileUri, String resourceId, StateListener listener) {
        synchronized (this) {
            FileDownloadStatus status = getDownloadStatus(resourceId, true);
            status.userId = userId;
            status.serverId = serverId;
            status.filePath = fileUri;
            status.upload = true;
            if (!addListener(resourceId, listener)) {
                return;
            }
            status.status = STATUS_WAITING;
            status.progress = 0;
        }
        submit(resourceId);
    }

    /**
     * @return true when no task of the resource is queued or running (a new one must start)
     */
    private boolean addListener(String resourceId, StateListener listener) {
        List<StateListener> list = listeners.get(resourceId);
        boolean idle = list == null;
        if (idle) {
            list = new ArrayList<>();
            listeners.put(resourceId, list);
        }
        if (listener != null) {
            list.add(listener);
        }
        return idle;
    }

    private void submit(final String resourceId) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                runTask(resourceId);
            }
        });
    }

    public void runTask(final String resourceId) {
        final FileDownloadStatus status;
        synchronized (this) {
            status = statuses.get(resourceId);
            status.status = STATUS_RUNNING;
        }
        StateListener dispatcher = new StateListener() {
            @Override
            public void onStart(String id) {
                for (StateListener listener : currentListeners(id)) {
                    listener.onStart(id);
                }
            }

            @Override
            public void onFinish(String id, ResourceInfo resourceInfo) {
                synchronized (FileDownUploader.this) {
                    status.status = STATUS_FINISHED;
                    status.progress = 1;
                    if (resourceInfo != null && resourceInfo.getSize() > 0) {
                        status.totalSize = resourceInfo.getSize();
                    }
                }
                for (StateListener listener : endListeners(id)) {
                    listener.onFinish(id, resourceInfo);
                }
            }

            @Override
            public void onSuccess(String id) {
                synchronized (FileDownUploader.this) {
                    status.status = STATUS_FINISHED;
                    status.progress = 1;
                }
                for (StateListener listener : endListeners(id)) {
                    listener.onSuccess(id);
                }
            }

            @Override
            public void onError(String id, Exception e) {
                synchronized (FileDownUploader.this) {
                    status.status = STATUS_FAILED;
                }
                for (StateListener listener : endListeners(id)) {
                    listener.onError(id, e);
                }
            }

            @Override
            public void onCancel(String id) {
                synchronized (FileDownUploader.this) {
                    status.status = STATUS_FAILED;
                }
                for (StateListener listener : endListeners(id)) {
                    listener.onCancel(id);
                }
            }
        };
        try {
            if (status.upload) {
                UploadLocalFileTask task = new UploadLocalFileTask(status.userId, status.serverId, status.filePath, resourceId);
                task.setStateListener(dispatcher);
                task.run();
                if (!task.awaitEnd(ResourceDownloadTask.PART_TIMEOUT_SECONDS)) {
                    // The upload ended without an answer (nothing left to send).
                    dispatcher.onError(resourceId, new RuntimeException("上传未完成"));
                }
            } else {
                ResourceDownloadTask task = new ResourceDownloadTask(status.userId, status.serverId, resourceId, status.filePath);
                task.setStateListener(dispatcher);
                task.setProgressStatus(status);
                task.run();
            }
        } catch (Exception e) {
            LogUtil.error("BLUEPRINT_NET", "transfer of " + resourceId + " failed", e);
            dispatcher.onError(resourceId, e);
        }
    }

    private synchronized List<StateListener> currentListeners(String resourceId) {
        List<StateListener> list = listeners.get(resourceId);
        return list == null ? new ArrayList<StateListener>() : new ArrayList<>(list);
    }

    /**
     * The listeners of a task that has ended; the resource is idle again afterwards.
     */
    private synchronized List<StateListener> endListeners(String resourceId) {
        List<StateListener> list = listeners.remove(resourceId);
        return list == null ? new ArrayList<StateListener>() : list;
    }
}
