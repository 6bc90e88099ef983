/*
 * Immutable event that carries a server request's operation code and body on RxBus for pages to
 * pick up.
 */
package com.zalderia.blueprint.netnotify;

/**
 * 没有专门处理的服务端请求通过 RxBus 发出，页面收到 "serverPush" 事件（参数为请求类型即操作码、请求内容）。
 */
public class DefaultServerRequestAction {

    /**
     * 0 when the handler was called without an operation code.
     */
    public final int requestType;
    public final Object requestData;

    public DefaultServerRequestAction(int requestType, Object requestData) {
        this.requestType = requestType;
        this.requestData = requestData;
    }

    public int getRequestType() {
        return requestType;
    }

    /**
     * 包体是 JSON 对象时为 org.json JSONObject，否则为原文
     */
    public Object getRequestData() {
        return requestData;
    }
}
