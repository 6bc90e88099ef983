/*
 * Plain holder for the fields of a message passed between page JavaScript and native code: handler
 * name, JSON data, callback and response ids, response data and a status. Each _STR constant is a
 * string equal to the name of one field, and STATUS_SUCCESS and STATUS_FAIL are the two status
 * strings.
 */
package com.zalderia.blueprint.webview;

import com.alibaba.fastjson.JSONObject;
import com.zalderia.blueprint.util.WithoutProguard;

/**
 *
 * JS调用native的信息封装类
 * 
 */
@WithoutProguard
public class Message {

	public final static String STATUS_SUCCESS = "success";

	public final static String STATUS_FAIL = "fail";

	public static final String CALLBACK_ID_STR = "callbackId";
	public static final String RESPONSE_DATA_STR = "responseData";
	public static final String DATA_STR = "data";
	public static final String HANDLER_NAME_STR = "handlerName";
	public static final String RESPONSE_ID_STR = "responseId";
	public static final String STATUS_STR = "status";

	public String callbackId;
	public Object responseData;
	public JSONObject data;
	public String handlerName;
	public String responseId;
	public String status;

	public String dataToString() {
		// Returns null rather than the text "null" when no data is set, so callers need a null
		// check before using the result.
		return data != null ? data.toString() : null;
	}

	public String getCallbackId() {
		return callbackId;
	}

	public JSONObject getData() {
		return data;
	}

	public String getHandlerName() {
		return handlerName;
	}

	public Object getResponseData() {
		return responseData;
	}

	public String getResponseId() {
		return responseId;
	}

	public String getStatus() {
		return status;
	}

	public void setCallbackId(String callbackId) {
		this.callbackId = callbackId;
	}

	public void setData(JSONObject data) {
		this.data = data;
	}

	public void setHandlerName(String handlerName) {
		this.handlerName = handlerName;
	}

	private void statusFail() {
		status = STATUS_FAIL;
	}

	private void statusSuccess() {
		status = STATUS_SUCCESS;
	}

	public void setResponseData(Object responseData) {
		this.responseData = responseData;
	}

	public void setResponseId(String responseId) {
		this.responseId = responseId;
	}

	public void setStatus(String status) {
		this.status = status;
	}

}
