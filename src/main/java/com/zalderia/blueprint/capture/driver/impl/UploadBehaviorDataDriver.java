/*
 * Saves a behavior record built from the "behavior" object in param, either uploading it at once
 * or storing it locally and starting a sync. On the immediate path, the upload response is mapped
 * to a boolean on the io scheduler; a failed response's description is kept in errorMessage for
 * the subscriber to report. On the deferred path, the record is saved through AppDB and
 * LantuController.sync is called before success is reported. Exceptions thrown inside exec are
 * reported with their message. For SQLException, a missing table is checked first.
 */
package com.zalderia.blueprint.capture.driver.impl;

import android.text.TextUtils;

import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.capture.driver.base.AbsDriver;
import com.zalderia.blueprint.capture.driver.base.DriverCallback;
import com.zalderia.blueprint.database.DataModelStore;
import com.zalderia.blueprint.datamanager.AppDB;
import com.zalderia.blueprint.net.message.core.protocol.NetResponse;
import com.zalderia.blueprint.remoteresource.protocol.model.UpBehaviorDataResponse;
import com.zalderia.blueprint.storage.DBController;
import com.zalderia.blueprint.storage.wrapper.SQLException;
import com.zalderia.blueprint.syncmanager.LantuController;
import com.zalderia.blueprint.syncmanager.UploaderController;
import com.zalderia.blueprint.util.ExceptionHandler;
import com.zalderia.blueprint.util.JsonUtil;
import com.zalderia.blueprint.util.LantuFileLocationConfig;
import com.zalderia.blueprint.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class UploadBehaviorDataDriver extends AbsDriver {

    @Override
    public void exec(final IPageContext context, JSONObject param,
                     final DriverCallback callback) {
        // behaviorJson comes from optJSONObject and may still be null; it is passed to
        // fromJsonObject as is.
        if (context == null || param == null) {
            callback.onFailed("参数为空");
            return;
        }
        JSONObject behaviorJson = param.optJSONObject("behavior");
        // A missing key gives false, so the deferred local-save path is the default.
        boolean immediatelyCommit = param.optBoolean("immediatelyCommit");//是否立即提交
        boolean isNotCache = param.optBoolean("notCache", false);
        try {
            String serverId = context.getAppIdObj().getServerID();
            final DataModelStore dataModelStore = DataModelStore
                    .fromJsonObject(behaviorJson);
            dataModelStore.setServerId(serverId);
            // A true notCache is stored as 1, otherwise 0.
            dataModelStore.setNoCache(isNotCache ? 1 : 0);
            if (immediatelyCommit) {
                //立即提交
                errorMessage = null;
                final UploaderController uploaderController = new UploaderController(context.context(), context.getUserUniId(), serverId, LantuFileLocationConfig.newInstance());
                uploaderController.upload(dataModelStore)
                        .toSingle().observeOn(Schedulers.io()).map(new Func1<NetResponse, Boolean>() {
                    @Override
                    public Boolean call(NetResponse netResponse) {
                        if (!netResponse.isSuccess()) {

                            // This field lives on the driver instance and is cleared when each
                            // upload starts.
                            errorMessage = netResponse.getStateDesc();
                            return false;
                        }
                        // A successful upload for a record whose app id with domain server differs
                        // from the page's counts as success, without setting the state or saving
                        // locally.
                        if (!TextUtils.equals(context.getAppIdObj().getAppIdWithDomainServer(),
                                dataModelStore.getAppIdWithDomainServer())) {
                            return true; // 非本模块订单，跳过
                        }
                        // The state is set before saving so the locally stored copy carries state
                        // 1.
                        dataModelStore.setState(1);
                        if(netResponse instanceof UpBehaviorDataResponse){
                            JSONObject temp = ((UpBehaviorDataResponse) netResponse).getData();
                            temp = JsonUtil.wrapNull(temp);   //接口返回的data为null时要做特殊处理
                            // The data is replaced only when the returned value is not
                            // JSONObject.NULL; otherwise the data parsed from the behavior param
                            // is kept and saved.
                            if(!JSONObject.NULL.equals(temp)){
                                dataModelStore.setData(temp);
                            }
                        }
                        try {
                            AppDB.forUser(context.getUserUniId()).saveDataModelStore(
                                    dataModelStore.getAppIdWithDomainServer(),
                                    dataModelStore.getData(), dataModelStore);
                        } catch (SQLException e) {
                            // A local save failure after a successful upload is reported as a
                            // failure. errorMessage was not set, so the generic "操作失败" is sent.
                            return false;
                        }
                        return true;
                    }
                }).onErrorReturn(new Func1<Throwable, Boolean>() {
                    @Override
                    public Boolean call(Throwable throwable) {
                        // Any error from upload or map becomes false. Since errorMessage is
                        // cleared when the upload starts, such errors are reported with the
                        // generic message.
                        return false;
                    }
                }).subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean success) {
                        LogUtil.info("BLUEPRINT_JS", "callback " + success);
                        if (success) {
                            reportSuccess(callback);
                        } else {
                            callback.onFailed(TextUtils.isEmpty(errorMessage) ? "操作失败"
                                    : errorMessage);
                        }
                    }
                });
            } else {
                //不立即提交
                AppDB.forUser(context.getUserUniId()).saveDataModelStore(
                        dataModelStore.getAppId(), dataModelStore.getData(),
                        dataModelStore);
                // The save runs first; if it throws, sync is skipped and the catch block reports
                // the failure.
                LantuController.getInstance(context.getUserUniId(), serverId).sync();
                reportSuccess(callback);
            }
        } catch (Exception e) {
            ExceptionHandler.getInstance().handle(e);
            // Only SQLException triggers the table check, which rebuilds the store from
            // behaviorJson because the one built in the try block is out of scope. If the table
            // exists or the check itself throws, the code falls through to report the original
            // exception's message.
            if (e instanceof SQLException) {
                try {
                    DataModelStore dataModelStore = DataModelStore
                            .fromJsonObject(behaviorJson);
                    AppDB appDB = new AppDB(context.getUserUniId(), DBController.getInstance().getUserDatabase(context.getUserUniId()));
                    boolean hasTable = appDB.hasTable(dataModelStore.getAppId(),
                            dataModelStore.doGetDataModelId());
                    if (!hasTable) {
                        LogUtil.error("BLUEPRINT_NET", "本地缓存失败：表不存在");
                        callback.onFailed("本地缓存失败：表不存在");
                        return;
                    }
                } catch (Exception ex) {
                    ExceptionHandler.getInstance().handle(ex);
                }
            }
            callback.onFailed(e.getMessage());

        }
    }

    @Override
    public String getSign() {
        return "uploadBehaviorData";
    }

    /**
     * Sends {"result":true}; a null callback is ignored.
     */
    public final void reportSuccess(DriverCallback callback) {
        if (callback == null) {
            return;
        }
        JSONObject result = new JSONObject();
        try {
            result.put("result", true);
        } catch (JSONException e) {
            ExceptionHandler.getInstance().handle(e);
        }
        callback.onSuccess(result);
    }

    public String errorMessage;
}
