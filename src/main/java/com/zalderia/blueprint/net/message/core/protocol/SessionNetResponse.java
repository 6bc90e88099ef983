/*
 * Response type that adds a session identifier to the fields inherited from NetResponse. Equality
 * and hashing extend the parent's with sessionId, and toString prints it before the parent's text.
 * Its factory methods return either a new instance or the parent's failure response cast to this
 * type.
 */
package com.zalderia.blueprint.net.message.core.protocol;

import com.alibaba.fastjson.annotation.JSONType;
import com.zalderia.blueprint.util.WithoutProguard;

/**
 * 会话接口返回基类
 * @see com.zalderia.blueprint.net.message.core.protocol.NetResponse
 */

@JSONType(ignores = { "null" ,"success" })
@WithoutProguard
public class SessionNetResponse extends NetResponse {

	public String sessionId; //会话ID
	
	/**
	 * 当sessionId已经失效，err = 104
	 */
	public static final int ERR_CODE_SESSION_ID_INVALIDATION = 104;
	

	public static  SessionNetResponse  failSessionNetResponse() {
		
		// If fail returns anything other than a SessionNetResponse, this cast throws
		// ClassCastException.
		return (SessionNetResponse) fail(SessionNetResponse.class);
	}
	
	public static SessionNetResponse newSessionNetResponse() {
		
		return new SessionNetResponse();
	}
	

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
		// SessionNetResponse.
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;

		SessionNetResponse that = (SessionNetResponse) o;

		return sessionId != null ? sessionId.equals(that.sessionId) : that.sessionId == null;

	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + (sessionId != null ? sessionId.hashCode() : 0);
		return result;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	@Override
	public String toString() {
		return "SessionNetResponse{" +
				"sessionId='" + sessionId + '\'' +
				"} "+super.toString();
	}
}
