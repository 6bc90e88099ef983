/*
 * Request body for a password login, sent through the NetRequest base and tagged by operationCode.
 * Callers fill the public fields, directly or through the setters, with client, device and account
 * details before sending. The getters and setters only read and write those fields, with no checks
 * or defaults, so int fields left unset go out as 0 and string fields as null.
 */
package com.zalderia.blueprint.net.message.model;

import com.zalderia.blueprint.net.message.core.protocol.NetRequest;
import com.zalderia.blueprint.util.WithoutProguard;

/**
 * 密码登录（手机号或域账户）。不需要会话：它就是用来取得会话的。
 * password 是 Base64(MD5(MD5(password + salt)))，不是明文。
 */
@WithoutProguard
public class MobileDomainLoginResquest extends NetRequest {
    /**
     * clientType and deviceType are plain ints; nothing here limits their range, so any value the
     * caller sets is sent as is.
     */
    public int clientType;
    public String mobile;
    /**
     * Holds the already-encoded value described above; nothing here hashes, so the caller must set
     * the encoded form and never the plain password.
     */
    public String password;
    public String deviceId;
    public String domainId;
    public String domainUserId;
    public String appVersion;
    public int deviceType;
    public String clientVersion;
    public String appId;

    public int getClientType() {
        return clientType;
    }

    public String getMobile() {
        return mobile;
    }

    public String getPassword() {
        return password;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDomainId() {
        return domainId;
    }

    public String getDomainUserId() {
        return domainUserId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public String getAppId() {
        return appId;
    }

    public void setClientType(int clientType) {
        this.clientType = clientType;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }

    public void setDomainUserId(String domainUserId) {
        this.domainUserId = domainUserId;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * 密码登录的操作码（与令牌登录 604105 同一组）
     */
    @Override
    public int operationCode() {
        // A constant that depends on no field, so every instance reports the same code.
        return 604101;
    }
}
