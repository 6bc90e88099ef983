/*
 * Handles the "chooseImage" call. exec stores the options and the callback, openGallery opens the
 * picker with request code 11002, and onActivityResult turns the chosen media into app-owned
 * copies plus thumbnails. The conversion runs as an RxJava pipeline on the io scheduler and
 * delivers a JSON result on the main thread. The callback field is cleared after every answer
 * (success, failure or cancel), so each request is answered at most once.
 */
package com.zalderia.blueprint.capture.driver.impl;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.capture.driver.base.AbsDriver;
import com.zalderia.blueprint.capture.driver.base.DriverCallback;
import com.zalderia.blueprint.capture.util.ImageCompressUtil;
import com.zalderia.blueprint.photo.GlideEngine;
import com.zalderia.blueprint.storage.GuidController;
import com.zalderia.blueprint.util.ContextUtil;
import com.zalderia.blueprint.util.ExceptionHandler;
import com.zalderia.blueprint.util.FileUtil;
import com.zalderia.blueprint.util.JsonUtil;
import com.zalderia.blueprint.util.LantuFileLocationConfig;
import com.zalderia.blueprint.util.ProgressDialogHelper;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import rx.Observable;
import rx.SingleSubscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.Exceptions;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class ChooseImageDriverV2 extends AbsDriver {

    /**
     * Shared across calls. A new exec before the picker returns replaces it, and the earlier
     * request then gets no answer.
     */
    public DriverCallback callback;

    /**
     * 1 selects single mode; any other value selects multiple mode with this upper limit.
     */
    public int maxCount = 9;

    public boolean needCrop;

    /**
     * Read when the picker result arrives, not when exec runs, and passed to MakeThumbnailAction.
     * For example, a value of 120 yields thumbnails built for size 120.
     */
    public int thumbnailSize = 200;

    public boolean onlyCamera;

    @Override
    public String getSign() {
        return "chooseImage";
    }

    @Override
    public void exec(IPageContext pageContext, final JSONObject param, DriverCallback callback) {
        // The picker needs an Activity to start and to return its result, so without one the call
        // fails at once.
        if (pageContext == null || !(pageContext.context() instanceof Activity)) {
            callback.onFailed(null);
            return;
        }

        this.callback = callback;

        // With a null param, maxCount, needCrop, thumbnailSize and onlyCamera keep the previous
        // call's values, or the defaults on a first call. The defaults are 9 images, thumbnail
        // size 200, no crop and the gallery.
        if (param != null) {
            maxCount = param.optInt("maxCount", 9);
            onlyCamera = param.optBoolean("onlyCamera", false);
            String watermarkMode = param.optString("watermarkMode", "No");
            String watermarkContent = param.optString("watermarkContent", "No");
            String compressType = param.optString("compressType", "Screen");
            thumbnailSize = param.optInt("thumbnailSize", 200);
            needCrop = param.optBoolean("needCrop", false);
        }

        openGallery((Activity) pageContext.context());
    }

    /**
     * Selection mode is 1 (single) when maxCount is 1 and 2 (multiple) otherwise; onlyCamera opens
     * the camera instead of the gallery. The picker result comes back through onActivityResult
     * with request code 11002.
     */
    public final void openGallery(final Activity activity) {
        PictureSelector selector = PictureSelector.create(activity);
        (onlyCamera ? selector.openCamera(PictureMimeType.ofImage()) : selector.openGallery(PictureMimeType.ofImage()))// 只拍照 or 只选图片
                .imageEngine(GlideEngine.getInstance())// 图片加载引擎
                .maxSelectNum(maxCount)// 最大图片选择数量 int
                .minSelectNum(1)// 最小选择数量 int
                .imageSpanCount(4)// 每行显示个数 int
                .selectionMode(maxCount == 1 ? PictureConfig.SINGLE : PictureConfig.MULTIPLE)// 单选 or 多选
                .previewImage(true)// 是否可预览图片 true or false
                .previewVideo(true)// 是否可预览视频 true or false
                .enablePreviewAudio(true) // 是否可播放音频 true or false
                .isCamera(true)// 是否显示拍照按钮 true or false
                .imageFormat(".png")// 拍照保存图片格式后缀
                .isZoomAnim(true)// 图片列表点击 缩放效果
                .sizeMultiplier(0.5f)// glide 加载图片大小
                .enableCrop(needCrop)// 是否裁剪 true or false
                .compress(true)// 是否压缩 true or false
                .glideOverride(160, 160)// int glide 加载宽高
                .withAspectRatio(1, 1)// int 裁剪比例
                .hideBottomControls(true)// 是否隐藏uCrop工具栏 true or false
                .isGif(false)// 是否显示gif图片 true or false
                .freeStyleCropEnabled(false)// 裁剪框是否可拖拽 true or false
                .circleDimmedLayer(false)// 是否圆形裁剪 true or false
                .showCropFrame(true)// 是否显示裁剪矩形边框 true or false
                .showCropGrid(false)// 是否显示裁剪矩形网格 true or false
                .openClickSound(false)// 是否开启点击声音 true or false
                .selectionMedia(null)// 已选图片 List<LocalMedia> list
                .previewEggs(false)// 预览图片时 是否增强左右滑动图片体验 true or false
                .cropCompressQuality(90)// 裁剪压缩质量 int
                .minimumCompressSize(100)// 图片小于指定的KB，不压缩  int
                .synOrAsy(true)//同步true或异步false 压缩
                .rotateEnabled(false) // 裁剪是否可旋转图片 true or false
                .scaleEnabled(true)// 裁剪是否可放大缩小图片 true or false
                .isDragFrame(false)// 是否可拖动裁剪框(固定)
                .forResult(11002);//结果回调onActivityResult code
    }

    @Override
    public boolean onActivityResult(IPageContext pageContext, int requestCode, int resultCode, Intent data) {
        // Returning true tells the caller this driver consumed the result. Other request codes
        // return false so the result can go to other handlers.
        if (11002 == requestCode) {
            // Any result other than RESULT_OK, such as the user backing out, is reported as a
            // cancel.
            if (resultCode != Activity.RESULT_OK) {
                if (callback != null) {
                    callback.onCanceled();
                    callback = null;
                }
                return true;
            }
            List<LocalMedia> localMedia = PictureSelector.obtainMultipleResult(data);
            try {
                //复制图片以及生成缩略图。
                final ProgressDialogHelper dialog = new ProgressDialogHelper(pageContext.context());
                // The dialog's lifetime is not linked to the subscription, so the callback is
                // still answered after the dialog closes.
                dialog.setCancelable(true);
                dialog.show();

                // Each chosen item becomes an ImageInfo, is copied, and gets a thumbnail on the io
                // scheduler. The items are then gathered into one list in selection order and
                // turned into a single JSON object. An error on any item ends the whole chain in
                // onError, so no partial result is sent. An empty selection gives empty arrays.
                Observable.from(localMedia)
                        .observeOn(Schedulers.io())
                        .map(new LocalMediaToImageInfo())
                        .doOnNext(new CopyAction())
                        .doOnNext(new MakeThumbnailAction(thumbnailSize))
                        .toList()
                        .map(new ToJsonResultFunc())
                        .toSingle()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SingleSubscriber<JSONObject>() {
                            @Override
                            public void onError(Throwable error) {
                                // Handled on the main thread after observeOn. The dialog is closed
                                // and a fixed message is reported.
                                ExceptionHandler.getInstance().handleException(error);
                                dialog.dismiss();
                                if (callback != null) {
                                    callback.onFailed("图片处理失败!");
                                    callback = null;
                                }
                            }

                            @Override
                            public void onSuccess(JSONObject result) {
                                dialog.dismiss();
                                if (callback != null) {
                                    callback.onSuccess(result);
                                    callback = null;
                                }
                            }
                        });

            } catch (Exception e) {
                if (callback != null) {
                    callback.onFailed(e.getMessage());
                    callback = null;
                }
            }
            // The result is claimed even when processing fails, because the failure has already
            // been reported through the callback.
            return true;
        }
        return false;
    }


    /**
     * Filled in stages as it moves through the pipeline. The two paths come from
     * LocalMediaToImageInfo, guid, file and uri from CopyAction, and thumbnailUri from
     * MakeThumbnailAction.
     */
    public static class ImageInfo {
        public String localPath;
        public String originalPath;
        public String guid;
        public Uri uri;
        public File file;
        public Uri thumbnailUri;
    }

    public static class LocalMediaToImageInfo implements Func1<LocalMedia, ImageInfo> {
        @Override
        public ImageInfo call(LocalMedia localMedia) {
            ImageInfo info = new ImageInfo();
            // Prefers the compressed file, then the cropped one, then the original path. A photo
            // that was cropped and then compressed therefore uses the compressed path.
            info.localPath = localMedia.isCompressed() ? localMedia.getCompressPath() : (localMedia.isCut() ? localMedia.getCutPath() : localMedia.getPath());
            info.originalPath = localMedia.getPath();
            return info;
        }
    }

    public static class CopyAction implements Action1<ImageInfo> {
        @Override
        public void call(ImageInfo imageInfo) {

            // An existing guid is kept. Otherwise a new one is made, and it names both the copy
            // and its thumbnail.
            if (imageInfo.guid == null) {
                imageInfo.guid = GuidController.newGuid();
            }

            File newFile = LantuFileLocationConfig.newInstance().newLocationOfImage(imageInfo.guid);

            try {
                // First copies from the chosen local path. If that returns false, it retries from
                // the original path parsed as a Uri through the app context.
                if (!FileUtil.copyFile(new File(imageInfo.localPath), newFile)) {
                    FileUtil.copyFile(ContextUtil.getContext(), Uri.parse(imageInfo.originalPath), newFile);
                }
            } catch (Exception e) {
                // Checked exceptions are rethrown unchecked so RxJava routes them to onError.
                throw Exceptions.propagate(e);
            }

            // Covers the case where neither copy produced the file without throwing.
            if (!newFile.exists()) {
                throw new RuntimeException("复制图片失败");
            }

            imageInfo.file = newFile;
            imageInfo.uri = Uri.fromFile(newFile);
        }
    }

    public static class MakeThumbnailAction implements Action1<ImageInfo> {
        public int thumbnailSize;

        public MakeThumbnailAction(int thumbnailSize) {
            this.thumbnailSize = thumbnailSize;
        }

        @Override
        public void call(ImageInfo imageInfo) {
            //不压缩原生图,只生成缩略图
            File thumbnailFile = LantuFileLocationConfig.newInstance().getThumbnailFile(imageInfo.guid, thumbnailSize);
            // Only the thumbnail is written. The copied image in imageInfo.file is left at its
            // full size.
            ImageCompressUtil.compressToThumbnail(imageInfo.file, thumbnailFile, thumbnailSize);
            imageInfo.thumbnailUri = Uri.fromFile(thumbnailFile);
        }
    }

    public static class ToJsonResultFunc implements Func1<List<ImageInfo>, JSONObject> {
        @Override
        public JSONObject call(List<ImageInfo> imageInfoList) {
            JSONArray localIds = new JSONArray();
            JSONArray thumbnailUrls = new JSONArray();
            JSONArray images = new JSONArray();

            // localIds and thumbnailUrls are filled in parallel, so index i in each refers to the
            // same image, in selection order.
            for (ImageInfo imageInfo : imageInfoList) {
                String fileUrl = FileUtil.fileUrl2HttpUrl(imageInfo.uri.toString());
                localIds.put(fileUrl); //将url转为http格式
                String thumbnailurl = FileUtil.fileUrl2HttpUrl(imageInfo.thumbnailUri.toString());
                thumbnailUrls.put(thumbnailurl);
            }

            JSONObject jsonObject = new JSONObject();
            JsonUtil.put(jsonObject, "localIds", localIds);
            JsonUtil.put(jsonObject, "images", images);
            JsonUtil.put(jsonObject, "thumbnailUrls", thumbnailUrls);
            return jsonObject;
        }
    }
}
