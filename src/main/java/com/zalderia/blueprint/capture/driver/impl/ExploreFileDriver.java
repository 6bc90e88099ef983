/*
 * Lets a page pick one file through Capture.captureFile and copies it into local storage,
 * returning its local url. exec keeps the callback until onActivityResult sees request code 11017.
 * An OK result with a Uri starts a Single that copies the file on an io thread while the page
 * shows a progress indicator, then reports {url} or an error message on the main thread and hides
 * the indicator. The copy goes to a new GUID location, which is an image or a general file
 * location depending on the file name.
 */
package com.zalderia.blueprint.capture.driver.impl;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.capture.capture.Capture;
import com.zalderia.blueprint.capture.driver.base.AbsDriver;
import com.zalderia.blueprint.capture.driver.base.DriverCallback;
import com.zalderia.blueprint.capture.driver.exception.BpCaptureException;
import com.zalderia.blueprint.storage.GuidController;
import com.zalderia.blueprint.util.ExceptionHandler;
import com.zalderia.blueprint.util.FileUtil;
import com.zalderia.blueprint.util.LantuFileLocationConfig;
import com.zalderia.blueprint.util.MessageException;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Single;
import rx.SingleSubscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.Exceptions;
import rx.functions.Action0;
import rx.schedulers.Schedulers;

/**
 * Des 选取文件并复制到本地存储
 * <p>
 */
public class ExploreFileDriver extends AbsDriver {

    public DriverCallback callback;

    @Override
    public String getSign() {
        return "exploreFile";
    }

    @Override
    public void exec(IPageContext context, JSONObject input, DriverCallback callback) {
        if (context == null || !(context.context() instanceof Activity)) {
            callback.onFailed(null);
            return;
        }

        try {
            // Stored before starting the picker so that onActivityResult can find it.
            this.callback = callback;
            Capture.captureFile((Activity) context.context(), getVisualName());
        } catch (BpCaptureException e) {
            ExceptionHandler.getInstance().handle(e);
            callback.onFailed("选取文件失败！");
        }
    }

    @Override
    public boolean onActivityResult(final IPageContext context, int requestCode, int resultCode, Intent result) {
        // With no request waiting, the event is not claimed, whatever its code.
        if (callback == null) {
            return false;
        }

        if (requestCode == 11017) {
            if (resultCode == Activity.RESULT_OK) {
                JSONObject jsonObject = new JSONObject();
                final Uri fileUri = getUriFromIntent(result);
                // An OK result that carries no Uri still succeeds, with an empty object.
                if (fileUri == null) {
                    callback.onSuccess(jsonObject);
                    callback = null;
                    return true;
                }

                Single.create(new Single.OnSubscribe<File>() {
                    @Override
                    public void call(SingleSubscriber<? super File> subscriber) {
                        // A file whose name marks it as an image gets an image location; any other
                        // file gets a general file location.
                        boolean isImg = FileUtil.isImage(FileUtil.getFileName(context.context(), fileUri));
                        String fileUuid = GuidController.newGuid();
                        LantuFileLocationConfig fileLocationConfig = LantuFileLocationConfig.newInstance();
                        File file;
                        if (isImg) {
                            file = fileLocationConfig.newLocationOfImage(fileUri, fileUuid);
                        } else {
                            file = fileLocationConfig.newLocationOfFile(fileUri, fileUuid);
                        }
                        try {
                            if (file == null) {
                                // The MessageException's text is what the subscriber reports to
                                // the page.
                                subscriber.onError(new MessageException("文件复制失败！"));
                                return;
                            }
                            FileUtil.copyFile(context.context(), fileUri, file);
                        } catch (IOException e) {
                            // The IOException becomes unchecked; since it is not a
                            // MessageException, the subscriber reports the generic failure text.
                            throw Exceptions.propagate(e);
                        }

                        subscriber.onSuccess(file);
                    }
                }).subscribeOn(Schedulers.io()).doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        context.showIndeterminateProgress();
                    }
                }).subscribeOn(AndroidSchedulers.mainThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SingleSubscriber<File>() {
                            @Override
                            public void onError(Throwable e) {
                                callback.onFailed(e instanceof MessageException ? e.getMessage() : "文件选择失败！");
                                callback = null;
                                context.dismissProgress();
                            }

                            @Override
                            public void onSuccess(File file) {
                                JSONObject resultObj = new JSONObject();
                                try {
                                    // If put fails, the error is only handled and success is still
                                    // reported, then without a url.
                                    resultObj.put("url", FileUtil.path2UriString(file));
                                } catch (JSONException e) {
                                    ExceptionHandler.getInstance().handle(e);
                                }

                                callback.onSuccess(resultObj);
                                callback = null;
                                context.dismissProgress();
                            }
                        });
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // Result codes other than OK and CANCELED report nothing and leave the callback
                // waiting, though the event is still claimed below.
                callback.onCanceled();
                callback = null;
            }

            return true;
        }

        return false;
    }

    /**
     * 从intent 解析出所选文件的Uri
     */
    public Uri getUriFromIntent(Intent data) {
        // A null Intent yields null, which the caller treats like a result without a file.
        if (data == null) {
            return null;
        }
        return data.getData();
    }
}
