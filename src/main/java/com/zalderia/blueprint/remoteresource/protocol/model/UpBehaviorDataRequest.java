/*
 * A session request with operation code 6101 that carries behavior data as one fastjson object, a
 * fastjson array, or both; nothing here checks which field is set.
 */
package com.zalderia.blueprint.remoteresource.protocol.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zalderia.blueprint.net.message.core.protocol.SessionNetRequest;
import com.zalderia.blueprint.util.WithoutProguard;

@WithoutProguard
public class UpBehaviorDataRequest extends SessionNetRequest {


	public JSONObject data;
	public JSONArray datas;


	@Override
	public int operationCode() {
		return 6101;
	}

	public JSONObject getData() {
		return data;
	}

	public JSONArray getDatas() {
		return datas;
	}

	public void setData(JSONObject data) {
		this.data = data;
	}

	public void setDatas(JSONArray datas) {
		this.datas = datas;
	}
}
