/*
 * Holds the push-token record sent to the server to tie a device's push token to a user, team and
 * app. KXServerNetMaintainer.uploadDeviceToken fills it in and sends it inside a create-or-modify
 * request.
 */
package com.norvaza.kuaixiao.model;

import com.zalderia.blueprint.util.WithoutProguard;

@WithoutProguard
public class UserDeviceToken {
    /**
     * Device system type codes; every record reports DS_TYPE_OF_ANDROID through the final
     * deviceSystemType field.
     */
    public static final int DS_TYPE_OF_OTHER = 0;
    public static final int DS_TYPE_OF_APPLE = 1;
    public static final int DS_TYPE_OF_ANDROID = 2;

    /**
     * Push provider codes for providerType; uploadDeviceToken sets PROVIDER_TYPE_OF_UMENG.
     */
    public static final int PROVIDER_TYPE_OF_UNDEFINED = 0;
    public static final int PROVIDER_TYPE_OF_APN = 100;
    public static final int PROVIDER_TYPE_OF_ANDROID = 200;
    public static final int PROVIDER_TYPE_OF_THIRD_PARTY = 300;
    public static final int PROVIDER_TYPE_OF_UMENG = 301;


    /**
     * Public fields with plain getters and setters that neither validate nor set defaults. Unset
     * strings stay null, and providerType stays 0, which equals PROVIDER_TYPE_OF_UNDEFINED.
     */
    public String id;
    public String deviceId;
    public int providerType;
    public String token;
    public String userUniId;
    public String appId;
    public String teamId;
    /**
     * Fixed at 2 for every instance, with no getter or setter, so it can be read only through the
     * public field.
     */
    public final int deviceSystemType = DS_TYPE_OF_ANDROID;

    public String getAppId() {
        return appId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getId() {
        return id;
    }

    public int getProviderType() {
        return providerType;
    }

    public String getTeamId() {
        return teamId;
    }

    public String getToken() {
        return token;
    }

    public String getUserUniId() {
        return userUniId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setId(String id) {
        this.id = id;
    }


    public void setProviderType(int providerType) {
        this.providerType = providerType;
    }

    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUserUniId(String userUniId) {
        this.userUniId = userUniId;
    }

}
