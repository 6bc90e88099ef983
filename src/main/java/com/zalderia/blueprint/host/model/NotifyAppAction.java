/*
 * Plain holder for an action aimed at an app: the user uni id, an action type, the app id and an
 * arbitrary data payload.
 */
package com.zalderia.blueprint.host.model;

import com.zalderia.blueprint.util.WithoutProguard;

@WithoutProguard
public class NotifyAppAction {
	public String userUniId;
	public String type;
	public String appId;
	public Object data;
	

	/**
	 * Argument order is userUniId, appId, type, data, unlike the field order where type precedes
	 * appId; swapping the two String arguments would still compile.
	 */
	public static NotifyAppAction newInstance(String userUniId, String appId, String type, Object data) {
		NotifyAppAction notifyAppAction = new NotifyAppAction();
		notifyAppAction.setUserUniId(userUniId);
		notifyAppAction.setAppId(appId);
		notifyAppAction.setType(type);
		notifyAppAction.setData(data);
		return notifyAppAction;
	}

	public String getUserUniId() {
		return userUniId;
	}

	public void setUserUniId(String userUniId) {
		this.userUniId = userUniId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

}
