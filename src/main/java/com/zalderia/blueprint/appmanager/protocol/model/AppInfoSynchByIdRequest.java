/*
 * Defines a session-scoped network request that carries an array of app ids and an array of
 * AppSyncCtl entries, each holding app id, domain, server id and version. The request is
 * identified by operationCode 2103, and both arrays are stored and returned as given.
 */
package com.zalderia.blueprint.appmanager.protocol.model;

import com.zalderia.blueprint.apppackage.model.AppSyncCtl;
import com.zalderia.blueprint.net.message.core.protocol.SessionNetRequest;
import com.zalderia.blueprint.util.WithoutProguard;

@WithoutProguard
public class AppInfoSynchByIdRequest extends SessionNetRequest {
    public String[] appIds;
    public AppSyncCtl[] appSyncCtls;

    public String[] getAppIds() {
        return appIds;
    }

    public AppSyncCtl[] getAppSyncCtls() {
        return appSyncCtls;
    }

    public void setAppIds(String[] appIds) {
        this.appIds = appIds;
    }

    public void setAppSyncCtls(AppSyncCtl[] appSyncCtls) {
        this.appSyncCtls = appSyncCtls;
    }

    /**
     * The fixed code 2103 tells this request apart from AppSettingsSyncRequest, which returns
     * 2104.
     */
    @Override
    public int operationCode() {
        return 2103;
    }
}
