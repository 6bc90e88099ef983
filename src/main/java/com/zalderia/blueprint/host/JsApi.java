package com.zalderia.blueprint.host;

import android.content.Intent;

import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.webview.CallBackFunction;

import java.util.Collection;

/**
 * 宿主注册的 JS 接口（BpSDKInstance.registerJsApi）。页面以宿主的 appKey 调用时，
 * getHandleNames 中的 sign 交给宿主处理。
 */
public interface JsApi {

	/**
	 * 宿主能处理的 sign
	 */
	Collection<String> getHandleNames();

	/**
	 * 处理一次页面调用，结果通过 function 返回页面（function 可能为 null）
	 *
	 * @param args 参数的 JSON 文本，可能为 null
	 */
	void handle(IPageContext pageContext, String userId, String sign, String args, CallBackFunction function);

	/**
	 * requestCode 是否是宿主发起的 startActivityForResult
	 */
	boolean isJsApiRequest(int requestCode);

	void onActivityResult(int requestCode, int resultCode, Intent data);
}
