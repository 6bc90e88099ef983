/*
 * Holds one app's sync control data: app id, domain, server id and version. The no-arg constructor
 * leaves the strings null and version 0, and the other constructor sets all four.
 * AppInfoSynchByIdRequest carries an array of these.
 */
package com.zalderia.blueprint.apppackage.model;

import com.zalderia.blueprint.util.WithoutProguard;

@WithoutProguard
public class AppSyncCtl {
    public String appId;
    public String domain;
    public String serverId;
    public int version;

    public AppSyncCtl(){

    }

    public AppSyncCtl(String appId, String domain, String serverId, int version) {
        this.appId = appId;
        this.domain = domain;
        this.serverId = serverId;
        this.version = version;
    }

    public String getAppId() {
        return appId;
    }

    public String getDomain() {
        return domain;
    }

    public String getServerId() {
        return serverId;
    }

    public int getVersion() {
        return version;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
