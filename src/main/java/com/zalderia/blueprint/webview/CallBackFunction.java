package com.zalderia.blueprint.webview;

/**
 * Native 处理完 JS 调用后的回调。status 为 Message.STATUS_SUCCESS / STATUS_FAIL 或 "cancel"。
 */
public interface CallBackFunction {

	void onCallBack(Object data, String status);
}
