package com.zalderia.blueprint.remoteresource.download;

import com.zalderia.blueprint.remoteresource.model.ResourceInfo;
import com.zalderia.blueprint.util.LogUtil;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A resource transfer run on the caller's thread (run / execute). Its end is reported once to the
 * StateListener: onUploaded as onFinish (or onSuccess without info), onUploadCompleted as
 * onSuccess, onFailed as onError.
 */
public abstract class AbsTask implements Runnable {

    public String resourceId;
    public StateListener stateListener;
    /**
     * The server's info of the resource when the task ended well (may be null).
     */
    public ResourceInfo resourceInfo;
    public Exception error;
    public volatile boolean finished;
    /**
     * Counted down when the task ends; the commit of an upload answers on another thread.
     */
    public final CountDownLatch done = new CountDownLatch(1);

    public abstract void execute();

    public void initResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    /**
     * Waits for the end of a task that run() started; false when it has not ended in time.
     */
    public boolean awaitEnd(long seconds) {
        try {
            return done.await(seconds, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public boolean isSuccess() {
        return finished && error == null;
    }

    /**
     * Runs the task; an exception it throws ends it as failed.
     */
    @Override
    public void run() {
        if (stateListener != null) {
            stateListener.onStart(resourceId);
        }
        try {
            execute();
        } catch (RuntimeException e) {
            onFailed(e);
        }
    }

    public void onUploaded(ResourceInfo resourceInfo) {
        if (finished) {
            return;
        }
        this.resourceInfo = resourceInfo;
        finished = true;
        done.countDown();
        if (stateListener != null) {
            if (resourceInfo != null) {
                stateListener.onFinish(resourceId, resourceInfo);
            } else {
                stateListener.onSuccess(resourceId);
            }
        }
    }

    /**
     * Done without the server's info of the resource.
     */
    public void onUploadCompleted() {
        onUploaded(null);
    }

    public void onFailed(Exception e) {
        if (finished) {
            return;
        }
        LogUtil.error("BLUEPRINT_NET", "task of " + resourceId + " failed", e);
        error = e;
        finished = true;
        done.countDown();
        if (stateListener != null) {
            stateListener.onError(resourceId, e);
        }
    }
}
