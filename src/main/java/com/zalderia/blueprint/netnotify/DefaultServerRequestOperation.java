/*
 * Fallback handler for server requests. It turns the body into a JSONObject when it parses as one,
 * posts it with the operation code as a DefaultServerRequestAction on RxBus, and answers with a
 * new session response whether or not any page listens.
 */
package com.zalderia.blueprint.netnotify;

import com.zalderia.blueprint.net.message.core.handler.IOperation;
import com.zalderia.blueprint.net.message.core.protocol.NetResponse;
import com.zalderia.blueprint.net.message.core.protocol.SessionNetResponse;
import com.zalderia.blueprint.util.RxBus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务端请求的默认处理：交给页面（DefaultServerRequestAction），应答一个成功的会话返回。
 */
public class DefaultServerRequestOperation implements IOperation {

    /**
     * 不知道操作码时请求类型为 0
     */
    @Override
    public NetResponse handle(String userId, String operationData) {
        return handle(0, userId, operationData);
    }

    /**
     * GdpDispatcher 调用，带上请求的操作码
     */
    public NetResponse handle(int opcode, String userId, String operationData) {
        Object data = operationData;
        // A null body skips parsing and is posted as null.
        if (operationData != null) {
            try {
                data = new JSONObject(operationData);
            } catch (JSONException e) {
                data = operationData;
            }
        }
        RxBus.getInstance().post(new DefaultServerRequestAction(opcode, data));
        return SessionNetResponse.newSessionNetResponse();
    }
}
