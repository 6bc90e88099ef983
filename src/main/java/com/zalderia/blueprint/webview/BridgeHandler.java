package com.zalderia.blueprint.webview;

/**
 * 处理一条 JS 发来的消息，结果交给 function。
 */
public interface BridgeHandler {

	void handler(Message message, CallBackFunction function);
}
