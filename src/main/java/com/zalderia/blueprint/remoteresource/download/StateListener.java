package com.zalderia.blueprint.remoteresource.download;

import com.zalderia.blueprint.remoteresource.model.ResourceInfo;

/**
 * State of one resource download or upload, by resource id. After onStart a task ends with exactly
 * one of: onFinish (done, with the server's info of the resource), onSuccess (done, no info),
 * onError, onCancel.
 */
public interface StateListener {

    void onStart(String resourceId);

    /**
     * Done; resourceInfo is the server's info of the resource.
     */
    void onFinish(String resourceId, ResourceInfo resourceInfo);

    void onSuccess(String resourceId);

    void onError(String resourceId, Exception e);

    void onCancel(String resourceId);
}
