/*
 * Request body for logging in with an existing token: nine public fields carry app, client,
 * device, domain and token values, and each can be read or written directly or through its plain
 * getter and setter. operationCode replaces the NetRequest method with a fixed value.
 */
package com.zalderia.blueprint.net.message.model;

import com.zalderia.blueprint.net.message.core.protocol.NetRequest;
import com.zalderia.blueprint.util.WithoutProguard;

@WithoutProguard
public class AuthTokenLoginRequest extends NetRequest {
    /**
     * No setter checks its input, so null strings and any int values pass through unchanged;
     * strings left unset stay null and ints left unset stay 0.
     */
    public String appId;
    public String appVersion;
    public int clientType;
    public String clientVersion;
    public String deviceId;
    public int deviceType;
    public String domainId;
    public String domainUserId;
    public String token;

    public String getAppId() {
        return appId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public int getClientType() {
        return clientType;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public String getDomainId() {
        return domainId;
    }

    public String getDomainUserId() {
        return domainUserId;
    }

    public String getToken() {
        return token;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setClientType(int clientType) {
        this.clientType = clientType;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }

    public void setDomainUserId(String domainUserId) {
        this.domainUserId = domainUserId;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Constant code for this request class and the only behaviour it adds beyond holding fields;
     * it is written in decimal, whereas the sibling requests in this package use hexadecimal
     * literals.
     */
    @Override
    public int operationCode() {
        return 604105;
    }
}
