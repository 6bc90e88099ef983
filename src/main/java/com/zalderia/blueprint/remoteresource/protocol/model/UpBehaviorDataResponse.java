package com.zalderia.blueprint.remoteresource.protocol.model;

import com.zalderia.blueprint.net.message.core.protocol.SessionNetResponse;
import com.zalderia.blueprint.util.WithoutProguard;

import org.json.JSONObject;

/**
 * Response to operation 6101: data is the record as the server stored it (null when it sends
 * none).
 */
@WithoutProguard
public class UpBehaviorDataResponse extends SessionNetResponse {

	public JSONObject data;

	public JSONObject getData() {
		return data;
	}

	public void setData(JSONObject data) {
		this.data = data;
	}
}
