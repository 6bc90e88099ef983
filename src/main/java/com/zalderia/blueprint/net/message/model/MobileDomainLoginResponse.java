/*
 * Reply to a mobile domain login, holding loginUserId, sessionId, an authToken and an error string
 * as public fields with plain accessors. The class overrides nothing and sets none of its own
 * fields, so which of them are filled depends wholly on the code that populates it.
 */
package com.zalderia.blueprint.net.message.model;

import com.zalderia.blueprint.net.message.core.protocol.NetResponse;
import com.zalderia.blueprint.util.WithoutProguard;

@WithoutProguard
public class MobileDomainLoginResponse extends NetResponse {
    public String loginUserId;
    public String sessionId;
    public String authToken;
    public String error;


    public String getAuthToken() {
        return authToken;
    }

    public String getError() {
        return error;
    }

    public String getLoginUserId() {
        return loginUserId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setLoginUserId(String loginUserId) {
        this.loginUserId = loginUserId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
