/*
 * Lets a page record or pick videos and returns their details as JSON. exec reads the thumbnail
 * size, duration limit and allowed sources from the input. It then either launches the single
 * allowed source directly or shows a two-item choice: a DialogFragment on a FragmentActivity, a
 * plain AlertDialog otherwise. The callback waits in a field until onActivityResult gets one of
 * the driver's two request codes. An OK result runs an Rx chain off the main thread that turns
 * each returned Uri into video info, checks its duration, copies the file, builds a thumbnail and
 * gives the callback one JSON object or a message error.
 */
package com.zalderia.blueprint.capture.driver.impl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.capture.driver.base.AbsDriver;
import com.zalderia.blueprint.capture.driver.base.DriverCallback;
import com.zalderia.blueprint.capture.model.VideoFullInfo;
import com.zalderia.blueprint.capture.model.VideoInfo;
import com.zalderia.blueprint.capture.operator.BuildVideoThumbnailAction;
import com.zalderia.blueprint.capture.operator.CopyToLtResAction;
import com.zalderia.blueprint.capture.operator.GetVideoInfoAction;
import com.zalderia.blueprint.capture.operator.MapToMessageException;
import com.zalderia.blueprint.capture.operator.MapToVideoInfo;
import com.zalderia.blueprint.capture.operator.ReturnResultToJs;
import com.zalderia.blueprint.capture.operator.UriToVideoFullInfoFun;
import com.zalderia.blueprint.framework.R;
import com.zalderia.blueprint.storage.GuidController;
import com.zalderia.blueprint.util.CollectionUtil;
import com.zalderia.blueprint.util.ContextUtil;
import com.zalderia.blueprint.util.FileUtil;
import com.zalderia.blueprint.util.IntentHelper;
import com.zalderia.blueprint.util.JsonUtil;
import com.zalderia.blueprint.util.LantuFileLocationConfig;
import com.zalderia.blueprint.util.LogUtil;
import com.zalderia.blueprint.util.MessageException;
import com.zalderia.blueprint.util.StringUtil;
import com.zalderia.blueprint.util.UIUtil;
import com.zalderia.blueprint.util.VideoUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.exceptions.Exceptions;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Des 格式:
 * {
 * thumbnailSize: 缩略图尺寸 (可选，默认为400)
 * durationLimit: 视频时长限制  0为不限制
 * sourceType : 视频来源  数组  (可选，默认为全部)
 * camera ：从摄像头录制视频
 * album:从相册中选择视频
 * }
 * <p>
 */
public class ChooseVideoDriver extends AbsDriver {

    /**
     * Size handed to BuildVideoThumbnailAction for each video; 400 when the input has no numeric
     * thumbnailSize.
     */
    public int thumbnailSize;
    /**
     * Checked against each video's duration in CheckVideoValid, where 0 or below turns the check
     * off, and also passed to the recorder.
     */
    public long durationLimit; // 录制时长限制
    /**
     * Filled from the input's sourceType array; its size decides between launching one source
     * directly and showing the two-item choice.
     */
    public List<String> sourceTypes; // camera 视频录制、 album 视频选择

    /**
     * Callback of the request now waiting for a result; null means nothing is waiting, which the
     * cancel handlers and onActivityResult check before reporting.
     */
    public DriverCallback callback;

    /**
     * Offers recording or album choice when both sources are allowed. It holds the driver
     * directly, so it is built through the driver constructor rather than from saved arguments;
     * one the fragment manager restores (no-argument constructor) has no driver and does nothing.
     */
    @SuppressLint("ValidFragment")
    public static class ChooseVideoDialogFragment extends DialogFragment {
        public ChooseVideoDriver driver;

        public ChooseVideoDialogFragment() {
        }

