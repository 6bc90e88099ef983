/*
 * Request carrying an authToken and an appKey, with operationCode fixed at 0x1005 and an
 * overridden toString for text output.
 */
package com.zalderia.blueprint.net.message.model;

import com.zalderia.blueprint.net.message.core.protocol.NetRequest;
import com.zalderia.blueprint.util.WithoutProguard;

@WithoutProguard
public class OAuthOperationRequest extends NetRequest {
    public String authToken;
    public String appKey;

    public String getAppKey() {
        return appKey;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    @Override
    public int operationCode() {
        return 0x1005;
    }

    /**
     * Prints both fields in quotes, then a space and NetRequest's own toString, so the tail of the
     * result depends on what the parent prints.
     */
    @Override
    public String toString() {
        return "OAuthOperationRequest{" +
                "authToken='" + authToken + '\'' +
                ", appKey='" + appKey + '\'' +
                '}' + " " + super.toString();
    }
}
