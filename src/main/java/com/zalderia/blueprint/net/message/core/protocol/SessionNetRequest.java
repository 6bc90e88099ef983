/*
 * Adds only a mutable sessionId field, with its getter and setter, to NetRequest. The field is
 * null until it is set.
 */
package com.zalderia.blueprint.net.message.core.protocol;

import com.zalderia.blueprint.util.WithoutProguard;

/**
 * 需要会话的请求。没有会话时这类请求在通道里等待身份认证，发送前由通道填入 sessionId（随包体 JSON 发送）。
 */
@WithoutProguard
public abstract class SessionNetRequest extends NetRequest {

	public String sessionId; //会话ID

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
}