        public ChooseVideoDialogFragment(ChooseVideoDriver driver) {
            this.driver = driver;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Makes the dialog cancellable so a back press reaches onCancel below and the page
            // hears of the cancel.
            setCancelable(true);
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Clearing the callback after onCanceled makes a later activity result find nothing to
            // report, so the page is answered once.
            if (driver != null && driver.callback != null) {
                driver.callback.onCanceled();
                driver.callback = null;
            }
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // The item order must match the which values handled below: 0 records, 1 opens the
            // album.
            String[] items = new String[2];
            items[0] = getActivity().getString(R.string.bp_record_video);
            items[1] = getActivity().getString(R.string.bp_choose_video);
            ListAdapter adapter = new ArrayAdapter<String>(getActivity(),
                    R.layout.bp_textview_alert_dialog, items);

            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    if (driver == null) {
                        return;
                    }

                    // Choosing an item only launches the activity; it dismisses rather than
                    // cancels the dialog, so the callback stays set for onActivityResult.
                    switch (which) {
                        case 0:
                            driver.recordVideo(getActivity());
                            break;
                        case 1:
                            driver.openAlbum(getActivity());
                            break;
                    }
                }

            });

            return builder.create();
        }
    }

    @Override
    public String getSign() {
        return "chooseVideo";
    }

    @Override
    public void exec(IPageContext context, JSONObject input, DriverCallback callback) {
        // Both sources start an activity for a result, so a context that is not an Activity fails
        // at once.
        if (context == null || !(context.context() instanceof Activity)) {
            callback.onFailed(null);
            return;
        }

        // optInt and optLong fall back to the defaults for missing or non-numeric keys, so an
        // empty input {} gives size 400 and no duration limit.
        thumbnailSize = input.optInt("thumbnailSize", 400);
        durationLimit = input.optLong("durationLimit", 0);
        sourceTypes = JsonUtil.toStringList(input.optJSONArray("sourceType"));
        // A missing or empty sourceType means both sources, which leads to the choice dialog
        // below.
        if (CollectionUtil.isEmpty(sourceTypes)) {
            sourceTypes = new ArrayList<>();
            sourceTypes.add("camera");
            sourceTypes.add("album");
        }

        if (sourceTypes.size() == 1) {
            //如果仅有一个选项则省略选择
            String type = sourceTypes.get(0);
            switch (type) {
                case "camera":
                    recordVideo((Activity) context.context());
                    break;
                case "album":
                    openAlbum((Activity) context.context());
                    break;
                // Any other single value, e.g. ["gallery"], fails here and returns before the
                // callback is stored, so no result is awaited.
                default:
                    callback.onFailed("error source type");
                    return;
            }
        } else if (context.context() instanceof FragmentActivity) {
            // The fragment receives this driver directly, so its click and cancel handlers act on
            // this instance and its callback field.
            ChooseVideoDialogFragment dialogFragment = new ChooseVideoDialogFragment(this);
            dialogFragment.show(((FragmentActivity) context.context()).getSupportFragmentManager(), "dialog");
        } else {
            // A plain Activity page (CordovaActivity) has no fragment manager: same choice, plain dialog.
            showChooseDialog((Activity) context.context());
        }

        // Stored after launching; the cancel and result events arrive only after exec returns, so
        // they find it set.
        this.callback = callback;
    }

    /**
     * The choice of ChooseVideoDialogFragment for a page that is not a FragmentActivity.
     */
    public void showChooseDialog(final Activity activity) {
        // Same items as the fragment; here which 0 records and any other value opens the album.
        String[] items = new String[]{activity.getString(R.string.bp_record_video), activity.getString(R.string.bp_choose_video)};
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setAdapter(new ArrayAdapter<String>(activity, R.layout.bp_textview_alert_dialog, items), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (which == 0) {
                            recordVideo(activity);
                        } else {
                            openAlbum(activity);
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cleared after reporting, as in the fragment's onCancel, so a later
                        // activity result reports nothing.
                        if (callback != null) {
                            callback.onCanceled();
                            callback = null;
                        }
                    }
                })
                .create();
        dialog.setCancelable(true);
        dialog.show();
    }

    public void recordVideo(Activity activity) {
        // Each recording gets a new GUID-named mp4 file, whose Uri is given to the recorder as the
        // output together with the duration limit.
        File file = LantuFileLocationConfig.newInstance().getVideoFileByExt(GuidController.newGuid(), "mp4");
        VideoUtil.recordVideo(activity, durationLimit, Uri.fromFile(file));
    }

    public void openAlbum(Activity activity) {
        VideoUtil.chooseVideo(activity);
    }

    /**
     * @return 此Activity事件是否属于此Driver
     */
    @Override
    public boolean onActivityResult(IPageContext context, int requestCode, int resultCode, Intent data) {
        // Only these two request codes belong to this driver; any other returns false so another
        // handler can take the result.
        if (requestCode == 11023 || requestCode == 11013) {
            // No request is waiting (already answered or cancelled): the event is still claimed,
            // but nothing is reported.
            if (callback == null) {
                return true;
            }

            if (resultCode == Activity.RESULT_OK) {
                // Several Uris may come back; each becomes one entry of the videoInfos array.
                List<Uri> uris = IntentHelper.getUris(data);
                LogUtil.info("BLUEPRINT_DRIVER", "chooseVideo : " + StringUtil.listToString(uris));

                // An exception thrown in any step, such as CheckVideoValid's MessageException,
                // ends the whole chain, so one video over the limit fails the request.
                // onErrorResumeNext turns that into the choose-video error message for
                // ReturnResultToJs.
                Observable.from(uris)
                        .observeOn(Schedulers.computation())
                        // 1.获得视频的全部信息
                        .map(new UriToVideoFullInfoFun())
                        // 2.验证全部信息的合法性
                        .doOnNext(new GetVideoInfoAction())
                        .doOnNext(new CheckVideoValid(durationLimit))
                        // 3.复制视频文件到视频存储地址
                        .doOnNext(new CopyToLtResAction())
                        // 4.生成视频缩略图
                        .doOnNext(new BuildVideoThumbnailAction(thumbnailSize))
                        // 5.数据填充
                        .map(new MapToVideoInfo())
                        // 6.打包为数组
                        .toList()
                        // 7.插入结果值
                        .map(new BuildResult())
                        // 8.返回结果或异常
                        .onErrorResumeNext(new MapToMessageException(ContextUtil.getContext().getString(R.string.bp_choose_video_error)))
                        .subscribe(new ReturnResultToJs(callback));
            } else {
                // Any result code other than OK, RESULT_CANCELED included, is reported as a
                // cancel.
                callback.onCanceled();
            }

            // ReturnResultToJs was given the callback value when it was built, so clearing the
            // field here does not stop the later async result from reaching the page.
            callback = null;

            return true;
        }

        return false;
    }

    /**
     * Throws MessageException for a video longer than the limit after showing a toast, which
     * aborts the Rx chain; with limit 15 a duration of 20 fails, while limit 0 accepts any length.
     */
    public class CheckVideoValid implements Action1<VideoFullInfo> {
        public long durationLimit;

        public CheckVideoValid(long durationLimit) {
            this.durationLimit = durationLimit;
        }

        @Override
        public void call(VideoFullInfo info) {
            if (durationLimit > 0 && info.duration > durationLimit) {
                // The limit is put into the localized message as a string.
                String msg = ContextUtil.getContext().getString(R.string.bp_video_duration_extends_limit, "" + durationLimit);

                UIUtil.showToast(msg);
                throw new MessageException(msg);
            }
        }
    }

    /**
     * Final mapping of the chain: rewrites each video's url and thumbnailUrl in place through
     * FileUtil.fileUrl2HttpUrl, then wraps the list as {videoInfos: [...]}.
     */
    public class BuildResult implements Func1<List<VideoInfo>, JSONObject> {
        private BuildResult() {
        }

        @Override
        public JSONObject call(List<VideoInfo> videoInfos) {
            if (videoInfos != null) {
                VideoInfo videoInfo;
                for (int i = 0; i < videoInfos.size(); i++) {
                    videoInfo = videoInfos.get(i);
                    videoInfo.url = FileUtil.fileUrl2HttpUrl(videoInfo.url);
                    videoInfo.thumbnailUrl = FileUtil.fileUrl2HttpUrl(videoInfo.thumbnailUrl);
                }
            }

            JSONObject result = new JSONObject();
            try {
                result.put("videoInfos", JsonUtil.toJSONArray(videoInfos));
            } catch (JSONException e) {
                LogUtil.error("BLUEPRINT_DRIVER", "chooseVideo", e);
                // Rethrown unchecked so that the chain's onErrorResumeNext turns it into the
                // choose-video error.
                throw Exceptions.propagate(e);
            }

            return result;

        }
    }
}
