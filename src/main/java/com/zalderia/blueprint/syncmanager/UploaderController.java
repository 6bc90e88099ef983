/*
 * Sends one stored record to the server in two phases. First, each resource id among the record's
 * string values whose file exists on this device is uploaded, one file at a time. Only when all of
 * them succeed is the record's JSON posted through upBehaviorData. upload wraps uploadNow in an
 * Observable that runs it on the io scheduler when subscribed, while uploadNow blocks its caller
 * until each step ends or times out. The first failed file stops the whole upload, so the record
 * is never sent while the server lacks a file it refers to.
 */
package com.zalderia.blueprint.syncmanager;

import android.content.Context;

import com.zalderia.blueprint.database.DataModelStore;
import com.zalderia.blueprint.net.message.core.protocol.NetResponse;
import com.zalderia.blueprint.remoteresource.download.UploadLocalFileTask;
import com.zalderia.blueprint.remoteresource.protocol.RemoteResourceProtocol;
import com.zalderia.blueprint.util.LantuFileLocationConfig;
import com.zalderia.blueprint.util.LogUtil;
import com.zalderia.blueprint.util.inter.Consumer;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

/**
 * Uploads one behaviour record of a user to a server: first the local files the record refers
 * to (values that are ids of resources stored on this device), then the record itself (6101).
 */
public class UploaderController {

    /**
     * Each wait is bounded on its own: one wait per file and one for the record's answer. A single
     * call can therefore block for several multiples of this value.
     */
    public static final long UPLOAD_TIMEOUT_SECONDS = 120;

    public Context context;
    public String userId;
    public String serverId;
    public LantuFileLocationConfig fileLocationConfig;

    public UploaderController(Context context, String userId, String serverId, LantuFileLocationConfig fileLocationConfig) {
        this.context = context;
        this.userId = userId;
        this.serverId = serverId;
        this.fileLocationConfig = fileLocationConfig;
    }

    /**
     * Does the upload on an io thread when subscribed and emits the server's answer
     * (UpBehaviorDataResponse, or a failed NetResponse).
     */
    public Observable<NetResponse> upload(final DataModelStore dataModelStore) {
        return Observable.create(new Observable.OnSubscribe<NetResponse>() {
            @Override
            public void call(Subscriber<? super NetResponse> subscriber) {
                // Failed uploads come back as a NetResponse value, not through onError, so a
                // subscriber has to check the response state.
                NetResponse response = uploadNow(dataModelStore);
                subscriber.onNext(response);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * The upload on the calling thread.
     */
    public NetResponse uploadNow(DataModelStore dataModelStore) {
        for (String resourceId : findLocalResources(dataModelStore.getData())) {
            // The file is looked up again here; findLocalResources kept only ids for which this
            // same lookup returned a file.
            File file = fileLocationConfig.getExistResourceConsiderThumbnail(resourceId);
            UploadLocalFileTask task = new UploadLocalFileTask(userId, serverId, "file://" + file.getAbsolutePath(), resourceId);
            task.run();
            // Files go up strictly one after another, and the outcome is read from isSuccess only
            // after this bounded wait.
            task.awaitEnd(UPLOAD_TIMEOUT_SECONDS);
            if (!task.isSuccess()) {
                LogUtil.warn("BLUEPRINT_NET", "upload of file " + resourceId + " failed");
                // A fixed message is used when the task recorded no exception.
                return new NetResponse(NetResponse.STATE_CODE_NET_ERR,
                        task.error == null ? "文件上传失败" : task.error.getMessage());
            }
        }
        // The callback may arrive on another thread: the latch lets this thread block until it
        // does, and the AtomicReference hands the response across.
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<NetResponse> result = new AtomicReference<>();
        RemoteResourceProtocol.upBehaviorData(userId, serverId, dataModelStore.toJsonObject(), new Consumer<NetResponse>() {
            @Override
            public void accept(NetResponse response) {
                result.set(response);
                latch.countDown();
            }
        });
        try {
            // A false return means no answer came within the timeout; an interrupt is treated the
            // same way, and both give NET_ERR.
            if (!latch.await(UPLOAD_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                return NetResponse.NET_ERR;
            }
        } catch (InterruptedException e) {
            return NetResponse.NET_ERR;
        }
        // This covers a callback that counted down after storing a null response.
        return result.get() == null ? NetResponse.NET_ERR : result.get();
    }

    /**
     * String values of the record (also inside arrays and objects) that name a resource whose file
     * is on this device.
     */
    public List<String> findLocalResources(Object value) {
        List<String> ids = new ArrayList<>();
        collectLocalResources(value, ids);
        return ids;
    }

    /**
     * Walks objects and arrays depth first and appends qualifying strings in the order it meets
     * them; numbers, booleans and JSONObject.NULL are ignored.
     */
    private void collectLocalResources(Object value, List<String> ids) {
        if (value instanceof JSONObject) {
            Iterator<String> keys = ((JSONObject) value).keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // the row's own system columns (_guid, _modelId …) are not files
                if (!key.startsWith("_")) {
                    collectLocalResources(((JSONObject) value).opt(key), ids);
                }
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                collectLocalResources(array.opt(i), ids);
            }
        } else if (value instanceof String) {
            String id = (String) value;
            // A candidate must be non-empty, contain no '/', not be listed yet, and resolve to an
            // existing file. For example, ["a1","a1","x/y"] with a1 on disk yields ["a1"], so each
            // file is uploaded once.
            if (!id.isEmpty() && id.indexOf('/') < 0 && !ids.contains(id)
                    && fileLocationConfig.getExistResourceConsiderThumbnail(id) != null) {
                ids.add(id);
            }
        }
    }
}
