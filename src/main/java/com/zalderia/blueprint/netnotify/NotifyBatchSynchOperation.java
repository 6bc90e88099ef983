/*
 * Handles a sync notice. The body is parsed into a ServerNotify only as a check, then the raw JSON
 * goes to pages as a ServerNotifyAction, and the same body goes to the SDK instance so it can
 * start syncing.
 */
package com.zalderia.blueprint.netnotify;

import com.zalderia.blueprint.BpSDKInstance;
import com.zalderia.blueprint.net.message.core.handler.IOperation;
import com.zalderia.blueprint.net.message.core.protocol.NetResponse;
import com.zalderia.blueprint.net.message.core.protocol.SessionNetResponse;
import com.zalderia.blueprint.util.JsonUtil;
import com.zalderia.blueprint.util.LogUtil;
import com.zalderia.blueprint.util.RxBus;

/**
 * 下行消息（5201）：服务端通知有数据或应用要同步。告诉页面（ServerNotifyAction），
 * 再按通知开始同步（与宿主转来的通知 BpSDKInstance.notify 相同）。
 */
public class NotifyBatchSynchOperation implements IOperation {

    @Override
    public NetResponse handle(String userId, String operationData) {
        ServerNotify serverNotify = JsonUtil.fromJson(operationData, ServerNotify.class);
        // When parsing gives null, pages are not told, no sync starts, and the server gets a
        // failure response.
        if (serverNotify == null) {
            LogUtil.warn("BLUEPRINT_NET", "bad sync notice: " + operationData);
            return SessionNetResponse.failSessionNetResponse();
        }
        RxBus.getInstance().post(new ServerNotifyAction(JsonUtil.toJSONObject(operationData)));
        BpSDKInstance sdk = BpSDKInstance.getInstance();
        // With no SDK instance, pages still get the notice, no sync starts, and the answer is
        // still success.
        if (sdk != null) {
            sdk.notify(userId, operationData);
        }
        return SessionNetResponse.newSessionNetResponse();
    }
}
