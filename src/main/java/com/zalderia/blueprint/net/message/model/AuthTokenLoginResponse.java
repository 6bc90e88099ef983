/*
 * Reply to the token login, holding the login user id and session id as public fields with plain
 * accessors; it overrides nothing from NetResponse, so it adds only these two values.
 */
package com.zalderia.blueprint.net.message.model;

import com.zalderia.blueprint.net.message.core.protocol.NetResponse;
import com.zalderia.blueprint.util.WithoutProguard;

@WithoutProguard
public class AuthTokenLoginResponse extends NetResponse {
    public String loginUserId;
    public String sessionId;


    public String getLoginUserId() {
        return loginUserId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setLoginUserId(String loginUserId) {
        this.loginUserId = loginUserId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
