/*
 * Resolves a resource id to a local file and returns it to the page as a URI under "file". exec
 * first looks for a local copy. If there is none, it queries the remote resource info for the file
 * name and downloads through FileDownUploader into a path built from the id and that name. When
 * the query yields no name, or the download reports an error for this id, downloadFile asks the
 * host through execFunc for a stream and writes it to a path built from the id alone.
 */
package com.zalderia.blueprint.framework.driver;

import android.text.TextUtils;

import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.capture.driver.base.AbsDriver;
import com.zalderia.blueprint.capture.driver.base.DriverCallback;
import com.zalderia.blueprint.host.Callback;
import com.zalderia.blueprint.host.Hoster;
import com.zalderia.blueprint.net.message.core.protocol.NetResponse;
import com.zalderia.blueprint.remoteresource.download.FileDownUploader;
import com.zalderia.blueprint.remoteresource.download.StateListener;
import com.zalderia.blueprint.remoteresource.model.ResourceInfo;
import com.zalderia.blueprint.remoteresource.protocol.RemoteResourceProtocol;
import com.zalderia.blueprint.remoteresource.protocol.model.QueryResourceResponse;
import com.zalderia.blueprint.util.CollectionUtil;
import com.zalderia.blueprint.util.ExceptionHandler;
import com.zalderia.blueprint.util.FileUtil;
import com.zalderia.blueprint.util.JsonUtil;
import com.zalderia.blueprint.util.LantuFileLocationConfig;
import com.zalderia.blueprint.util.inter.Consumer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadFileDriver extends AbsDriver {
    @Override
    public String getSign() {
        return "downloadFile";
    }

    @Override
    public void exec(IPageContext con, JSONObject data, final DriverCallback onCallback) {
        // Context, data and resourceId are each checked before any file or network work.
        if (con == null) {
            onCallback.onFailed("没有找到上下文!");
            return;
        }
        if (data == null) {
            onCallback.onFailed("参数为空!");
            return;
        }

        final String userId = con.getUserUniId();

        final String authServerId = con.getAppIdObj().getServerID();

        final String resourceId = data.optString("resourceId");
        if (TextUtils.isEmpty(resourceId)) {
            onCallback.onFailed("资源Id为空!");
            return;
        }
        try {
            //1.查询本地图片地址是否存在，如果不存在到远程下载。
            File file = LantuFileLocationConfig.newInstance().getExistResourceConsiderThumbnail(resourceId);
            if (file != null) {
                JSONObject res = new JSONObject();
                res.put("file", FileUtil.path2HttpUri(file));
                onCallback.onSuccess(res);
                return;
            }
            //2.查询远程图片信息，如果图片不存在，调用接口下载。
            List<String> fileIds = new ArrayList<>();
            fileIds.add(resourceId);
            RemoteResourceProtocol.queryResourceInfo(userId, authServerId, fileIds, 1, new Consumer<NetResponse>() {
                @Override
                public void accept(NetResponse res) {
                    String fileName = null;
                    // fileName stays null when the query failed, returned another response type,
                    // or listed no resources. A listed resource with a blank name falls back to
                    // the id, so it still takes the normal download path.
                    if (res.isSuccess() && res instanceof QueryResourceResponse) {
                        QueryResourceResponse response = (QueryResourceResponse) res;
                        if (!CollectionUtil.isEmpty(response.getDataInfoList())) {
                            fileName = response.getDataInfoList().get(0).getFileName();
                            if (TextUtils.isEmpty(fileName)) {
                                fileName = resourceId;
                            }
                        }
                    }
                    // Without a file name, the host download path is used instead.
                    if (TextUtils.isEmpty(fileName)) {
                        downloadFile(userId, resourceId, onCallback);
                    } else {
                        // The target path is built from the id and the file name; the listener's
                        // success branch returns this same file.
                        final File file = LantuFileLocationConfig.newInstance().getFileWithType(resourceId, fileName);
                        FileDownUploader.getInstance().download(userId, authServerId,
                                resourceId, file.toString(), null, new StateListener() {
                                    @Override
                                    public void onCancel(String fileId) {
                                        // Events for other file ids are ignored; only those for
                                        // resourceId reach the callback.
                                        if (TextUtils.equals(fileId, resourceId)) {
                                            onCallback.onFailed("操作取消!");
                                        }
                                    }

                                    @Override
                                    public void onFinish(String fileId, ResourceInfo resourceInfo) {
                                        // onFinish forwards to onSuccess, which applies the same
                                        // id check.
                                        onSuccess(fileId);
                                    }

                                    @Override
                                    public void onStart(String fileId) {

                                    }

                                    @Override
                                    public void onError(String fileId, Exception e) {
                                        // A download error for this id falls back to the host
                                        // download instead of failing.
                                        if (TextUtils.equals(fileId, resourceId)) {
                                            downloadFile(userId, resourceId, onCallback);
                                        }
                                    }

                                    @Override
                                    public void onSuccess(String fileId) {
                                        if (TextUtils.equals(fileId, resourceId)) {
                                            try {
                                                JSONObject result = new JSONObject();
                                                result.put("file", FileUtil.path2HttpUri(file));
                                                onCallback.onSuccess(result);
                                            } catch (JSONException e) {
                                                ExceptionHandler.getInstance().handle(e);
                                                onCallback.onFailed("操作失败!");
                                            }
                                        }
                                    }
                                });
                    }
                }
            });
        } catch (Exception e) {
            // Exceptions caught here are reported with a generic message and are not passed to
            // ExceptionHandler.
            onCallback.onFailed("操作失败!");
        }
    }

    /**
     * Sends resourceId and userId as JSON to host function 1001 and expects an InputStream in the
     * callback. It writes the stream to a file named by the id and returns that file's URI. A
     * non-stream result, a file that does not exist afterwards, or any exception is reported as a
     * failure.
     */
    public final void downloadFile(final String userId, final String resourceId, final DriverCallback onCallback) {
        Map<String, String> map = new HashMap<>();
        map.put("resourceId", resourceId);
        map.put("userId", userId);
        boolean handled = Hoster.getHost().execFunc(1001, JsonUtil.toJson(map),
                new Callback() {
                    @Override
                    public void onCallback(Object result) {
                        try {
                            if (result != null && result instanceof InputStream) {
                                InputStream inputStream = (InputStream) result;
                                File file = LantuFileLocationConfig.newInstance().getFile(resourceId, resourceId);
                                BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file));
                                FileUtil.copyFile(inputStream, outputStream, true);
                                // Success is reported only if the file exists as a regular file
                                // after the copy.
                                if (file.isFile()) {
                                    JSONObject res = new JSONObject();
                                    res.put("file", FileUtil.path2HttpUri(file));
                                    onCallback.onSuccess(res);
                                    return;
                                }
                            }
                            onCallback.onFailed("操作失败!");
                        } catch (Exception e) {
                            ExceptionHandler.getInstance().handle(e);
                            onCallback.onFailed("操作失败!");
                        }
                    }
                });
        // A false return from execFunc is reported as a failure right away.
        if (!handled) {
            onCallback.onFailed("操作失败!");
        }
    }
}
