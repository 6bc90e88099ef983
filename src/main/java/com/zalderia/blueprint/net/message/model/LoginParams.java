/*
 * Plain holder of login values that extends neither NetRequest nor NetResponse, gathering inputs
 * such as the device, client, domain and token fields together with results such as loginUserId
 * and sessionId in one object. Every field is public and has a plain getter and setter with no
 * checks, so both routes read and write the same value.
 */
package com.zalderia.blueprint.net.message.model;

import com.zalderia.blueprint.util.WithoutProguard;

@WithoutProguard
public class LoginParams {

    /**
     * loginName, password and salt are marked deprecated, so code that uses these fields directly
     * gets compiler warnings; their getters and setters, and the other nine fields, carry no such
     * mark.
     */
    @Deprecated
    public String loginName;
    @Deprecated
    public String password;
    @Deprecated
    public String salt;
    /**
     * Unlike AuthTokenLoginRequest this class has no appId or clientType, and deviceType is an int
     * that stays 0 until it is set.
     */
    public String domainUserId;
    public String deviceId;
    public int deviceType;
    public String clientVersion;
    public String appVersion;
    public String domainId;
    /**
     * loginUserId and sessionId match the fields returned in AuthTokenLoginResponse and
     * MobileDomainLoginResponse, while token matches the request field of the same name.
     */
    public String loginUserId;
    public String sessionId;
    public String token;

    public String getAppVersion() {
        return appVersion;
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

    public String getLoginName() {
        return loginName;
    }

    public String getLoginUserId() {
        return loginUserId;
    }

    public String getPassword() {
        return password;
    }

    public String getSalt() {
        return salt;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getToken() {
        return token;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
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

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public void setLoginUserId(String loginUserId) {
        this.loginUserId = loginUserId;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
