/*
 * Defines a session-scoped request that lists the app ids whose settings are requested. Its
 * operationCode returns 2104, one above the by-id app info request.
 */
package com.zalderia.blueprint.appmanager.protocol.model;

import com.zalderia.blueprint.net.message.core.protocol.SessionNetRequest;
import com.zalderia.blueprint.util.WithoutProguard;

@WithoutProguard
public class AppSettingsSyncRequest extends SessionNetRequest {
    public String[] appIdList;

    public String[] getAppIdList() {
        return appIdList;
    }

    public void setAppIdList(String[] appIdList) {
        this.appIdList = appIdList;
    }

    @Override
    public int operationCode() {
        return 2104;
    }
}
